/*
 * Keeps two string key-value stores, a global one and one per application id, each held in an
 * in-memory map and mirrored to a private SharedPreferences file and, when external storage is
 * writable, to a Base64-encoded JSON file in a folder on that storage; a third store goes through
 * SecuredPreferenceStore. init must run before any accessor, since each one returns null or an
 * empty string, or does nothing, until then. init reconciles the two copies once, and later
 * setters write SharedPreferences at once but the external file only on request.
 */
package com.albedor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;

import devliving.online.securedpreferencestore.SecuredPreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

public class Storage {

    public static final String KEY_SECURE_ACCOUNT_EMAIL = "secure_account_email";
    public static final String KEY_SECURE_ACCOUNT_PHONE = "secure_account_phone";

    /**
     * Presence of this key in the global SharedPreferences is what init uses to decide that the
     * store already exists; when neither copy exists, init writes it with the value "0".
     */
    public static final String KEY_FRAGON_GLOBAL_FALG = "fragon_global_falg";
    public static final String KEY_FRAGON_DEVICE_ID = "fragon_device_id";
    public static final String KEY_FRAGON_COUNTRY = "fragon_country";

    /**
     * Plays the same marker role for the per-application store as the global flag key does for the
     * global one.
     */
    public static final String KEY_FRAGON_APP_FLAG = "fragon_app_flag";
    public static final String KEY_FRAGON_ACCOUNT_TYPE = "fragon_account_type";
    public static final String KEY_POLICY_ACCEPT = "policy_accept";

    /**
     * Used both as the SharedPreferences file name and as the file name on external storage.
     */
    private final String GlobalFileName = "fragon_global";
    private final String AppFileName = "fragon_app";

    private SharedPreferences m_global_sp = null;
    private SharedPreferences m_app_sp = null;

    private SecuredPreferenceStore m_secure_sp = null;

    /**
     * In-memory copies that every getter reads; init fills them, and setters update them before
     * persisting.
     */
    private Map<String, String> m_global_data = new HashMap<>();
    private Map<String, String> m_app_data = new HashMap<>();

    /**
     * Built in init from the external storage root; the app path appends the application id, so
     * each id gets its own file in the same folder.
     */
    private String m_globalFilePath;
    private String m_appFilePath;

    /**
     * Set only at the end of init; it guards every public accessor and makes repeated init calls
     * return early.
     */
    private boolean m_isInit = false;

    /**
     * Application context kept so that later setters can recheck external storage state and
     * permission.
     */
    private Context m_context = null;

    private static Storage m_instance = null;

    /**
     * Creates the single instance on the first call; all callers then share its maps, paths and
     * init state.
     */
    public static synchronized Storage getInstance()
    {
        if (m_instance == null)
        {
            synchronized (Storage.class)
            {
                if (m_instance == null)
                {
                    m_instance = new Storage();
                }
            }
        }
        return m_instance;
    }

    private Storage()
    {

    }

