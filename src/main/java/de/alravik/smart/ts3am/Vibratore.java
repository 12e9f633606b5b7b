/*
 * Triggers one device vibration through the system vibrator service, replacing a zero or negative
 * duration with 100 ms and only printing any failure.
 */
package de.alravik.smart.ts3am;

import android.content.Context;
import android.os.Vibrator;

public class Vibratore {

    public static void vibrate(MainActivity mainActivity, int timeMs) {
        Vibrator v = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        long waitTime = timeMs;
        if (waitTime <= 0) waitTime = 100;    // Mindestwert

        try {
            v.vibrate(waitTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
