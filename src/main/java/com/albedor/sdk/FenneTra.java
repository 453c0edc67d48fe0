/*
 * Public entry point of the SDK, kept as one shared instance. sdkInitialize reads the app id and
 * channel from manifest meta-data. On the main thread it shows a loading dialog and sets up
 * logging, hosts, statistics, networking, device data and storage. It asks once for policy
 * acceptance and then hands off to Init.init, whose backend reply ends in onInitFinish. That call
 * dismisses the dialog, sets m_isInit and reports to the init callback. setLoginCallback, login,
 * pay, onActivityResult, exitGameHook, onResume and onPause do nothing except possibly log until
 * m_isInit is true. So the app must wait for init success before setting the login callback and
 * logging in.
 */
package com.albedor.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.albedor.sdk.i.IExitListener;
import com.albedor.sdk.i.ILogHookListener;
import com.albedor.sdk.i.ILoginListener;
import com.albedor.sdk.i.IPayListener;
import com.albedor.sdk.i.ISdkInitListener;
import com.albedor.sdk.module.loading.SpotsDialog;
import com.albedor.sdk.module.login.FirebaseLogin;
import com.albedor.sdk.module.logout.Logout;
import com.albedor.sdk.module.usercenter.PolicyDialog;
import com.albedor.sdk.module.usercenter.ProfileActivity;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.HostUtil;
import com.albedor.sdk.util.LogUtil;
import com.albedor.sdk.util.Storage;
import com.albedor.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;
import com.wbtech.ums.UmsAgent;

import java.lang.ref.WeakReference;

public class FenneTra {

    private static FenneTra m_instance = null;
    /**
     * Held weakly so the SDK does not keep the Activity alive; several paths cast it to Activity
     * to reach the UI thread, so an Activity should be passed when calls may come from background
     * threads.
     */
    private WeakReference<Context> mWeakReferenceContext;

    private boolean m_isDebug = false;
    private ISdkInitListener m_initCBFunc = null;
    private int m_appID = 0;
    /**
     * The text "null" is the default here and also the fallback when FragonChannel meta-data is
     * absent.
     */
    private String m_channel = "null";
    private boolean m_isInit = false;
    /**
     * True between the first real sdkInitialize and onInitFinish; it keeps a second call from
     * repeating the setup.
     */
    private boolean m_isIniting = false;
    //permissions requested at runtime
    private String[] m_permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private ILoginListener m_LoginCallback = null;

    /**
     * Zero means no custom logo was set; getLogo then falls back to the SDK drawable.
     */
    private int mResLogoId = 0;
    private SpotsDialog mInitDialog;
    private ILogHookListener mLogHookListener;

    synchronized public static FenneTra getInstance() {
        if (m_instance == null) {
            synchronized (FenneTra.class) {
                if (m_instance == null) {
                    m_instance = new FenneTra();
                }
            }
        }
        return m_instance;
    }

    private FenneTra() {
    }

    public int getAppId() {
        return m_appID;
    }

    public String getChannel() {
        return m_channel;
    }

    public Context getContext() {
        // Can return null once the referenced context has been collected.
        return mWeakReferenceContext.get();
    }

    public boolean isDebug() {
        return m_isDebug;
    }


    public void sdkInitialize(Context context, ISdkInitListener initCb) {
        sdkInitialize(context, initCb, false);

    }

    /**
     * A missing FragonAppId reads as 0 and is reported as error 2. An application with no
     * meta-data bundle at all makes metaData null; the resulting NullPointerException is caught
     * and also reported as 2. An unknown package reports 1.
     */
    public void sdkInitialize(Context context, ISdkInitListener initCb, boolean isDebug) {
        // check appid and channel
        String packageName = context.getPackageName();

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            int appid = appInfo.metaData.getInt("FragonAppId",0);
            String channel = appInfo.metaData.getString("FragonChannel","null");
            if (appid == 0) {
                // not set appid
                initCb.onError(2);
            } else {
                sdkInitialize(context, initCb, isDebug, appid, channel);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            initCb.onError(1);
        } catch (NullPointerException e1){
            e1.printStackTrace();
            initCb.onError(2);
        }
    }

