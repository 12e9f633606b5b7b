/*
 * Keeps two sets of display values: the device's current brightness mode, brightness and
 * screen-off timeout, and the app's own copies of them. readAppSettings first reads the device
 * values, then reads up to four lines from the private file "appSettings". The lines are
 * orientation, brightness, brightness mode and timeout, in that order. Each missing line falls
 * back to the matching device value. saveAppSettings writes the same four values in the same
 * order, so the line indices in both methods must stay in step.
 */
package de.alravik.smart.ts3am;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Application settings
 */

public class AppSettings
{
    /**
     * These stay -1 when the matching system setting is not found, because the exception is only
     * printed.
     */
    public int systemScreenBrightnessMode = -1;       // 0 = manual, 1 = auto
    public int systemScreenBrightness = -1;           // 0 - 255
    public int systemScreenOffTimeout = -1;           // in milliseconds

    /**
     * Filled by readAppSettings from the file or the system fallback, and persisted by
     * saveAppSettings; -1 until readAppSettings runs.
     */
    public int screenBrightnessMode = -1;       // 0 = manual, 1 = auto
    public int screenBrightness = -1;           // 0 - 255
    public int screenOffTimeout = -1;           // in milliseconds


    /**
     * Read system settings (also needed as default)
     */
    public void readSystemSettings(MainActivity activity)
    {
        // Each setting has its own try, so one missing setting does not stop the others being
        // read.
        try {
            systemScreenBrightnessMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        try {
            systemScreenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        try {
            systemScreenOffTimeout = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads settings of the application
     * @param activity
     */
    public void readAppSettings(MainActivity activity)
    {
        // Must run before the fallbacks below, or a short file would copy -1 defaults.
        readSystemSettings(activity);
        List<String> mStrings = new ArrayList<String>();
        FileInputStream fis = null;
        try {
            // When the file does not exist yet, the exception is only printed and mStrings stays
            // empty. Orientation is then left unchanged and all three values take the system
            // defaults.
            fis = activity.openFileInput("appSettings");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String eData;
            while ((eData = bufferedReader.readLine()) != null) {
                mStrings.add(eData);
            }
            fis.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the file when a failure skipped the close above; closing twice does no harm.
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //orientation
        if (mStrings.size() > 0) {
            int orientationSaved = Integer.parseInt(mStrings.get(0));
            // Only these four orientations are applied. Any other stored number, such as
            // SCREEN_ORIENTATION_UNSPECIFIED (-1), leaves the current orientation as it is.
            switch (orientationSaved) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                default:
                    break;
            }
        }

        //brightness
        if (mStrings.size() > 1) screenBrightness = Integer.parseInt(mStrings.get(1));
        else screenBrightness = systemScreenBrightness;

        // Example: a file holding "0", "200", "1" sets landscape, brightness 200 and mode 1, while
        // the timeout falls back to systemScreenOffTimeout.
        if (mStrings.size() > 2) screenBrightnessMode = Integer.parseInt(mStrings.get(2));
        else screenBrightnessMode = systemScreenBrightnessMode;

        if (mStrings.size() > 3) screenOffTimeout = Integer.parseInt(mStrings.get(3));
        else screenOffTimeout = systemScreenOffTimeout;
    }

    /**
     * Save the application settings to phone storage
     * @param activity
     */
    public void saveAppSettings(MainActivity activity)
    {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces the whole previous file, so all four lines are rewritten each
            // time.
            fos = activity.openFileOutput("appSettings", Context.MODE_PRIVATE);
            // The first line is the orientation currently requested on the activity, not a field
            // of this class.
            fos.write(Integer.toString(activity.getRequestedOrientation()).getBytes());
            fos.write("\n".getBytes());
            fos.write(Integer.toString(screenBrightness).getBytes());
            fos.write("\n".getBytes());
            fos.write(Integer.toString(screenBrightnessMode).getBytes());
            fos.write("\n".getBytes());
            // No newline follows the last value; readLine still returns it as the fourth line.
            fos.write(Integer.toString(screenOffTimeout).getBytes());
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the file when a failure skipped the close above; closing twice does no harm.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
