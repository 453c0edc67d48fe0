/*
 * Process-wide game helper that ties the host activity to crash reporting, assembly preloading,
 * push notifications, device identifiers and restarts. init must run first, since most methods
 * read curactivity. It starts crash reporting and clears the assembly after an upgrade. It then
 * starts the background assembly load, whose completion message reaches mHandler and triggers
 * startUnity on MainActivity. Last, it starts the push service, fetches the advertising id and
 * initialises PluginManager. Each notification method builds a PushService intent with its own
 * action and starts it. Pause, resume and activity results are forwarded to FenneTra.
 */
package com.fennetra.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.albedor.sdk.FenneTra;
import com.fennetra.main.MApplication;
import com.fennetra.main.MainActivity;
import com.fennetra.plugin.PluginManager;
import com.fennetra.service.PushService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;

public class GameMiscSingleton {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static GameMiscSingleton instance = new GameMiscSingleton();
    /**
     * Static guard so crash reporting is set up only once per process, even if init runs again.
     */
    private static boolean buglyinit = false;
    private Activity curactivity;
    final String TAG = "Fragon Game";

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * on which this class first initialises. Any message it receives, whatever its what value,
     * starts initUnity.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            GameMiscSingleton.getInstance().initUnity();
            super.handleMessage(msg);
        }
    };

    public static GameMiscSingleton getInstance(){
        return instance;
    }

    public Activity getActivity()
    {
        return curactivity;
    }

    public void init(Activity activity)
    {
        // Set first because every later step reads curactivity.
        curactivity = activity;
        bugly_init();
        // This must come before loadLibAsync. After an upgrade the old assembly is deleted before
        // the background task can read it.
        FragonLib.StartHook(activity);
        loadLibAsync();
        start_push_service();
        initDeviceInfo();
        PluginManager.getInstance().init(activity);
    }

    public void setActivity(Activity activity)
    {
        // Replaces the activity without re-running init. initUnity, the notification methods and
        // the lifecycle forwards use whatever activity is set here.
        curactivity = activity;
    }

    public void onStart()
    {

    }

    public void onStop()
    {

    }

    public void onDestroy()
    {

    }

    public void onPause()
    {
        FenneTra.getInstance().onPause(curactivity);
    }

    public void onResume()
    {
        FenneTra.getInstance().onResume(curactivity);
    }

    public void onResume_after()
    {

    }

    public void onCreateRole()
    {


    }

    public void onLevelUp(int level)
    {

    }

    public void onJoinGame()
    {


    }

    public void onTutorialComplete()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FenneTra.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    private void loadLibAsync()
    {
        // Gives the task the application context. Its completion message goes to mHandler, which
        // calls initUnity.
        FragonLib.LoadDllTask(getActivity().getApplicationContext(), mHandler);
    }

    private void initUnity() {
        // Work moves to the current activity's UI thread. The activity is re-read inside run, so a
        // setActivity in between changes which activity is checked.
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // startUnity is called only when the current activity is a MainActivity. Any other
                // activity just logs an error.
                if(GameMiscSingleton.getInstance().getActivity() instanceof  MainActivity)
                {
                    ((MainActivity)GameMiscSingleton.getInstance().getActivity()).startUnity();
                }
                else
                    Log.e(TAG, "WTF!! UNITY IS RUNNING!!");
            }
        });
    }

    private void start_push_service()
    {
        Intent intent = PushService.getIntent();
        intent.setAction("com.Fragon.InitAction");
        // setPackage restricts the intent to this app's own package.
        intent.setPackage(curactivity.getPackageName());
        // Icon and name ids are looked up by name through getCompentID. A missing field puts 0
        // into the extra.
        int iconid = getCompentID(curactivity.getPackageName(), "drawable", "app_icon");
        intent.putExtra("Icon", iconid);
        int nameid = getCompentID(curactivity.getPackageName(), "string", "app_name");
        intent.putExtra("AppName", nameid);
        curactivity.startService(intent);
    }

    public void clear_notify(int id)
    {
        Intent intent = PushService.getIntent();
        intent.setAction("com.Fragon.PushClearAction");
        intent.setPackage(curactivity.getPackageName());
        // The "Id" extra is the same key that add_notify sends.
        intent.putExtra("Id", id);
        curactivity.startService(intent);
    }

    public void add_notify(int id, String context, int time, int type)
    {
        Intent intent = PushService.getIntent();
        intent.setPackage(curactivity.getPackageName());
        intent.setAction("com.Fragon.PushAddAction");
        // Id, text, time and type travel as extras and are passed through exactly as given.
        intent.putExtra("Id", id);
        intent.putExtra("Context", context);
        intent.putExtra("Time", time);
        intent.putExtra("Type", type);
        Log.d(TAG, "ADD NOTIFY:"+id);
        curactivity.startService(intent);
    }

    public void reset_notify()
    {
        Intent intent = PushService.getIntent();
        intent.setAction("com.Fragon.PushClearAllAction");
        intent.setPackage(curactivity.getPackageName());
        curactivity.startService(intent);
    }

    @Deprecated
    public  void RestartApp()
    {
        // Sends the package name and the MainActivity class name to PushService under the restart
        // action.
        Log.d(TAG,"CALL RestartApp");
        Intent intent = PushService.getIntent();
        intent.setAction("com.Fragon.RESTARTAPP");
        intent.setPackage(curactivity.getPackageName());
        intent.putExtra("PackageName", curactivity.getPackageName());
        intent.putExtra("Activity", MainActivity.class.getName());
        curactivity.startService(intent);
    }

    /**
     * Schedules MainActivity to start about one second from now through AlarmManager, then
     * finishes the activity and ends the process. The alarm is held by the system, so it fires
     * after the process is gone. NEW_TASK together with CLEAR_TASK makes the relaunch start a
     * fresh task.
     */
    public void TryRestarApp(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(MApplication.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager)MApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // For example, if now is 1,000,000 ms, the alarm fires at 1,001,000 ms in RTC wall-clock
        // time, which does not wake a sleeping device.
        long alarmTimeMillis = System.currentTimeMillis() + 1000;
        // API 23 and later uses setExactAndAllowWhileIdle so idle mode does not defer the alarm.
        // API 19 to 22 needs setExact because plain set may be batched there. Older versions treat
        // set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC, alarmTimeMillis,pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC, alarmTimeMillis, pendingIntent);
        } else {
            mgr.set(AlarmManager.RTC, alarmTimeMillis, pendingIntent);
        }
        activity.finish();
        // Ends the process immediately after finish, so nothing after this call runs.
        System.exit(0);
    }

    public void bugly_init()
    {
        if(buglyinit == false) {
            buglyinit = true;
            CrashReport.initCrashReport(curactivity.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        }
    }

    private void    initDeviceInfo()
    {
        initAdIdAsyc();
    }
    /**
     * Keeps its initial value until the background fetch completes. getAdId returns that value
     * before then or when the fetch fails.
     */
    private String  m_adId = "";
    private void initAdIdAsyc()
    {
        // getAdvertisingIdInfo must not run on the main thread, so it runs in doInBackground.
        // onPostExecute then stores the result on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... params) {
                return fetchAdId();
            }

            @Override
            protected void onPostExecute(String id) {
                m_adId = id;
            }
        };
        task.execute();
    }
    /**
     * Each Play services error returns the initial advertId instead of throwing. A null info
     * object is caught as NullPointerException and also leaves that value.
     */
    private String fetchAdId()
    {
        String advertId = "";
        AdvertisingIdClient.Info advertisingIdInfo;
        try {
            advertisingIdInfo = AdvertisingIdClient.
                    getAdvertisingIdInfo(getActivity().getApplicationContext());
        }
        catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            return advertId;
        }
        catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            return advertId;
        }
        catch (IOException e) {
            e.printStackTrace();
            return advertId;
        }
        try {
            advertId = advertisingIdInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
            return advertId;
    }

    public String getImei()
    {
        PackageManager pm = curactivity.getPackageManager();
        // The grant is checked through the package manager. Without READ_PHONE_STATE the method
        // returns "" and never calls getDeviceId.
        boolean permission = (pm.checkPermission("android.permission.READ_PHONE_STATE", curactivity.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        String deviceId = "";
        if (permission) {
            TelephonyManager telephonyManager = (TelephonyManager) curactivity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    public String getAdId()
    {
        return m_adId;
    }

    public String getAndroidId(){
        return Settings.Secure.getString(curactivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getSerial()
    {
        return Build.SERIAL;
    }

    /**
     * Builds the class name from packageName + ".R$" + className. For example, "a.b", "drawable"
     * and "app_icon" read the static int field app_icon of class a.b.R$drawable. A missing class
     * or field logs an error and returns 0.
     */
    public static int getCompentID(String packageName, String className, String idName)
    {
        int id = 0;
        try {
            Class<?> cls = Class.forName(packageName + ".R$" + className);
            id = cls.getField(idName).getInt(cls);
        } catch (Exception e) {
            Log.e("Error", "miss "+ idName + "field!");
            e.printStackTrace();
        }
        return id;
    }

}
