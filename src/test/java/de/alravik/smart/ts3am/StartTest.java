/*
 * Checks the two screens MainActivity shows right after start. With no saved orders it shows the
 * main page with its German button labels and a visible action bar. With saved orders it shows the
 * order table instead of the main page.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void freshStartShowsMainPageWithActionBar() {
        start();
        assertTrue(shown(R.id.scroll_main));
        assertFalse(shown(R.id.scroll_view));
        assertEquals("Login", ((Button) view(R.id.main_btn_login)).getText().toString());
        assertEquals("Neuer Auftrag", ((Button) view(R.id.main_btn_add)).getText().toString());
        assertEquals("Synchronisieren", ((Button) view(R.id.main_btn_sync)).getText().toString());
        assertEquals("Aufträge anzeigen", ((Button) view(R.id.main_btn_view)).getText().toString());
        assertNotNull(activity.getActionBar());
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void savedOrdersAreListedAtStart() throws Exception {
        startWithOrders();
        assertTrue(shown(R.id.scroll_view));
        assertFalse(shown(R.id.scroll_main));
        assertEquals(3, activity.tasksList.size());
        TableLayout table = view(R.id.salesOrderView_layout);
        // Three orders give four table children, one more than tasksList holds, and the total
        // field shows the list size as text.
        assertEquals(4, table.getChildCount());
        assertEquals("A-5", ((TextView) cell(1, 0)).getText().toString());
        assertEquals("3", ((TextView) view(R.id.text_auftraege_sum_total)).getText().toString());
    }
}
