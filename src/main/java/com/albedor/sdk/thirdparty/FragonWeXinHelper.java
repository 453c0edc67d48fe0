/*
 * Wraps the WeChat OpenSDK for sign-in. init creates and registers the API object, and login sends
 * a SendAuth request after storing the listener. WeChat's reply, once it reaches onResp, goes to
 * that listener as an authorisation code or a failure, and the listener is then cleared. A single
 * instance is shared process-wide, so only one login can be pending; a second login before the
 * reply replaces the first one's listener.
 */
package com.albedor.sdk.thirdparty;

import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class FragonWeXinHelper
{
    public interface IWXLoginListener
    {
        void success(String code);
        void faild();
    }

    private static FragonWeXinHelper m_instance = null;

    private IWXAPI m_api = null;
    /**
     * The login waiting for WeChat's SendAuth answer; cleared when the answer arrives.
     */
    private IWXLoginListener m_loginListener = null;

    /**
     * Creates the shared instance on first use; every later call returns the same object.
     */
    public static synchronized FragonWeXinHelper getInstance()
    {
        if (m_instance == null)
        {
            synchronized (FragonWeXinHelper.class)
            {
                if (m_instance == null)
                {
                    m_instance = new FragonWeXinHelper();
                }
            }
        }

        return m_instance;
    }

    private FragonWeXinHelper()
    {
    }

    public void init(Context context, String appKey)
    {
        // Uses the application context so the long-lived instance holds no Activity.
        m_api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appKey, true);
        // Registers the app key with WeChat so later sendReq calls are accepted for this app.
        m_api.registerApp(appKey);
    }

    /**
     * False before init, and when WeChat is missing or its signature does not check out.
     */
    public boolean isWxAppInstalled()
    {
        return m_api != null && m_api.isWXAppInstalled();
    }

    /**
     * Asks WeChat for an authorisation code; the answer comes back through WXEntryActivity to
     * onResp.
     */
    public void login(IWXLoginListener listener)
    {
        if (!isWxAppInstalled())
        {
            listener.faild();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        // This scope requests permission to read the user's profile along with the code.
        req.scope = "snsapi_userinfo";
        // Stored before sending so that the reply can find it. It is cleared again if sending
        // fails, so a stray reply cannot call it a second time.
        m_loginListener = listener;
        if (!m_api.sendReq(req))
        {
            Logger.d("wechat sendReq faild");
            m_loginListener = null;
            listener.faild();
        }
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler handler)
    {
        if (m_api != null)
        {
            m_api.handleIntent(intent, handler);
        }
    }

    /**
     * No request from WeChat is handled here.
     */
    public boolean onReq(BaseReq req)
    {
        return false;
    }

    public boolean onResp(BaseResp resp)
    {
        // Other response types return false so the caller can handle them itself.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH)
        {
            return false;
        }

        // The listener is read and cleared before it is called, so it gets at most one outcome; a
        // duplicate reply finds null.
        IWXLoginListener listener = m_loginListener;
        m_loginListener = null;
        if (listener != null)
        {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                // The cast holds because the type was checked to be COMMAND_SENDAUTH above.
                listener.success(((SendAuth.Resp) resp).code);
            }
            else
            {
                Logger.d("wechat auth faild %d %s", resp.errCode, resp.errStr);
                listener.faild();
            }
        }
        // The auth reply counts as handled even when no login was waiting.
        return true;
    }
}
