/*
 * Background task that runs FragonLib.PreLoadDll off the main thread. Afterwards, on the main
 * thread, it sends message 1 to the given handler, whether or not a file was loaded.
 */
package com.fennetra.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

class LoadDllThread extends AsyncTask<Object, Object, Object> {

    private Context mContext;
    private Handler mhandler;

    public LoadDllThread(Context context, Handler handler)
    {
        mContext = context;
        mhandler = handler;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        FragonLib.PreLoadDll(mContext);
        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        // GameMiscSingleton's handler reacts to any message by calling initUnity, so this send is
        // what starts the next stage.
        mhandler.sendEmptyMessage(1);
        super.onPostExecute(result);
    }
}