    public void sdkInitialize(final Context context, final ISdkInitListener initCb, boolean isDebug, int appid, String channel) {

        // After a completed init, a new call only swaps the context and callback and reports
        // success at once; the setup is not repeated.
        if (m_isInit) {
            mWeakReferenceContext = new WeakReference<>(context);
            m_initCBFunc = initCb;
            Logger.i("fragon sdk already init!! Do not support repeat initialization!!");
            initCb.onSuccess();
        } else {

            // These are overwritten even while an init is already in flight, so a second call
            // during init replaces the callback that onInitFinish will later report to.
            m_initCBFunc = initCb;
            m_appID = appid;
            m_channel = channel;
            m_isDebug = isDebug;
            if (!m_isIniting) {
                mWeakReferenceContext = new WeakReference<>(context);

                // A missing network is reported as error 3, but the method does not return, so
                // setup still proceeds.
                if (!DeviceUtil.isNetworkAvailable(context)) {
                    initCb.onError(3);
                }
                m_isIniting = true;

                // The loading dialog has to be created on the UI thread, so a background caller is
                // redirected through the held Activity.
                if (!isMainThread()){
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sdkInitializeInMainThread();
                        }
                    });
                }else {
                    sdkInitializeInMainThread();
                }
            }
        }
    }

   /**
    * Order matters: HostUtil.init must run before statInit, which reads the stat host, and before
    * Init builds its request URL; VolleyUtil must be ready before that request is posted.
    */
   private void sdkInitializeInMainThread(){
       Context context = getContext();
       mInitDialog = new SpotsDialog(context);
       mInitDialog.show();

           LogUtil.init(m_isDebug);
           Logger.d("sdk init begin appid %d channel %s",m_appID,m_channel);
           HostUtil.init(m_appID);
           Init.statInit(context, m_isDebug);

           VolleyUtil.getInstance().init(context);
           DeviceUtil.initIp();

           initAfterRequestPermissions();

    }

    private void initAfterAskPolicy(){
        Init.init();
    }

    /**
     * Storage is initialized with the app id before it is read below. A null policy_accept means
     * the policy was never accepted, so the dialog is shown. Until the user clicks, Init.init
     * never runs and the loading dialog stays up.
     */
    private void initAfterRequestPermissions() {
            LogUtil.init_disklog(m_isDebug);
            DeviceUtil.init(getContext());
            Storage.getInstance().init(getContext(), m_appID);
            //ask policy
            if (Storage.getInstance().getAppData("policy_accept") != null) {
                initAfterAskPolicy();
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PolicyDialog policyDlg = new PolicyDialog(getContext());
                        policyDlg.addListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The acceptance is stored before continuing, so later starts skip
                                // the dialog and go straight to Init.init.
                                Storage.getInstance().setAppData("policy_accept", "1", true);
                                initAfterAskPolicy();
                            }
                        });
                        policyDlg.show();
                    }
                });
            }
    }

    /**
     * Must be forwarded from the Activity so PermissionsManager can complete pending requests.
     */
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
            PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }



    /**
     * Activity results are forwarded to Firebase login and Pay only after init has succeeded.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_isInit) {
            FirebaseLogin.getInstance().onActivityResult(requestCode, resultCode, data);
            Pay.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both granted and denied outcomes continue the same initialization, so a refused permission
     * does not stop it.
     */
    private void initPermissions(Context context) {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context, m_permissions, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                Logger.d("initPermissions onGranted");
                initAfterRequestPermissions();
            }

            @Override
            public void onDenied(String permission) {
                Logger.d("initPermissions onDenied %s", permission);
                initAfterRequestPermissions();
            }
        });
    }


    /**
     * The in-flight flag is cleared first, so a failed init can be retried through sdkInitialize.
     * On success m_isInit is set before the callback runs, so the callback may immediately call
     * setLoginCallback or login; a failure reports code 4 and leaves m_isInit false.
     */
    protected void onInitFinish(boolean result) {
        m_isIniting = false;
        if (mInitDialog != null && mInitDialog.isShowing()) {
            mInitDialog.dismiss();
            mInitDialog = null;
        }
        if (result) {

            m_isInit = true;
            m_initCBFunc.onSuccess();
        } else {
            m_initCBFunc.onError(4);
        }
    }

    /**
     * Before init finishes, the callback is silently dropped and is not passed to Account.
     */
    public void setLoginCallback(ILoginListener callback) {

        if (m_isInit) {
            m_LoginCallback = callback;
            Account.getInstance().setCallback(m_LoginCallback);
        }
    }


    public void setLogo(int resId) {
        mResLogoId = resId;
    }

    public int getLogo() {
        // With mResLogoId at 0 the SDK's own logo drawable is returned; after setLogo with a
        // nonzero resource, that id is returned.
        return mResLogoId == 0 ? R.drawable.logo : mResLogoId;
    }

    /**
     * Account.login opens dialogs, so a call from another thread is posted to the UI thread of the
     * held Activity.
     */
    public void login() {
        if (m_isInit) {
            if (isMainThread()){
                loginMainThread();
            }else {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginMainThread();
                    }
                });
            }
        } else {
            Logger.e("sdk no initialization!!");
        }
    }

    private void loginMainThread(){
        Account.getInstance().login();
    }

    /**
     * No init check is done here; the profile screen opens only when Account reports a logged-in
     * account, and false is returned otherwise.
     */
    public boolean showUserCenter() {
            boolean result = false;
            if (Account.getInstance().isLogin()) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                getContext().startActivity(intent);
                result = true;
            }
            return result;
    }

    /**
     * Unlike login, the Activity given by the caller, not the held context, is used to reach the
     * UI thread.
     */
    public void pay(final Context context, final String id, final String desc, final String orderid, final IPayListener cb) {
        if (m_isInit) {
            if (isMainThread()) {
                payMainThread(context,id,desc,orderid,cb);
            }else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payMainThread(context,id,desc,orderid,cb);
                    }
                });
            }
        } else {
            Logger.e("sdk no initialization!!");
        }
    }

    private void payMainThread(Context context, String id, String desc, String orderid, IPayListener cb){
        Pay.getInstance().pay(context,id,desc,orderid,cb);
    }



    public void setUserInfo(String roleId, String serverId, String roleName, String roleLevel) {
        User.getInstance().setRoleInfo(roleId, serverId, roleName, roleLevel);
    }

    public void clearUserInfo() {
        User.getInstance().clearRoleInfo();
    }

    /**
     * Returns true only when the stored account type is "1" and the Logout flow was started; for
     * other types, or before init, nothing happens and false is returned.
     */
    public boolean exitGameHook(Context context, final IExitListener cb) {
        boolean result = false;
        if (m_isInit) {
            String accountType = Storage.getInstance().getAppData("fragon_account_type");
            if (accountType.equals(Account.ACCOUNT_TYPE_ANONYMOUS)) {// open the anony dialog;
                Logout.work(context,cb);
                result = true;
            }
        }
        return result;
    }

    public void onResume(Context context) {
        if (m_isInit) {
            UmsAgent.onResume(context);
        }
    }

    public void onPause(Context context) {
        if (m_isInit) {
            UmsAgent.onPause(context);
        }
    }

    /**
     * These event overloads pass straight to UmsAgent without checking whether init has finished.
     */
    public void customEvent(Context context,String eventName){
        UmsAgent.onEvent(context,eventName);
    }
    public void customEvent(Context context,String eventName,int num){
        UmsAgent.onEvent(context,eventName,num);
    }

    public void customEvent(Context context,String eventName,String label,int acc){
        UmsAgent. onEvent(context,eventName,label,acc);
    }

    public void customEvent(Context context,String eventName,String label,String json){
        UmsAgent.onEvent(context,eventName,label,json);
    }

    /**
     * Only one hook listener is kept; a later call replaces the earlier one, and null turns the
     * hooks off.
     */
    public void addLogHookListener(ILogHookListener iLogHookListener) {
        this.mLogHookListener = iLogHookListener;
    }

    /**
     * Both hooks do nothing when no listener has been added.
     */
    public void afterSignUp(){
        if (mLogHookListener!=null){
            mLogHookListener.afterSignUp();
        }
    }

    public void afterPurchase(String price,String currency,String id){
        if (mLogHookListener!=null){
            mLogHookListener.afterPurchase(price,currency,id);
        }
    }

    private boolean isMainThread(){
       // The calling thread is the main thread exactly when its Looper is the main Looper.
       return Looper.getMainLooper() == Looper.myLooper();
    }
}
