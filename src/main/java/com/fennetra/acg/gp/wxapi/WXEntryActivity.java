/*
 * Activity that receives Weixin callbacks. On creation it hands its launching intent to
 * FragonWeXinHelper, with itself as the event handler. The helper's onReq and onResp return values
 * decide whether the activity closes.
 */
package com.fennetra.acg.gp.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.albedor.sdk.thirdparty.FragonWeXinHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FragonWeXinHelper.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

        // When the helper returns true the activity finishes. On false it stays open.
        if(FragonWeXinHelper.getInstance().onReq(baseReq))
        {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {

        // The response path follows the same rule: the activity finishes only when the helper
        // returns true.
        if(FragonWeXinHelper.getInstance().onResp(baseResp))
        {
            finish();
        }
    }
}
