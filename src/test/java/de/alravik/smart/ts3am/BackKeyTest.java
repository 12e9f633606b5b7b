/*
 * Drives the back key through every page and checks where it lands: the order view and edit pages
 * return to the order list, while the list, the new-order form and the login page return to the
 * main page. Back on the main page finishes the activity.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class BackKeyTest extends AppTestBase {

    /**
     * Sends a full key press, a down event followed by an up event.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesToListOrMainPage() throws Exception {
        startWithOrders();
        // Cell 6 of row 1 opens the view page of order A-5; cell 8 further down opens its edit
        // form.
        cell(1, 6).performClick();
        back();
        assertTrue(shown(R.id.scroll_view));
        cell(1, 8).performClick();
        back();
        assertTrue(shown(R.id.scroll_view));
        back();
        assertTrue(shown(R.id.scroll_main));
        activity.showSalesOrderForm(-1);
        back();
        assertTrue(shown(R.id.scroll_main));
        activity.showLoginForm();
        back();
        assertTrue(shown(R.id.scroll_main));
        // The activity finishes only on the back press made from the main page.
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
