/*
 * Drives the options menu through the shadow activity. Page items switch the visible scroll view,
 * and the home button opens a popup menu that holds the about entry. Orientation items set the
 * requested orientation, while the brightness and timeout dialogs write system settings and keep
 * the values in appSettings. Help and about open dialogs, and each contact field in the about
 * dialog starts a chooser.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

public class MenuTest extends AppTestBase {

    /**
     * Clicks the item as if it had been chosen from the options menu.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * Reads an integer system setting; Settings.System.getInt throws if the setting has never been
     * written.
     */
    private int setting(String name) throws Exception {
        return Settings.System.getInt(activity.getContentResolver(), name);
    }

    @Test
    public void pageItemsAndHomePopup() throws Exception {
        // With a saved login, the add and view items are expected to open their pages.
        saveLogin(true);
        start();
        menu(R.id.action_login);
        assertTrue(shown(R.id.scroll_login));
        menu(R.id.action_view);
        assertTrue(shown(R.id.scroll_view));
        menu(R.id.action_add);
        assertTrue(shown(R.id.scroll_auftrag));
        menu(R.id.action_home);
        assertTrue(shown(R.id.scroll_main));
        // android.R.id.home is the action bar's home button, which opens a popup menu here rather
        // than a page.
        menu(android.R.id.home);
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_about));
    }

    @Test
    public void orientationItemsSetRequestedOrientation() {
        start();
        // Each pair holds a menu item and the ActivityInfo constant the activity is expected to
        // request; landscape left maps to reverse landscape and landscape right to plain
        // landscape.
        int[][] items = {{R.id.action_portrait_top, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {R.id.action_portrait_bottom, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {R.id.action_landscape_left, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {R.id.action_landscape_right, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {R.id.action_display_auto, ActivityInfo.SCREEN_ORIENTATION_SENSOR}};
        // Each item is clicked in turn on the same activity, so each assertion sees only the
        // latest request.
        for (int[] item : items) {
            menu(item[0]);
            assertEquals(item[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void brightnessAndTimeoutDialogsChangeSettings() throws Exception {
        start();
        // The brightness dialog holds a slider; setting its progress runs the slider's change
        // listener.
        menu(R.id.action_battery_brightness);
        assertTrue(latestDialog().isShowing());
        ((SeekBar) latestDialog().findViewById(R.id.battery_brightness_slider)).setProgress(120);
        // The value 120 is expected three times: in the system brightness, with the brightness
        // mode switched to manual, and in appSettings.screenBrightness.
        assertEquals(120, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(120, activity.appSettings.screenBrightness);
        latestDialog().dismiss();

        menu(R.id.action_battery_timeout);
        // Each button id names its timeout in seconds, and the expected setting is in
        // milliseconds: button300s gives 300 × 1000 = 300000, and button6000s gives 6000000.
        int[][] choices = {{R.id.button15s, 15000}, {R.id.button30s, 30000}, {R.id.button60s, 60000},
                {R.id.button120s, 120000}, {R.id.button300s, 300000}, {R.id.button6000s, 6000000}};
        for (int[] choice : choices) {
            // Each button is looked up in the latest dialog, which is the timeout dialog opened
            // above.
            latestDialog().findViewById(choice[0]).performClick();
            assertEquals(choice[1], setting(Settings.System.SCREEN_OFF_TIMEOUT));
            assertEquals(choice[1], activity.appSettings.screenOffTimeout);
        }
    }

    @Test
    public void helpAndAboutOpenAndAboutLinksStartChoosers() {
        start();
        menu(R.id.action_help);
        assertEquals("Hilfe", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();
        menu(R.id.action_about);
        // The activity keeps the about dialog in aboutDlg, so its fields are found through it.
        assertTrue(activity.aboutDlg.isShowing());
        activity.aboutDlg.findViewById(R.id.about_mail_edit).performClick();
        // chosen() takes the intent wrapped in the last started chooser; the mail field addresses
        // the one listed address.
        assertArrayEquals(new String[]{"info@example.com"}, chosen().getStringArrayExtra(Intent.EXTRA_EMAIL));
        activity.aboutDlg.findViewById(R.id.about_web_edit).performClick();
        assertEquals("https://www.example.com", chosen().getDataString());
        activity.aboutDlg.findViewById(R.id.about_phone_edit).performClick();
        Intent dial = chosen();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone field dials rather than calls, so no call permission is involved.
        assertEquals("tel:+49000000000", dial.getDataString());
        activity.aboutDlg.findViewById(R.id.about_street_edit).performClick();
        // The street field starts a view intent; its data is not checked.
        assertEquals(Intent.ACTION_VIEW, chosen().getAction());
    }
}
