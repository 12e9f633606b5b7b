/*
 * Checks that MainActivity gives the system screen timeout, brightness and brightness mode back
 * when paused, applies the values chosen in the app on resume, and keeps them and the chosen
 * orientation across a restart. System values are seeded before the activity is built, and app
 * values are changed only through menu items and dialogs. The controller then steps the lifecycle
 * so Settings.System can be read between steps.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsKeptTest extends AppTestBase {

    /**
     * A setting that was never written makes getInt throw SettingNotFoundException, which fails
     * the test.
     */
    private static int setting(String name) throws Exception {
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), name);
    }

    @Test
    public void pauseRestoresSystemValuesAndResumeAppliesSavedOnes() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Seeded system state is a 30000 ms timeout, brightness 80 and mode 1, which is automatic
        // brightness; pause must give these back.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 80);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_landscape_right);
        shadowOf(activity).clickMenuItem(R.id.action_battery_brightness);
        ((SeekBar) latestDialog().findViewById(R.id.battery_brightness_slider)).setProgress(200);
        latestDialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_battery_timeout);
        latestDialog().findViewById(R.id.button300s).performClick();
        latestDialog().dismiss();

        controller.pause();
        assertEquals(30000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(80, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));

        controller.resume();
        assertEquals(300000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(200, setting(Settings.System.SCREEN_BRIGHTNESS));
        // Mode 0 is manual brightness, which the stored value of 200 needs in order to take
        // effect.
        assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));

        // A later start reads the same values back from appSettings.
        controller.pause().stop().destroy();
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(200, activity.appSettings.screenBrightness);
        assertEquals(300000, activity.appSettings.screenOffTimeout);
    }
}
