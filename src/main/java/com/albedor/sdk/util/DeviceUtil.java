/*
 * Collects device and app facts for backend requests. init must run first: it records the package
 * name, version and Android id that urlComParameters and getSimpleUniqueId read. The IP lookup is
 * asynchronous. initIp clears the ready flag and starts a background thread. checkIp either runs
 * its listener at once or parks it, and the thread then posts the parked listener to the main
 * thread when done. The flag, the address and the parked listener are all guarded by the class
 * lock.
 */
package com.albedor.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.albedor.sdk.FenneTra;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device that go to the backend: network state, the device's address, the
 * common query string of every backend URL.
 */
public class DeviceUtil {

    public interface IIpInitListener {
        void onFinish();
    }

    /**
     * These stay "" until init; m_androidId stays null, which sends getSimpleUniqueId to its
     * random branch.
     */
    private static String m_packageName = "";
    private static String m_appVersion = "";
    private static String m_androidId = null;

    /**
     * Remains "" until a lookup finishes, and also when no address is found.
     */
    private static String m_ip = "";
    private static boolean m_isIpReady = false;
    /**
     * Only one listener can wait. A second checkIp before the address is ready replaces the first,
     * which is then never called.
     */
    private static IIpInitListener m_ipListener = null;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void init(Context context) {
        m_packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(m_packageName, 0);
            // A null versionName becomes "", so the query still carries an appversion key with an
            // empty value.
            m_appVersion = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Can be null or empty; getSimpleUniqueId checks both.
        m_androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Looks up the device's own IPv4 address (first non-loopback interface) off the main thread;
     * checkIp waits for it.
     */
    public static void initIp() {
        synchronized (DeviceUtil.class) {
            // Reset so that checkIp calls made during a new lookup wait for its result, not the
            // previous one.
            m_isIpReady = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The interface scan runs outside the lock, since it can block.
                String ip = findIp();
                IIpInitListener listener;
                // The listener is taken and cleared under the same lock checkIp uses. A listener
                // parked before the flag is set is always picked up here, and one arriving after
                // sees the flag and runs at once.
                synchronized (DeviceUtil.class) {
                    m_ip = ip;
                    m_isIpReady = true;
                    listener = m_ipListener;
                    m_ipListener = null;
                }
                if (listener != null) {
                    // This runs on the "fragon-ip" thread, so the callback is moved to the main
                    // thread.
                    notifyOnMainThread(listener);
                }
            }
        }, "fragon-ip").start();
    }

    /**
     * Calls listener.onFinish at once when the address is known, otherwise on the main thread as
     * soon as initIp has found it.
     */
    public static void checkIp(IIpInitListener listener) {
        synchronized (DeviceUtil.class) {
            // initIp must be called for a parked listener ever to run.
            if (!m_isIpReady) {
                m_ipListener = listener;
                return;
            }
        }
        // Called outside the lock, on the caller's own thread.
        listener.onFinish();
    }

    public static String getIp() {
        // Read without the lock; it is "" until checkIp has reported the lookup done.
        return m_ip;
    }

    public static String deviceType() {
        return "android";
    }

    public static boolean isSupportGoogleService(Context context) {
        // Any status other than SUCCESS, such as an update being required, counts as unsupported.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * An id made on the device: derived from the Android id when there is one, else random.
     */
    public static String getSimpleUniqueId() {
        if (!TextUtils.isEmpty(m_androidId)) {
            // nameUUIDFromBytes gives a name-based UUID, so the same Android id yields the same id
            // on every call. The random fallback differs on each call.
            return UUID.nameUUIDFromBytes(m_androidId.getBytes()).toString();
        }
        return UUID.randomUUID().toString();
    }

    /**
     * The query string every backend URL carries, e.g.
     * "appid=1001&channel=googleplay&deviceid=...&devicetype=android&model=...&osversion=...&lang=en_US&pkg=...&appversion=1.0".
     */
    public static String urlComParameters() {
        // May be null when nothing is stored; append turns null into an empty value.
        String deviceId = Storage.getInstance().getAppData(Storage.KEY_FRAGON_DEVICE_ID);
        StringBuilder sb = new StringBuilder();
        append(sb, "appid", String.valueOf(FenneTra.getInstance().getAppId()));
        append(sb, "channel", FenneTra.getInstance().getChannel());
        append(sb, "deviceid", deviceId);
        append(sb, "devicetype", deviceType());
        append(sb, "model", Build.MODEL);
        append(sb, "osversion", Build.VERSION.RELEASE);
        // Locale.toString gives forms such as "en_US" or "zh_CN".
        append(sb, "lang", Locale.getDefault().toString());
        append(sb, "pkg", m_packageName);
        append(sb, "appversion", m_appVersion);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        // '&' goes only between pairs. For example, append on an empty builder with "model" and
        // "Pixel 5" gives "model=Pixel+5", because URLEncoder encodes a space as '+'.
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(key).append('=');
        try {
            sb.append(URLEncoder.encode(value == null ? "" : value, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this catch is not expected to run.
            e.printStackTrace();
        }
    }

    private static String findIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces.
            if (interfaces == null) {
                return "";
            }
            // The first non-loopback IPv4 address in enumeration order wins. IPv6 addresses are
            // skipped, and "" results when nothing matches or the scan fails.
            for (NetworkInterface ni : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.e(e, "ip lookup failed");
        }
        return "";
    }

    private static void notifyOnMainThread(final IIpInitListener listener) {
        // A Handler on the main looper runs the callback on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }
}
