/*
 * Drives the sales order table screen: it wires five column headers, two collapsible panels and a
 * filter button, then renders MainActivity.tasksList into a TableLayout whose child 0 is the
 * header and whose later children are data rows. Clicking a header asks MainActivity.sortListBy to
 * reorder the list and then re-renders it. The filter button stores a date range, a filter type
 * and a text in fields that updateData reads on every render. updateData clears the table through
 * clearForm and removeRow, adds one ten-cell row per task that passes both filters, and writes the
 * shown and per-state counts to the summary views. When nothing is left to show, a single spanning
 * row with a no-data or no-search-data message takes the place of the data rows.
 */
package de.alravik.smart.ts3am;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SalesOrdersView {
    private MainActivity mainActivity;
    public NetworkAsyncTask netTask = new NetworkAsyncTask();
    private Map<String, String> queryMap;
    /**
     * Number of tasksList entries, as text, that updateData walks from index 0. It is null until
     * an updateView call sets it, and updateData does nothing while it is null.
     */
    private String count = null;
    /**
     * Range bounds in d.M.yyyy form as built by the filter button, e.g. "5.3.2024". Both stay null
     * until the button is first pressed, and the date filter applies only when both are set.
     */
    private String dateFrom = null;
    private String dateUntil = null;
    /**
     * Spinner position used as the text filter mode. 0 matches number, firm, title or state label,
     * and 1 to 4 each match one field. The start value of -1 turns the text filter off.
     */
    private int filterType = -1;
    /**
     * Matched with case-sensitive String.contains, so an empty text lets every task pass.
     */
    private String filterText = null;

    /**
     * Every view is looked up by id on the activity, so its layout must already be inflated when
     * this runs. The constructor wires all listeners, presets the date pickers and ends by showing
     * the no-data row.
     */
    public SalesOrdersView(MainActivity _mainActivity){
        mainActivity = _mainActivity;
        final TextView aNr = (TextView)  mainActivity.findViewById(R.id.text_auftraege_nr2);
        // The tag holds the direction the next click sorts in. It starts at asc, so the first
        // click passes true to sortListBy.
        aNr.setTag(new MyTag("asc"));
        aNr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.salesOrdersView.clearForm();
                mainActivity.salesOrdersView.clearSort();
                // This header passes column index 0, and the other headers pass 1 to 4. clearSort
                // has just reset all five arrows, so only the clicked header shows a direction
                // afterwards, while the other headers keep whatever direction their own tags hold.
                mainActivity.sortListBy(0,((MyTag) v.getTag()).name.equals("asc"));
                if(((MyTag) v.getTag()).name.equals("asc")) {
                    v.setTag(new MyTag("desc"));
                    // After an ascending sort the tag flips to desc and the up arrow is shown, so
                    // the next click sorts descending and shows the down arrow.
                    aNr.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                }else{
                    v.setTag(new MyTag("asc"));
                    aNr.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                }

                // updateView resets count to the full list size and rebuilds the rows from the
                // reordered tasksList under the current filters.
                mainActivity.salesOrdersView.updateView();
            }
        });

        final TextView aKu = (TextView)  mainActivity.findViewById(R.id.text_auftraege_kunde2);
        aKu.setTag(new MyTag("asc"));
        aKu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.salesOrdersView.clearForm();
                mainActivity.salesOrdersView.clearSort();
                // Same toggle as the first header, with column index 1.
                mainActivity.sortListBy(1,((MyTag) v.getTag()).name.equals("asc"));
                if(((MyTag) v.getTag()).name.equals("asc")) {
                    v.setTag(new MyTag("desc"));
                    aKu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                }else{
                    v.setTag(new MyTag("asc"));
                    aKu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                }
                mainActivity.salesOrdersView.updateView();
            }
        });
        final TextView aTi = (TextView)  mainActivity.findViewById(R.id.text_auftraege_titel2);
        aTi.setTag(new MyTag("asc"));
        aTi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.salesOrdersView.clearForm();
                mainActivity.salesOrdersView.clearSort();
                // Same toggle, with column index 2.
                mainActivity.sortListBy(2,((MyTag) v.getTag()).name.equals("asc"));
                if(((MyTag) v.getTag()).name.equals("asc")) {
                    v.setTag(new MyTag("desc"));
                    aTi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                }else{
                    v.setTag(new MyTag("asc"));
                    aTi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                }
                mainActivity.salesOrdersView.updateView();
            }
        });
        final TextView aDa = (TextView) mainActivity.findViewById(R.id.text_auftraege_datum2);
        aDa.setTag(new MyTag("asc"));
        aDa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.salesOrdersView.clearForm();
                mainActivity.salesOrdersView.clearSort();
                // Same toggle, with column index 3.
                mainActivity.sortListBy(3,((MyTag) v.getTag()).name.equals("asc"));
                if(((MyTag) v.getTag()).name.equals("asc")) {
                    v.setTag(new MyTag("desc"));
                    aDa.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                }else{
                    v.setTag(new MyTag("asc"));
                    aDa.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                }
                mainActivity.salesOrdersView.updateView();
            }
        });
        final TextView aSt = (TextView) mainActivity.findViewById(R.id.text_auftraege_status2);
        aSt.setTag(new MyTag("asc"));
        aSt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.salesOrdersView.clearForm();
                mainActivity.salesOrdersView.clearSort();
                // Same toggle, with column index 4.
                mainActivity.sortListBy(4,((MyTag) v.getTag()).name.equals("asc"));
                if(((MyTag) v.getTag()).name.equals("asc")) {
                    v.setTag(new MyTag("desc"));
                    aSt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                }else{
                    v.setTag(new MyTag("asc"));
                    aSt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                }
                mainActivity.salesOrdersView.updateView();
            }
        });

        final TextView cCol = (TextView) mainActivity.findViewById(R.id.salesOrdersView_filter);
        // exp marks the filter panel as expanded. The tag flips at click time, not when the
        // animation ends, so a second click during the slide reverses it at once.
        cCol.setTag(new MyTag("exp"));
        cCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((MyTag) cCol.getTag()).name.equals("exp")){
                    ((TextView) mainActivity.findViewById(R.id.salesOrdersView_filter)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // GONE is applied only after slide_up finishes, so the panel stays
                            // visible while it animates out.
                            mainActivity.findViewById(R.id.layout_scroll_view_filter).setVisibility(View.GONE);
                            mainActivity.findViewById(R.id.layout_scroll_view_filter).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    if (anim != null) {
                        anim.reset();
                    }

                    // Any slide still running on the panel is cleared before the new one starts.
                    mainActivity.findViewById(R.id.layout_scroll_view_filter).clearAnimation();
                    mainActivity.findViewById(R.id.layout_scroll_view_filter).startAnimation(anim);
                    ((MyTag) cCol.getTag()).name = "col";
                }else{
                    ((TextView) mainActivity.findViewById(R.id.salesOrdersView_filter)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The panel is made visible as slide_down begins, so the animation has
                            // a visible view to draw.
                            mainActivity.findViewById(R.id.layout_scroll_view_filter).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.layout_scroll_view_filter).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    if (anim != null) {
                        anim.reset();
                    }

                    mainActivity.findViewById(R.id.layout_scroll_view_filter).clearAnimation();
                    mainActivity.findViewById(R.id.layout_scroll_view_filter).startAnimation(anim);
                    ((MyTag) cCol.getTag()).name = "exp";
                }
            }
        });
        final TextView dCol = (TextView) mainActivity.findViewById(R.id.salesOrdersView_overview);
        // Same expand and collapse toggle as the filter panel, applied to the overview layout.
        dCol.setTag(new MyTag("exp"));
        dCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((MyTag) dCol.getTag()).name.equals("exp")){
                    ((TextView) mainActivity.findViewById(R.id.salesOrdersView_overview)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.salesOrdersView_overview_layout).setVisibility(View.GONE);
                            mainActivity.findViewById(R.id.salesOrdersView_overview_layout).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    if (anim != null) {
                        anim.reset();
                    }

                    mainActivity.findViewById(R.id.salesOrdersView_overview_layout).clearAnimation();
                    mainActivity.findViewById(R.id.salesOrdersView_overview_layout).startAnimation(anim);
                    ((MyTag) dCol.getTag()).name = "col";
                }else{
                    ((TextView) mainActivity.findViewById(R.id.salesOrdersView_overview)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mainActivity.findViewById(R.id.salesOrdersView_overview_layout).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.salesOrdersView_overview_layout).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    if (anim != null) {
                        anim.reset();
                    }

                    mainActivity.findViewById(R.id.salesOrdersView_overview_layout).clearAnimation();
                    mainActivity.findViewById(R.id.salesOrdersView_overview_layout).startAnimation(anim);
                    ((MyTag) dCol.getTag()).name = "exp";
                }
            }
        });

        // Default filter range: one month before until one month after today
        Calendar calendar = Calendar.getInstance();
        int cD = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so cM is 1 to 12.
        int cM = calendar.get(Calendar.MONTH)+1;
        int cY = calendar.get(Calendar.YEAR);

        // Only the month moves. On 15.3.2024, startD is "15.2.2024" and endD is "15.4.2024". In
        // January the start wraps to month 12 of the previous year, and in December the end wraps
        // to month 1 of the next year.
        String startD = String.valueOf(cD)+".";
        if(cM > 1){
            startD = startD + String.valueOf(cM-1)+"."+String.valueOf(cY);
        }else{
            startD = startD + String.valueOf(12)+"."+String.valueOf(cY-1);
        }

        String endD = String.valueOf(cD)+".";
        if(cM < 12){
            endD = endD + String.valueOf(cM+1)+"."+String.valueOf(cY);
        }else{
            endD = endD + String.valueOf(1)+"."+String.valueOf(cY+1);
        }

        Date sDs = new Date();
        Date eDs = new Date();

        // SimpleDateFormat parses leniently by default, so a day the target month lacks rolls
        // forward, e.g. 31.4.2024 gives 1.5.2024. On a ParseException the Date keeps the current
        // time.
        try {
            sDs = new SimpleDateFormat("dd.MM.yyyy").parse(startD);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            eDs = new SimpleDateFormat("dd.MM.yyyy").parse(endD);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // DatePicker months are zero-based
        DatePicker aVon = (DatePicker) mainActivity.findViewById(R.id.edit_auftraege_von);
        // The parsed dates are formatted back into year, month and day, so the picker receives the
        // rolled-over date rather than the raw parts of the string.
        aVon.updateDate(Integer.parseInt(new SimpleDateFormat("yyyy").format(sDs)), Integer.parseInt(new SimpleDateFormat("MM").format(sDs)) - 1, Integer.parseInt(new SimpleDateFormat("dd").format(sDs)));

        DatePicker aBis = (DatePicker) mainActivity.findViewById(R.id.edit_auftraege_bis);
        aBis.updateDate(Integer.parseInt(new SimpleDateFormat("yyyy").format(eDs)), Integer.parseInt(new SimpleDateFormat("MM").format(eDs)) - 1, Integer.parseInt(new SimpleDateFormat("dd").format(eDs)));

        Button aBtnDF = (Button) mainActivity.findViewById(R.id.btn_auftraege_filter_date);
        // The pickers take effect only when this button is pressed. Until then dateFrom and
        // dateUntil stay null and no date filter applies, even though the pickers show the default
        // range.
        aBtnDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker aVon = (DatePicker) mainActivity.findViewById(R.id.edit_auftraege_von);
                DatePicker aBis = (DatePicker) mainActivity.findViewById(R.id.edit_auftraege_bis);

                Spinner aType = (Spinner) mainActivity.findViewById(R.id.spinner_auftraege_type);

                TextView aFilter = (TextView) mainActivity.findViewById(R.id.edit_auftraege_filter);

                // getMonth is zero-based, so 1 is added to build the d.M.yyyy text that updateData
                // parses. The spinner position becomes filterType.
                mainActivity.salesOrdersView.setDateRange(String.valueOf(aVon.getDayOfMonth()) + "." + String.valueOf(aVon.getMonth() + 1) + "." + String.valueOf(aVon.getYear()), String.valueOf(aBis.getDayOfMonth()) + "." + String.valueOf(aBis.getMonth() + 1) + "." + String.valueOf(aBis.getYear()), aType.getSelectedItemPosition(), aFilter.getText().toString());
            }
        });

        // createEmptyRow first clears everything under the header, then adds the no-data row.
        createEmptyRow();
    }
    /**
     * Renders only the first _count tasks of tasksList, and keeps the map in queryMap.
     */
    public void updateView(String _count, Map<String, String> _queryMap) {
        queryMap = _queryMap;
        count = _count;
        updateData();
    }
    /**
     * Walks the whole list, because count becomes tasksList.size(), e.g. "12" for twelve tasks.
     */
    public void updateView(){
        count = String.valueOf(mainActivity.tasksList.size());
        updateData();
    }
    public void clearSort(){
        // Only the icons change. The header tags keep their stored directions, so a header clicked
        // again continues its own toggle.
        TextView aNr = (TextView)  mainActivity.findViewById(R.id.text_auftraege_nr2);
        aNr.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_down_white_24dp, 0);

        TextView aKu = (TextView)  mainActivity.findViewById(R.id.text_auftraege_kunde2);
        aKu.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_down_white_24dp, 0);

        TextView aTi = (TextView)  mainActivity.findViewById(R.id.text_auftraege_titel2);
        aTi.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_down_white_24dp, 0);

        TextView aDa = (TextView)  mainActivity.findViewById(R.id.text_auftraege_datum2);
        aDa.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_down_white_24dp, 0);

        TextView aSt = (TextView)  mainActivity.findViewById(R.id.text_auftraege_status2);
        aSt.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_arrow_drop_up_down_white_24dp, 0);
    }
    /**
     * Removes every child except index 0, always taking the first row after the header. The count
     * is read once before the loop because each removal shrinks getChildCount(). Each removeRow
     * call also refreshes the total, and when tasksList is empty the last one adds the no-data row.
     */
    public void clearForm(){
        TableLayout auftraegeLay = (TableLayout) mainActivity.findViewById(R.id.salesOrderView_layout);

        int rowCount = auftraegeLay.getChildCount() - 1;
        Log.i("rowCountDel", String.valueOf(rowCount));

        // The no-data row can appear only after the last removal, when just the header is left, so
        // it never shifts rows this loop still has to remove.
        for (int i = 0; i < rowCount; i++) {
            removeRow(0);
        }
    }
    /**
     * The closing updateView() call resets count to the whole list, so a count passed earlier
     * through updateView(String, Map) no longer applies.
     */
    public void setDateRange(String fromDate,String  toDate, int fType, String fText){
        dateFrom = fromDate;
        dateUntil = toDate;
        filterType = fType;
        filterText = fText;
        Log.i("type",String.valueOf(filterType));
        Log.i("dateFrom",String.valueOf(dateFrom));
        Log.i("dateUntil",String.valueOf(dateUntil));
        updateView();
    }
    public void removeRow(int id){
        TableLayout auftraegeLay = (TableLayout) mainActivity.findViewById(R.id.salesOrderView_layout);
        try {
            // id is a zero-based data-row index, and adding 1 skips the header at child 0. A
            // failed removal is printed, and the total is still refreshed below.
            auftraegeLay.removeViews(1 + id, 1);
        }catch(Exception e){
            e.printStackTrace();
        }
        detectAuftraegeCount();
    }
    /**
     * Does nothing when count is null or negative. A count of zero empties the table down to the
     * no-data row and sets the summary to zero. Otherwise count must parse as an int (anything
     * else throws NumberFormatException) and must not exceed tasksList.size(), because tasksList
     * is indexed from 0 to count - 1.
     */
    private void updateData() {
        if (count != null) {
            int taskCount = Integer.parseInt(count);
            if (taskCount >= 0) {
                // Existing rows are removed first, so each render replaces the table rather than
                // appending to it.
                clearForm();
                TableLayout auftraegeLay = (TableLayout) mainActivity.findViewById(R.id.salesOrderView_layout);
                // okDate is recomputed only when both range bounds are set, so without a range it
                // stays true for every task. okText is reset for each task below.
                boolean okDate = true;
                boolean okText = true;
                // grayCount and loopCount each grow once per added row, and grayCount becomes the
                // shown total. The four state counters grow for every task walked, filtered or
                // not.
                int grayCount = 0;
                int openCount = 0;
                int workCount = 0;
                int closeCount = 0;
                int loopCount = 0;
                for (int i = 0; i < taskCount; i++) {
                    // Both bounds are parsed again for each task. A bound or task date that fails
                    // to parse stays at the current time.
                    if (dateFrom != null && dateUntil != null) {
                        Date fromDate = new Date();
                        try {
                            fromDate = new SimpleDateFormat("dd.MM.yyyy").parse(dateFrom);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        Date toDate = new Date();
                        try {
                            toDate = new SimpleDateFormat("dd.MM.yyyy").parse(dateUntil);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        Date tDate = new Date();
                        try {
                            // The task's Date text is parsed with the same pattern, so it must be
                            // in day.month.year order to compare correctly.
                            tDate = new SimpleDateFormat("dd.MM.yyyy").parse(mainActivity.tasksList.get(i).Date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Both ends are inclusive. With a range of 1.3.2024 to 31.3.2024, a task
                        // dated 31.03.2024 parses to the same midnight as the upper bound and
                        // passes, while 01.04.2024 fails.
                        if (toDate.getTime() >= tDate.getTime() && fromDate.getTime() <= tDate.getTime()) {
                            okDate = true;
                        } else {
                            okDate = false;
                        }
                    }
                    okText = true;
                    // The text filter is skipped when filterType is -1 or filterText is null. A
                    // type with no case below, such as 5, also lets every task through.
                    if (filterType >= 0 && filterText != null) {
                        switch (filterType) {

                            // Mode 0 passes a task when any of TaskNumber, Firm, Titel or the
                            // state label contains the text. States other than 0, 1 and 2 map to
                            // an empty label, which contains only the empty text.
                            case 0:
                                String sState = mainActivity.tasksList.get(i).State;
                                String cmpState = "";
                                if (sState.equals("0")) {
                                    cmpState = "offen";
                                } else if (sState.equals("1")) {
                                    cmpState = "in Arbeit";
                                } else if (sState.equals("2")) {
                                    cmpState = "erledigt";
                                }

                                if (!mainActivity.tasksList.get(i).TaskNumber.contains(filterText)
                                        && !mainActivity.tasksList.get(i).Firm.contains(filterText)
                                        && !mainActivity.tasksList.get(i).Titel.contains(filterText)
                                        && !cmpState.contains(filterText)) {
                                    okText = false;
                                }
                                break;

                            case 1:
                                if (!mainActivity.tasksList.get(i).TaskNumber.contains(filterText)) {
                                    okText = false;
                                }
                                break;

                            case 2:
                                // This mode matches the Firm field, while the row's customer cell
                                // displays SureName.
                                if (!mainActivity.tasksList.get(i).Firm.contains(filterText)) {
                                    okText = false;
                                }
                                break;

                            case 3:
                                if (!mainActivity.tasksList.get(i).Titel.contains(filterText)) {
                                    okText = false;
                                }
                                break;

                            case 4:
                                // sState and cmpState are declared under case 0 and share the
                                // switch's scope, so this case assigns them without declaring them
                                // again.
                                sState = mainActivity.tasksList.get(i).State;
                                cmpState = "";
                                if (sState.equals("0")) {
                                    cmpState = "offen";
                                } else if (sState.equals("1")) {
                                    cmpState = "in Arbeit";
                                } else if (sState.equals("2")) {
                                    cmpState = "erledigt";
                                }

                                if (!cmpState.contains(filterText)) {
                                    okText = false;
                                }
                                break;
                        }
                    }
                    // The state tallies sit outside the okDate and okText check, so the open,
                    // in-work and finished summaries count every walked task, not only the shown
                    // ones.
                    if (mainActivity.tasksList.get(i).State.equals("0")) {
                        openCount = openCount + 1;
                    } else if (mainActivity.tasksList.get(i).State.equals("1")) {
                        workCount = workCount + 1;
                    } else if (mainActivity.tasksList.get(i).State.equals("2")) {
                        closeCount = closeCount + 1;
                    }

                    if (okDate && okText) {
                        loopCount = loopCount + 1;
                        TextView auftragsNumber = new TextView(mainActivity);
                        // Each cell's tag carries the tasksList index i, which is the position
                        // after any sort, not a stable task id.
                        auftragsNumber.setTag(new MyTag("TaskNumber_" + Integer.toString(i)));
                        auftragsNumber.setText(mainActivity.tasksList.get(i).TaskNumber);
                        auftragsNumber.setPadding(5, 0, 5, 0);

                        TextView auftragsKunde = new TextView(mainActivity);
                        auftragsKunde.setTag(new MyTag("Customer_" + Integer.toString(i)));
                        auftragsKunde.setText(mainActivity.tasksList.get(i).SureName);
                        auftragsKunde.setPadding(5, 0, 5, 0);

                        TextView auftragsTitel = new TextView(mainActivity);
                        auftragsTitel.setTag(new MyTag("TaskTitel_" + Integer.toString(i)));
                        auftragsTitel.setText(mainActivity.tasksList.get(i).Titel);
                        auftragsTitel.setPadding(5, 0, 5, 0);

                        TextView auftragsDatum = new TextView(mainActivity);
                        auftragsDatum.setTag(new MyTag("TaskDate_" + Integer.toString(i)));
                        auftragsDatum.setText(mainActivity.tasksList.get(i).Date);
                        auftragsDatum.setPadding(5, 0, 5, 0);

                        TextView auftragsStatus = new TextView(mainActivity);
                        // Black is the default, so a state other than 0, 1 or 2 leaves this cell
                        // empty and black.
                        auftragsStatus.setTextColor(Color.parseColor("#000000"));
                        auftragsStatus.setPadding(5, 0, 5, 0);

                        if (mainActivity.tasksList.get(i).State.equals("0")) {
                            auftragsStatus.setText(R.string.salesOrderView_tv_state_open);
                            auftragsStatus.setTextColor(Color.parseColor("#FF0000"));
                        } else if (mainActivity.tasksList.get(i).State.equals("1")) {
                            auftragsStatus.setText(R.string.salesOrderView_tv_state_work);
                            auftragsStatus.setTextColor(Color.parseColor("#00FF00"));
                        } else if (mainActivity.tasksList.get(i).State.equals("2")) {
                            auftragsStatus.setText(R.string.salesOrderView_tv_state_close);
                            auftragsStatus.setTextColor(Color.parseColor("#000000"));
                        }

                        ImageButton activityView = new ImageButton(mainActivity);
                        activityView.setImageResource(R.drawable.ic_all_inclusive_white_24dp);
                        activityView.setTag(new MyTag("TaskActive_" + Integer.toString(i)));
                        // The button's view id is the task's TID parsed as an int, and each click
                        // hands that id back to MainActivity. A TID that is not an integer throws
                        // NumberFormatException and stops the render. All five buttons in a row
                        // share this id.
                        activityView.setId(Integer.parseInt(mainActivity.tasksList.get(i).TID));
                        activityView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.bindActivity(v.getId());
                            }
                        });
                        activityView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(mainActivity, R.string.task_activity_info, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });
                        ImageButton auftragsView = new ImageButton(mainActivity);
                        auftragsView.setImageResource(R.drawable.ic_zoom_in_white_24dp);
                        auftragsView.setTag(new MyTag("TaskView_" + Integer.toString(i)));
                        auftragsView.setId(Integer.parseInt(mainActivity.tasksList.get(i).TID));
                        auftragsView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.showSalesOrderView(v.getId());
                            }
                        });
                        auftragsView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(mainActivity, R.string.task_view_info, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });

                        ImageButton auftragsFileView = new ImageButton(mainActivity);
                        auftragsFileView.setImageResource(R.drawable.ic_insert_drive_file_white_24dp);
                        auftragsFileView.setTag(new MyTag("TaskFileView_" + Integer.toString(i)));
                        auftragsFileView.setId(Integer.parseInt(mainActivity.tasksList.get(i).TID));
                        auftragsFileView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The task is looked up again by id at click time, and nothing
                                // opens when none is found. Otherwise its xmlFilePath is offered
                                // through a chooser to apps that can view text/html.
                                Tasks tTask = mainActivity.getTaskById(v.getId());

                                String path = "";
                                if (tTask != null) {
                                    path = tTask.xmlFilePath;

                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                                    viewIntent.setDataAndType(Uri.fromFile(new File(path)), "text/html");
                                    Intent chooserIntent = Intent.createChooser(viewIntent, mainActivity.getResources().getString(R.string.intent_file_open));
                                    mainActivity.startActivity(chooserIntent);
                                }
                            }
                        });
                        auftragsFileView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(mainActivity, R.string.task_file_info, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });

                        ImageButton auftragsEdit = new ImageButton(mainActivity);
                        auftragsEdit.setImageResource(R.mipmap.ic_mode_edit_white_24dp);
                        auftragsEdit.setTag(new MyTag("TaskEdit_" + Integer.toString(i)));
                        auftragsEdit.setId(Integer.parseInt(mainActivity.tasksList.get(i).TID));
                        auftragsEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.showSalesOrderForm(v.getId());
                            }
                        });

                        auftragsEdit.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(mainActivity, R.string.task_edit_info, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });

                        ImageButton auftragsRemove = new ImageButton(mainActivity);
                        auftragsRemove.setImageResource(R.mipmap.ic_delete_white_24dp);
                        auftragsRemove.setTag(new MyTag("TaskRemove_" + Integer.toString(i)));
                        auftragsRemove.setId(Integer.parseInt(mainActivity.tasksList.get(i).TID));
                        auftragsRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.askRemoveSalesOrder(v.getId());
                            }
                        });
                        auftragsRemove.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(mainActivity, R.string.task_del_info, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        });

                        // The ten cells are added in the header's column order. The no-data rows
                        // span the same ten columns.
                        TableRow row = new TableRow(mainActivity);
                        row.addView(auftragsNumber);
                        row.addView(auftragsKunde);
                        row.addView(auftragsTitel);
                        row.addView(auftragsDatum);
                        row.addView(auftragsStatus);
                        row.addView(activityView);
                        row.addView(auftragsView);
                        row.addView(auftragsFileView);
                        row.addView(auftragsEdit);
                        row.addView(auftragsRemove);
                        /* Add row to TableLayout, shading every other row. */
                        if ((grayCount % 2) == 0) {
                            // grayCount counts the rows already added, so the first shown row is
                            // shaded, then the third, the fifth and so on.
                            row.setBackgroundColor(Color.parseColor("#d4d4d4"));
                        }
                        auftraegeLay.addView(row);
                        // After the loop this value is written as the shown total. The open,
                        // in-work and finished fields get the unfiltered tallies, and the overall
                        // total is written by detectAuftraegeCount whenever a row is removed.
                        grayCount++;
                    }
                }
                ((TextView) mainActivity.findViewById(R.id.text_auftraege_sum_show)).setText(String.valueOf(grayCount));
                ((TextView) mainActivity.findViewById(R.id.text_auftraege_sum_open)).setText(String.valueOf(openCount));
                ((TextView) mainActivity.findViewById(R.id.text_auftraege_sum_work)).setText(String.valueOf(workCount));
                ((TextView) mainActivity.findViewById(R.id.text_auftraege_sum_fin)).setText(String.valueOf(closeCount));

                // loopCount counts the same rows as grayCount. Zero while tasks exist means none
                // pass the filters, so a "no search data" row replaces the empty table.
                if(loopCount == 0 && taskCount > 0){
                    createEmptySearchRow();
                }
            }
        }
    }

    /**
     * Called only from updateData, when tasks exist but none passes the filters. The clearForm
     * call finds nothing to remove, because no data row was added, and the message becomes the
     * only row under the header.
     */
    private void createEmptySearchRow() {
        clearForm();
        TableLayout auftraegeLay = (TableLayout) mainActivity.findViewById(R.id.salesOrderView_layout);

        TextView auftragsStatus = new TextView(mainActivity);
        auftragsStatus.setPadding(5,0,5,0);
        auftragsStatus.setText(R.string.salesOrderView_tv_no_searchdata);

        TableRow row = new TableRow(mainActivity);
        row.addView(auftragsStatus);

        row.setBackgroundColor(Color.parseColor("#d4d4d4"));

        auftraegeLay.addView(row);
        // The span is set after row.addView, because the TableRow gives the cell its
        // TableRow.LayoutParams only when it is added. A span of 10 matches the ten cells of a
        // data row, so the message stretches across the table.
        TableRow.LayoutParams params = (TableRow.LayoutParams)auftragsStatus.getLayoutParams();
        params.span = 10;
        auftragsStatus.setLayoutParams(params);
    }

    /**
     * Called from the constructor, and from detectAuftraegeCount when tasksList is empty and only
     * the header remains.
     */
    private void createEmptyRow(){
        clearForm();
        TableLayout auftraegeLay = (TableLayout) mainActivity.findViewById(R.id.salesOrderView_layout);

        TextView auftragsStatus = new TextView(mainActivity);
        auftragsStatus.setPadding(5,0,5,0);
        auftragsStatus.setText(R.string.salesOrderView_tv_no_data);

        TableRow row = new TableRow(mainActivity);
        row.addView(auftragsStatus);

        row.setBackgroundColor(Color.parseColor("#d4d4d4"));

        auftraegeLay.addView(row);
        TableRow.LayoutParams params = (TableRow.LayoutParams)auftragsStatus.getLayoutParams();
        params.span = 10;
        auftragsStatus.setLayoutParams(params);
    }

    /**
     * The total shows the size of the full tasksList, not the filtered count. An empty list puts
     * the no-data row back once the last row under the header is gone.
     */
    private void detectAuftraegeCount() {
        TextView text_auftraege_sum = (TextView) mainActivity.findViewById(R.id.text_auftraege_sum_total);
        text_auftraege_sum.setText(String.valueOf(mainActivity.tasksList.size()));
        // A child count of 1 means only the header is left. This check runs after every removeRow,
        // so nothing is added while data rows remain.
        if(mainActivity.tasksList.size() == 0 && ((TableLayout) mainActivity.findViewById(R.id.salesOrderView_layout)).getChildCount() == 1){
            createEmptyRow();
        }
    }
}
