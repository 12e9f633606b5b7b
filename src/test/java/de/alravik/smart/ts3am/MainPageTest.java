/*
 * Checks the main page buttons with and without a saved login. Logged out, add and sync show a
 * login prompt and view leaves the main page showing. Logged in, each button opens its page, and
 * sync starts a fetch against the closed local port that the base class sets. A long press on each
 * button shows that button's hint as a toast.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainPageTest extends AppTestBase {

    @Test
    public void loggedOutAddAndSyncAskForLoginAndViewDoesNothing() {
        // No login file is written, so the app starts logged out.
        start();
        view(R.id.main_btn_add).performClick();
        assertTrue(latestDialog().isShowing());
        assertEquals("Bitte zuerst anmelden.", message(latestDialog()));
        latestDialog().dismiss();
        view(R.id.main_btn_sync).performClick();
        assertTrue(latestDialog().isShowing());
        assertEquals("Bitte zuerst anmelden.", message(latestDialog()));
        latestDialog().dismiss();
        view(R.id.main_btn_view).performClick();
        assertTrue(shown(R.id.scroll_main));
    }

    @Test
    public void loggedInButtonsOpenTheirPages() throws Exception {
        // The saved login lets add, view and sync do their work instead of asking for a login.
        saveLogin(true);
        start();
        view(R.id.main_btn_add).performClick();
        assertTrue(shown(R.id.scroll_auftrag));
        activity.showMainPage();
        view(R.id.main_btn_view).performClick();
        assertTrue(shown(R.id.scroll_view));
        activity.showMainPage();
        view(R.id.main_btn_sync).performClick();
        // Nothing is pending, so the sync dialog closes once the fetch starts; the closed port
        // then brings the connection dialog.
        assertEquals("Synchronisation", shadowOf(latestDialog()).getTitle().toString());
        // waitFor keeps running the main looper, so the result of the background fetch can bring
        // up its dialog.
        waitFor(() -> "Keine Verbindung".equals(shadowOf(latestDialog()).getTitle().toString()));
    }

    @Test
    public void longPressesShowHints() {
        start();
        int[][] hints = {{R.id.main_btn_login, R.string.main_login_info}, {R.id.main_btn_add, R.string.main_add_info},
                {R.id.main_btn_sync, R.string.main_sync_info}, {R.id.main_btn_view, R.string.main_tasks_info}};
        for (int[] hint : hints) {
            view(hint[0]).performLongClick();
            assertEquals(activity.getString(hint[1]), ShadowToast.getTextOfLatestToast());
        }
        // Long presses only show toasts; the main page is still showing.
        assertTrue(shown(R.id.scroll_main));
    }
}
