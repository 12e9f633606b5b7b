/*
 * Builds the external app folder path, creating the folder if it is missing, and returns it with a
 * trailing slash.
 */
package de.alravik.smart.ts3am;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Global class
 */

public class AppGlobal
{

    /**
     * application path on external storage
     * @return
     */
    public static String getExternalAppPath() {
        String appPath = "DAKO/3AM/";
        // If external storage is not mounted, the relative path is kept and returned as is.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appPath;
        }

        File path = new File(appPath);
        if (!path.exists()) {
            boolean success = path.mkdirs();
            // A failed mkdirs is only logged; the path is still returned and callers must cope
            // with a folder that may not exist.
            if (!success) {
                Log.i("AppGlobal::appPath", "Error");
            }
        }

        return appPath;
    }

}
