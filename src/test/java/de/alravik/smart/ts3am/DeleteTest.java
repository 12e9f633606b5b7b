/*
 * Checks the delete button in the order list. Yes removes the order file, the list entry, its
 * table row and one from the total. A deleted server order is also copied to delete/ so a later
 * sync can remove it on the server. No leaves everything in place and resets removeSalesId to -1.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class DeleteTest extends AppTestBase {

    @Test
    public void yesRemovesOrderAndKeepsServerOrderForSync() throws Exception {
        startWithOrders();
        // Cell 9 is the delete button; row 1 is the server order A-5 with TID 5, whose title and
        // date appear in the question.
        cell(1, 9).performClick();
        assertEquals("Auftrag „Heizung“ vom 15.12.2026 wirklich löschen?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(new File(userFolder() + "5.xml").exists());
        assertEquals("Heizung", Tasks.loadTaskFromFile(userFolder() + "delete/5.xml").Titel);
        // Three orders minus one leaves two, and the table holds the header row plus two rows.
        assertEquals(2, activity.tasksList.size());
        assertEquals(3, ((TableLayout) view(R.id.salesOrderView_layout)).getChildCount());
        assertEquals("2", ((TextView) view(R.id.text_auftraege_sum_total)).getText().toString());

        // A new order (TID 0) is not on the server, so nothing goes to delete/.
        cell(1, 9).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(new File(userFolder() + "new/0.xml").exists());
        // delete/ still holds only 5.xml from the first deletion.
        assertEquals(1, new File(userFolder() + "delete/").list().length);
        assertEquals(1, activity.tasksList.size());
    }

    @Test
    public void noKeepsTheOrder() throws Exception {
        startWithOrders();
        cell(1, 9).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(new File(userFolder() + "5.xml").exists());
        assertEquals(3, activity.tasksList.size());
        // -1 means that no deletion is pending.
        assertEquals(-1, activity.removeSalesId);
        assertEquals(4, ((TableLayout) view(R.id.salesOrderView_layout)).getChildCount());
    }
}
