/*
 * Native bridge plus persistence helpers for a replaceable assembly file and a device identifier.
 * The native library is loaded when the class initialises. initUnityDataPath stores a directory in
 * default shared preferences. PreLoadDll later reads Assembly-CSharp.dll from that directory and
 * passes its bytes to native LoadDll, while StartHook deletes that file when CheckFirstRun sees a
 * higher versionCode. LoadDllTask runs PreLoadDll on a background task, so a data path must
 * already be stored for anything to load. getUUID keeps an identifier in private preferences,
 * mirrored to a file on external storage.
 */
package com.fennetra.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class FragonLib {
    static
    {
        // This runs once, when the class initialises, and every native method below depends on it.
        // A missing library makes class initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("fragonlib");
    }

    /**
     * The leading slash lets this be appended straight to the stored directory, e.g. "/data/x"
     * becomes "/data/x/Assembly-CSharp.dll".
     */
    private static final String ASSEMBLY_CSHARP = "/Assembly-CSharp.dll";

    private static native int TestAdd(int a, int b);

    public static int test()
    {
        // Calls the native TestAdd with fixed inputs 1 and 2 and returns whatever it computes.
        return TestAdd(1, 2);
    }

    public static void LoadDllTask(Context context, Handler handler){

        LoadDllThread thread = new LoadDllThread(context, handler);
        // LoadDllThread ignores the string argument. When the task finishes it sends message 1 to
        // handler.
        thread.execute("");
    }

    private static final String DataPath_key = "UnityDataPathKey";
    public static void initUnityDataPath(Context context, String DataPath)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the path is persisted before this returns and a later
        // PreLoadDll can read it.
        prefs.edit().putString(DataPath_key, DataPath).commit();
    }

    public static void PreLoadDll(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the directory saved by initUnityDataPath, with "" as the default when nothing was
        // saved.
        String DataPath = prefs.getString(DataPath_key, "");
        if(DataPath != "")
        {
            String filePath = DataPath + ASSEMBLY_CSHARP;
            Log.d("preload",filePath);

            File file = new File(filePath);
            if(file.exists())
            {
                Log.d("file exists:",filePath);
                try (FileInputStream fIn = new FileInputStream(file)) {
                    // The buffer is sized from available() and filled by one read, then handed to
                    // the native LoadDll.
                    int lenght = fIn.available();
                    byte[] buffer = new byte[lenght];
                    fIn.read(buffer);

                    LoadDll(buffer);
                } catch (Exception e)
                {
                    // Any read or native error is only printed. The calling task still reports
                    // completion afterwards.
                    e.printStackTrace();
                }
            }
            else
            {
                Log.d("file not exists : ",filePath);
            }
        }
    }

    /**
    Deletes an assembly left over from a previous version after the app is updated.
     **/
    public static void StartHook(Context context)
    {
        // This runs only when CheckFirstRun sees a higher versionCode than the one recorded.
        // Because CheckFirstRun also records the new version, the delete happens once per upgrade
        // and on first install, where the stored version is 0.
        if(CheckFirstRun(context))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String DataPath = prefs.getString(DataPath_key, "");
            if(DataPath != "")
            {
                String filePath = DataPath + ASSEMBLY_CSHARP;

                File file = new File(filePath);
                deleteFile(file);
            }
        }
    }

    /**
     * Recursive delete: a file is removed directly, while a directory has its children removed
     * first so that the final delete on the now-empty directory can succeed.
     */
    private static void deleteFile(File file)
    {
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }else if(file.isDirectory()){
                File files[] = file.listFiles();
                for(int i=0; i<files.length; i++){
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    private static final String VERSION_KEY = "VersionCode";
    /**
     * Compares the installed versionCode with the one stored under VersionCode (default 0). When
     * the installed one is larger, it stores it and returns true. For example, stored 0 and
     * installed 12 gives true and stores 12, so a second call returns false. A package lookup
     * failure leaves the result false.
     */
    public static boolean CheckFirstRun(Context context)
    {
        boolean isFirstRun = false;
        int currentVersion = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = info.versionCode;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int lastVersion = prefs.getInt(VERSION_KEY, 0);
            if (currentVersion > lastVersion) {
                isFirstRun = true;
                prefs.edit().putInt(VERSION_KEY, currentVersion).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isFirstRun;
    }

    /**
     * Native entry that receives the raw assembly bytes. PreLoadDll does not read its int result.
     */
    private static native int LoadDll(byte[] dllBytes);

    private static final String UUID_KEY = "UUID_KEY";
    /**
     * Resolution order: the private preference first, then the external config file if the
     * preference is empty, then a new random UUID prefixed with "android_" if the file is missing
     * or unreadable. The chosen value is saved to the preference. Only a newly created value is
     * written back to the file, so after app data is cleared the old id can be read back from
     * external storage.
     */
    public static String getUUID(Context context) {
        String Save_Tag = "com.Fragon.MagicSchool.UUID";
        SharedPreferences sd = context.getSharedPreferences(Save_Tag, Context.MODE_PRIVATE);
        String uuid = sd.getString(UUID_KEY, "");
        File sdroot = Environment.getExternalStorageDirectory();
        String path = sdroot.getPath()+"/FenneTra";
        String fileName = "config";
        boolean needWriteSdCard = false;
        if (uuid.equals("")) {
            boolean needCreate = false;
            File file = new File(path+"/"+fileName);
            if (!file.exists()) {
                needCreate = true;
                needWriteSdCard = true;
            } else {
                try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                    // The whole file content becomes the id, decoded with the platform default
                    // charset.
                    byte[] bytes = new byte[(int) f.length()];
                    f.readFully(bytes);
                    uuid = new String(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    needCreate = true;
                    needWriteSdCard = true;
                }
            }
            if (needCreate) {
                uuid = "android_" + UUID.randomUUID().toString();
            }
            // The value is saved even when it came from the file, so later calls skip the file
            // read.
            sd.edit().putString(UUID_KEY, uuid).commit();
        }

        if (needWriteSdCard) {
            // The file is written only when external storage reports "mounted". Otherwise the id
            // lives in preferences alone.
            boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
            if (sdCardExist) {
                File dir = new File(path);
                boolean canWrite = true;
                if (!dir.exists()) {
                    // mkdir creates only the last path level. If it fails, the file write is
                    // skipped.
                    canWrite = dir.mkdir();
                }
                if (canWrite) {
                    try (FileOutputStream out = new FileOutputStream(path + "/" + fileName)) {
                        out.write(uuid.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return uuid;
    }
}
