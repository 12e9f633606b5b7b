/*
 * Exercises the order list built from the three orders of startWithOrders. Covered are sorting by
 * each column header, the date range with a text filter and its type spinner, and the counters for
 * total, shown and each state. The filter and overview panels fold and unfold, an empty list shows
 * a no-data row, and the file button opens an order's XML file.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class OrderListTest extends AppTestBase {

    /** Task numbers of the listed rows, top to bottom. */
    private String rows() {
        // Row 0 is the header, so the rows start at 1 and cell 0 holds the task number. When
        // nothing is listed, the single row's cell 0 holds the message text, which the tests
        // compare with the string resources.
        TableLayout table = view(R.id.salesOrderView_layout);
        StringBuilder numbers = new StringBuilder();
        for (int i = 1; i < table.getChildCount(); i++) {
            numbers.append(numbers.length() > 0 ? " " : "").append(((TextView) cell(i, 0)).getText());
        }
        return numbers.toString();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets the range 16.12.2026 to 31.12.2026 (months count from 0), the filter type and its text,
     * then applies them with the filter button. The range leaves out A-5, which is dated
     * 15.12.2026.
     */
    private void filter(int type, String text) {
        ((DatePicker) view(R.id.edit_auftraege_von)).updateDate(2026, 11, 16);
        ((DatePicker) view(R.id.edit_auftraege_bis)).updateDate(2026, 11, 31);
        ((Spinner) view(R.id.spinner_auftraege_type)).setSelection(type);
        ((EditText) view(R.id.edit_auftraege_filter)).setText(text);
        view(R.id.btn_auftraege_filter_date).performClick();
    }

    @Test
    public void headersSortAscendingThenDescending() throws Exception {
        startWithOrders();
        int[] headers = {R.id.text_auftraege_nr2, R.id.text_auftraege_kunde2, R.id.text_auftraege_titel2,
                R.id.text_auftraege_datum2, R.id.text_auftraege_status2};
        // Ascending results for number, customer, title, date and state. Customer sorts by
        // surname: Edit < Neu < Schmidt gives E-6 N-1 A-5. State 0, 1, 2 gives A-5 N-1 E-6.
        String[] ascending = {"A-5 E-6 N-1", "E-6 N-1 A-5", "E-6 A-5 N-1", "A-5 N-1 E-6", "A-5 N-1 E-6"};
        // A second click on the same header reverses the order.
        String[] descending = {"N-1 E-6 A-5", "A-5 N-1 E-6", "N-1 A-5 E-6", "E-6 N-1 A-5", "E-6 N-1 A-5"};
        for (int i = 0; i < headers.length; i++) {
            view(headers[i]).performClick();
            assertEquals(ascending[i], rows());
            view(headers[i]).performClick();
            assertEquals(descending[i], rows());
        }
    }

    @Test
    public void filtersKeepMatchingRowsAndTotalsCount() throws Exception {
        startWithOrders();
        // Unsorted, the rows follow A-5 from the user folder, N-1 from new/ and E-6 from edit/.
        assertEquals("A-5 N-1 E-6", rows());
        assertEquals("3", text(R.id.text_auftraege_sum_total));
        assertEquals("3", text(R.id.text_auftraege_sum_show));
        // There is one order in each state: 0 open, 1 in work and 2 finished.
        assertEquals("1", text(R.id.text_auftraege_sum_open));
        assertEquals("1", text(R.id.text_auftraege_sum_work));
        assertEquals("1", text(R.id.text_auftraege_sum_fin));

        filter(0, "");
        // Only the date range applies with type 0 and an empty text, so A-5 drops out.
        assertEquals("N-1 E-6", rows());
        // The shown count follows the filter while the total still counts every order.
        assertEquals("2", text(R.id.text_auftraege_sum_show));
        assertEquals("3", text(R.id.text_auftraege_sum_total));
        // Type 1 finds N- in a task number; type 2 finds KG, which only E-6's firm holds.
        filter(1, "N-");
        assertEquals("N-1", rows());
        filter(2, "KG");
        assertEquals("E-6", rows());
        filter(3, "Neu");
        assertEquals("N-1", rows());
        // Type 4 matches the state text: erledigt belongs to E-6 with state 2. Type 0 with in
        // Arbeit then finds N-1 with state 1.
        filter(4, "erledigt");
        assertEquals("E-6", rows());
        filter(0, "in Arbeit");
        assertEquals("N-1", rows());
        filter(0, "Bäckerei");
        // Bäckerei is only A-5's firm, but A-5 lies before the range, so nothing matches and the
        // no-search-data message appears.
        assertEquals(activity.getString(R.string.salesOrderView_tv_no_searchdata), rows());
    }

    @Test
    public void panelsFoldAndEmptyListShowsNoDataRow() throws Exception {
        saveLogin(true);
        start();
        // Logged in with no order files, the list is empty and shows the no-data row.
        activity.showSalesOrdersView();
        assertEquals(activity.getString(R.string.salesOrderView_tv_no_data), rows());
        int[][] panels = {{R.id.salesOrdersView_filter, R.id.layout_scroll_view_filter},
                {R.id.salesOrdersView_overview, R.id.salesOrdersView_overview_layout}};
        for (int[] panel : panels) {
            view(panel[0]).performClick();
            idle(1000);
            // Each header folds its panel to GONE once the looper has run, and a second click
            // shows it again.
            assertEquals(View.GONE, activity.findViewById(panel[1]).getVisibility());
            view(panel[0]).performClick();
            idle(1000);
            assertTrue(shown(panel[1]));
        }
    }

    @Test
    public void fileButtonOpensTheOrderFile() throws Exception {
        startWithOrders();
        // Cell 7 is the file button of A-5.
        cell(1, 7).performClick();
        Intent open = chosen();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(userFolder() + "5.xml")), open.getData());
        // The XML file is opened as text/html through a chooser.
        assertEquals("text/html", open.getType());
    }
}