    /**
     * Only the first call does work, so a later call with a different applicationId keeps the
     * paths and app data of the first id.
     */
    public void init(Context context, int applicationId)
    {
        if (m_isInit)
        {
            return;
        }
        m_context = context.getApplicationContext();

        Logger.d("storage init %s %b", context.getClass().getName(), context instanceof Activity);

        m_global_sp = context.getSharedPreferences(GlobalFileName, Context.MODE_PRIVATE);
        m_app_sp = context.getSharedPreferences(AppFileName, Context.MODE_PRIVATE);

        try {
            // Any failure here leaves m_secure_sp null, which makes setSecureData a no-op and
            // getSecureData return an empty string; init carries on with the other stores.
            m_secure_sp = SecuredPreferenceStore.getSharedInstance(context.getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checked before the folder is made; a failed mkdir below turns it false, so every file
        // read and write in the rest of init is skipped.
        boolean canWriteSdCard = isExternalStorageWritable(context);

        File sdroot = Environment.getExternalStorageDirectory();
        String path = sdroot.getPath() + "/FenneTra";
        m_globalFilePath = path + "/" + GlobalFileName;
        m_appFilePath = path + "/" + AppFileName + "_" + applicationId;

        if (canWriteSdCard)
        {
            File f1 = new File(path);
            if (!f1.exists()) {
                canWriteSdCard = f1.mkdir();
                Logger.d("path:%s can't exist! mkdir=%b", path, canWriteSdCard);
            } else {
                Logger.d("path:%s exist!", path);
            }
        }

        // 0 means neither source had data, 1 means SharedPreferences was loaded, and 2 means the
        // external file was loaded.
        byte flag = 0;

        // SharedPreferences is tried first, so when both copies exist the file is overwritten from
        // it rather than merged.
        if (m_global_sp.contains(KEY_FRAGON_GLOBAL_FALG)) {
            loadDataFromSharedPreferences(m_global_data, m_global_sp);
            flag = 1;

        } else if (canWriteSdCard && loadDataFromSdCard(m_global_data, m_globalFilePath)) {
            flag = 2;
        }

        if (flag == 0) {
            // 都没有,初始化并保存
            m_global_data.put(KEY_FRAGON_GLOBAL_FALG, "0");
            saveToSharedPreferences(m_global_data, m_global_sp);
            if (canWriteSdCard) {
                saveToSdCard(m_global_data, m_globalFilePath);
            }
        } else if (flag == 1) {
            // 1 SharedPreferences有,需要同步到SD
            if (canWriteSdCard) {
                saveToSdCard(m_global_data, m_globalFilePath);
            }
        } else if (flag == 2) {
            // 2 SD有,需要同步到SharedPreferences
            saveToSharedPreferences(m_global_data, m_global_sp);
        }

        // Reset so the app store is reconciled on its own, independent of how the global store was
        // resolved.
        flag = 0;
        if (m_app_sp.contains(KEY_FRAGON_APP_FLAG)) {
            loadDataFromSharedPreferences(m_app_data, m_app_sp);
            flag = 1;

        } else if (canWriteSdCard && loadDataFromSdCard(m_app_data, m_appFilePath)) {
            flag = 2;
        }

        if (flag == 0) {
            // 都没有,初始化并保存
            m_app_data.put(KEY_FRAGON_APP_FLAG, "0");
            saveToSharedPreferences(m_app_data, m_app_sp);
            if (canWriteSdCard) {
                saveToSdCard(m_app_data, m_appFilePath);
            }
        } else if (flag == 1) {
            // 1 SharedPreferences有,需要同步到SD
            if (canWriteSdCard) {
                saveToSdCard(m_app_data, m_appFilePath);
            }
        } else if (flag == 2) {
            // 2 SD有,需要同步到SharedPreferences
            saveToSharedPreferences(m_app_data, m_app_sp);
        }
        // Set last, so accessors start working only after both stores are loaded and synced.
        m_isInit = true;
    }

    /**
     * Writes every map entry into sp without clearing it first, so keys already in sp but missing
     * from the map are kept; apply commits asynchronously.
     */
    private void saveToSharedPreferences(Map<String, String> data, SharedPreferences sp)
    {
        SharedPreferences.Editor editor = sp.edit();
        for(Map.Entry<String, String> entry : data.entrySet()){
            String mapKey = entry.getKey();
            String mapValue = entry.getValue();
            editor.putString(mapKey, mapValue);
        }
        editor.apply();
    }

    /**
     * Writes a single key, so each setter persists only the changed entry rather than the whole
     * map.
     */
    private void updateSharedPreferences(String key, String value, SharedPreferences sp)
    {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Copies every stored entry as its toString form, so non-string values come back as strings;
     * it returns true in every case.
     */
    private boolean loadDataFromSharedPreferences(Map<String, String> data, SharedPreferences sp)
    {
        Map<String, ?> map = sp.getAll();
        for(Map.Entry<String, ?> entry : map.entrySet()){
            String mapKey = entry.getKey();
            String mapValue = entry.getValue().toString();
            data.put(mapKey, mapValue);
        }
        return true;
    }

    /**
     * Serialises the whole map to JSON, Base64-encodes it and replaces the file contents; errors
     * are only printed, and the caller is not told the write failed.
     */
    private void saveToSdCard(Map<String, String> data, String filePath)
    {
        String userInfo = JSON.toJSONString(data);
        try(FileOutputStream fos1 = new FileOutputStream(filePath)){
            byte[] encode = Base64.encode(userInfo.getBytes(), Base64.DEFAULT);
            fos1.write(encode);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the file exists, is read in full, decodes and parses as a JSON
     * object; entries are added to data as strings, and any exception is printed and gives false.
     */
    private boolean loadDataFromSdCard(Map<String, String> data, String filePath)
    {
        File file = new File(filePath);
        if (file.exists()){
            try(RandomAccessFile raf= new RandomAccessFile(file, "r")){
                byte[] buffer = new byte[(int) raf.length()];
                raf.readFully(buffer);
                String fileMsg = new String(Base64.decode(buffer, Base64.DEFAULT));
                try{
                    Map<String, String> UserInfo = JSONObject.parseObject(fileMsg, Map.class);
                    for(Object entry : UserInfo.entrySet()) {
                        String mapKey = ((Map.Entry<?, ?>) entry).getKey().toString();
                        String mapValue = ((Map.Entry<?, ?>) entry).getValue().toString();
                        data.put(mapKey, mapValue);
                    }
                    return true;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when the storage state is MEDIA_MOUNTED and PackageManager reports
     * WRITE_EXTERNAL_STORAGE as granted to this package; the context argument is needed for that
     * lookup.
     */
    public boolean isExternalStorageWritable(Context context) {

        String state = Environment.getExternalStorageState();
        Logger.d("isExternalStorageWritable 0");
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.d("isExternalStorageWritable 1");
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            int permission = pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName);
            Logger.d("isExternalStorageWritable %s %d", packageName, permission);
            if (permission == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the in-memory map, so it returns null before init and for a missing key.
     */
    public String getGlobalData(String key)
    {
        if (!m_isInit)
        {
            return null;
        }
        return m_global_data.get(key);
    }

    /**
     * Updates memory and SharedPreferences on every call; when write is true, the whole global map
     * is also rewritten to the external file, but only if storage is writable at that moment.
     */
    public void setGlobalData(String key, String value, boolean write)
    {
        if (!m_isInit)
        {
            return;
        }
        m_global_data.put(key, value);
        updateSharedPreferences(key, value, m_global_sp);
        if (write) {
            boolean canWriteSdCard = isExternalStorageWritable(m_context);
            if (canWriteSdCard) {
                saveToSdCard(m_global_data, m_globalFilePath);
            }
        }
    }

    /**
     * Lets several setGlobalData calls made with write false be followed by a single rewrite of
     * the external file.
     */
    public void saveGlobalData()
    {
        if (!m_isInit)
        {
            return;
        }
        boolean canWriteSdCard = isExternalStorageWritable(m_context);
        if (canWriteSdCard) {
            saveToSdCard(m_global_data, m_globalFilePath);
        }
    }

    /**
     * Returns null before init and for a missing key, reading only the per-application map.
     */
    public String getAppData(String key)
    {
        if (!m_isInit)
        {
            return null;
        }
        return m_app_data.get(key);
    }

    /**
     * Same flow as setGlobalData, but against the per-application map, preferences and file.
     */
    public void setAppData(String key, String value, boolean write)
    {
        if (!m_isInit)
        {
            return;
        }
        m_app_data.put(key, value);
        updateSharedPreferences(key, value, m_app_sp);
        if (write) {
            boolean canWriteSdCard = isExternalStorageWritable(m_context);
            if (canWriteSdCard) {
                saveToSdCard(m_app_data, m_appFilePath);
            }
        }
    }

    /**
     * Flushes the whole per-application map to its external file when storage is writable.
     */
    public void saveAppData()
    {
        if (!m_isInit)
        {
            return;
        }
        boolean canWriteSdCard = isExternalStorageWritable(m_context);
        if (canWriteSdCard) {
            saveToSdCard(m_app_data, m_appFilePath);
        }
    }

    /**
     * Values go only through SecuredPreferenceStore and are never copied to the in-memory maps or
     * the external file; they are dropped when the store failed to open in init.
     */
    public void setSecureData(String key, String value)
    {
        if (!m_isInit)
        {
            return;
        }
        if (m_secure_sp != null) {
            SharedPreferences.Editor editor = m_secure_sp.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Returns an empty string, not null, before init, when the store failed to open, and when the
     * key is absent.
     */
    public String getSecureData(String key)
    {
        if (!m_isInit)
        {
            return "";
        }

        if (m_secure_sp != null) {
            return m_secure_sp.getString(key, "");
        }
        return "";
    }
}
