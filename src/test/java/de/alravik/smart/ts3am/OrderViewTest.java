/*
 * Checks the order's detail page. Fields are filled from the saved order, and the state is shown
 * as text in a color per state. Phone, fax, mobile, web and mail start dial, view or send
 * choosers, while empty contact fields start nothing. The edit and back buttons lead to the form
 * and to the list.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class OrderViewTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void viewShowsDetailsAndContactsOpenChoosers() throws Exception {
        saveLogin(true);
        // A-5 gets every contact field before it is written, so each field has something to open.
        Tasks t = task("5", "A-5", "Schmidt", "Bäckerei", "Heizung", "15.12.2026", "0");
        t.Phone = "030 111";
        t.Fax = "030 222";
        t.Mobil = "0170 333";
        t.Web = "https://www.example.com";
        t.Email = "anna@example.com";
        t.writeXML(userFolder());
        start();
        cell(1, 6).performClick();
        assertTrue(shown(R.id.scroll_auftragView));
        assertEquals("Heizung", text(R.id.sov_edit_bezeichnung));
        // Surname and first name are joined by a comma without a space.
        assertEquals("Schmidt,Anna", text(R.id.sov_edit_personname));
        // The work time of 135 minutes shows as 2 hours and 15 minutes.
        assertEquals("2", text(R.id.sov_edit_stunden));
        assertEquals("15", text(R.id.sov_edit_minuten));
        assertEquals("offen", text(R.id.sov_edit_state));
        // State 0 reads offen, shown in red.
        assertEquals(Color.RED, ((TextView) view(R.id.sov_edit_state)).getCurrentTextColor());

        view(R.id.sov_check_showcustomer).performClick();
        // The customer section is folded at first; the looper is run so that unfolding takes
        // effect.
        idle(1000);
        assertTrue(shown(R.id.sov_layout_kunde));
        int[] phones = {R.id.sov_edit_phone, R.id.sov_edit_fax, R.id.sov_edit_mobil};
        String[] numbers = {"tel:030 111", "tel:030 222", "tel:0170 333"};
        // Phone, fax and mobile each start a dial chooser with a tel: URI of the number as
        // entered, spaces kept.
        for (int i = 0; i < phones.length; i++) {
            view(phones[i]).performClick();
            Intent dial = chosen();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(numbers[i], dial.getData().toString());
        }
        view(R.id.sov_edit_web).performClick();
        Intent web = chosen();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com", web.getData().toString());
        view(R.id.sov_edit_mail).performClick();
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Mail uses ACTION_SEND with the address in EXTRA_EMAIL, not a mailto: URI.
        assertArrayEquals(new String[]{"anna@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void emptyContactStartsNothingAndButtonsLeave() throws Exception {
        startWithOrders();
        // Row 2 is N-1 with state 1, which reads in Arbeit in green; its contact fields are empty.
        cell(2, 6).performClick();
        assertEquals("in Arbeit", text(R.id.sov_edit_state));
        assertEquals(Color.GREEN, ((TextView) view(R.id.sov_edit_state)).getCurrentTextColor());
        view(R.id.sov_edit_phone).performClick();
        view(R.id.sov_edit_mail).performClick();
        view(R.id.sov_edit_web).performClick();
        // None of the three clicks started a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());

        view(R.id.sov_button_edit).performClick();
        assertTrue(shown(R.id.scroll_auftrag));
        assertEquals("Neuer", ((EditText) view(R.id.edit_bezeichnung)).getText().toString());
        // Row 1's view button in the list table opens a view page again, so its back button can be
        // checked.
        cell(1, 6).performClick();
        view(R.id.sov_button_back).performClick();
        assertTrue(shown(R.id.scroll_view));
    }
}
