/*
 * Covers the order form. A new order filled in field by field is saved as new/0.xml with TID 0 and
 * the employee id from the login, and after the save the order list is shown. The section headers
 * fold their layouts, the back button discards the input, and editing writes each order back to
 * the folder matching its origin.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import org.junit.Test;

import java.io.File;

public class OrderFormTest extends AppTestBase {

    /**
     * Replaces the field's text directly instead of typing it.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    @Test
    public void newOrderIsSavedToNewFolderAndListed() throws Exception {
        saveLogin(true);
        start();
        view(R.id.main_btn_add).performClick();
        assertTrue(shown(R.id.scroll_auftrag));
        // The customer section starts folded; its header check toggles it, and the looper is run
        // for 1000 ms so the delayed change takes effect.
        view(R.id.check_showcustomer).performClick();
        idle(1000);
        assertTrue(shown(R.id.layout_kunde));
        type(R.id.edit_nachname, "Schmidt");
        type(R.id.edit_vorname, "Anna");
        type(R.id.edit_firma, "Bäckerei Schmidt");
        type(R.id.edit_phone, "030 123");
        type(R.id.edit_auftragsnr, "N-7");
        type(R.id.edit_bezeichnung, "Heizung warten");
        ((Spinner) view(R.id.edit_state)).setSelection(1);
        ((DatePicker) view(R.id.edit_datum)).updateDate(2026, 11, 24);
        type(R.id.edit_stunden, "2");
        type(R.id.edit_minuten, "15");
        view(R.id.button_save).performClick();

        assertTrue(shown(R.id.scroll_view));
        Tasks saved = Tasks.loadTaskFromFile(userFolder() + "new/0.xml");
        assertEquals("Schmidt", saved.SureName);
        assertEquals("Bäckerei Schmidt", saved.Firm);
        assertEquals("030 123", saved.Phone);
        assertEquals("N-7", saved.TaskNumber);
        assertEquals("Heizung warten", saved.Titel);
        // updateDate counts months from 0, so (2026, 11, 24) is saved as 24.12.2026.
        assertEquals("24.12.2026", saved.Date);
        assertEquals("1", saved.State);
        // Work time is stored in minutes: 2 hours and 15 minutes give 2 × 60 + 15 = 135.
        assertEquals("135", saved.WorkTime);
        // TID 0 marks an order that the server does not know yet; EmpID 7 comes from the saved
        // login.
        assertEquals("0", saved.TID);
        assertEquals("7", saved.EmpID);
        // The header row plus the one new order.
        assertEquals(2, ((TableLayout) view(R.id.salesOrderView_layout)).getChildCount());
    }

    @Test
    public void headersFoldTheirSections() {
        start();
        // -1 opens an empty form; called directly, it needs no saved login.
        activity.showSalesOrderForm(-1);
        assertFalse(shown(R.id.layout_kunde));
        view(R.id.check_showcustomer).performClick();
        idle(1000);
        assertTrue(shown(R.id.layout_kunde));
        view(R.id.check_showcustomer).performClick();
        idle(1000);
        assertFalse(shown(R.id.layout_kunde));
        view(R.id.check_showdata).performClick();
        idle(1000);
        // Folding the data section sets it to GONE, not INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.salesOrderForm_lay_data).getVisibility());
        view(R.id.check_showdata).performClick();
        idle(1000);
        assertTrue(shown(R.id.salesOrderForm_lay_data));
    }

    @Test
    public void backLeavesWithoutSaving() throws Exception {
        saveLogin(true);
        start();
        view(R.id.main_btn_add).performClick();
        type(R.id.edit_bezeichnung, "Verworfen");
        view(R.id.button_form_back).performClick();
        assertTrue(shown(R.id.scroll_view));
        // Back shows the list, and neither a file nor a list entry is created.
        assertFalse(new File(userFolder() + "new/0.xml").exists());
        assertEquals(0, activity.tasksList.size());
    }

    @Test
    public void editRewritesOrderInItsFolder() throws Exception {
        startWithOrders();
        // Row 1 is the server order A-5; its stored work time of 135 comes back split into 2 hours
        // and 15 minutes.
        cell(1, 8).performClick();
        assertTrue(shown(R.id.scroll_auftrag));
        assertEquals("Heizung", ((EditText) view(R.id.edit_bezeichnung)).getText().toString());
        assertEquals("2", ((EditText) view(R.id.edit_stunden)).getText().toString());
        assertEquals("15", ((EditText) view(R.id.edit_minuten)).getText().toString());
        type(R.id.edit_bezeichnung, "Heizung neu");
        view(R.id.button_save).performClick();
        // Saving an edited server order moves it: the copy goes to edit/ under its TID, and the
        // file in the user folder is removed.
        assertEquals("Heizung neu", Tasks.loadTaskFromFile(userFolder() + "edit/5.xml").Titel);
        assertFalse(new File(userFolder() + "5.xml").exists());

        cell(2, 8).performClick();
        type(R.id.edit_bezeichnung, "Neuer 2");
        view(R.id.button_save).performClick();
        // A new order stays in new/ under the same file name.
        assertEquals("Neuer 2", Tasks.loadTaskFromFile(userFolder() + "new/0.xml").Titel);

        cell(3, 8).performClick();
        type(R.id.edit_bezeichnung, "Geändert 2");
        view(R.id.button_save).performClick();
        assertEquals("Geändert 2", Tasks.loadTaskFromFile(userFolder() + "edit/6.xml").Titel);
        // edit/ now holds 5.xml and 6.xml, because E-6 was rewritten in place rather than added
        // again.
        assertEquals(2, new File(userFolder() + "edit/").list().length);
        // The edited order keeps its place in the list, index 2.
        assertEquals("Geändert 2", activity.tasksList.get(2).Titel);
    }
}
