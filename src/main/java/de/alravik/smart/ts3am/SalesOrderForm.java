/*
 * Drives one order-entry screen inside the main activity. The constructor wires two collapsible
 * sections, a back button and a save button. clearForm resets every field for a new entry, and
 * updateForm fills the fields from an entry in the activity's task list. Hidden text views
 * (employee id, local flag, customer id, task id, list index, file path) carry state from
 * updateForm to the save handler, and an empty file path marks a new entry. Saving builds a Tasks
 * object from the fields, writes it as XML into a per-user folder chosen from the stored path,
 * updates the list, refreshes the list view and switches back to it.
 */
package de.alravik.smart.ts3am;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SalesOrderForm {

    /**
     * Activity whose views are looked up again on every call. It also owns tasksList, user and
     * salesOrdersView, which the save handler changes or refreshes.
     */
    private MainActivity mainActivity;
    public NetworkAsyncTask netTask = new NetworkAsyncTask();

    /**
     * Set to true by updateForm when the entry is found and to false by clearForm. The save
     * handler ignores it and decides between new and edit from text_filePath instead.
     */
    public boolean editTask = false;

    /**
     * Needs the activity's layout to be inflated already, because every findViewById result is
     * dereferenced at once. A missing view id throws NullPointerException during construction.
     */
    public SalesOrderForm(MainActivity _mainActivity) {
        mainActivity = _mainActivity;

        // The MyTag name records the section's state: "col" means collapsed and "exp" means
        // expanded. The customer section starts as "col", so its first click runs the expand
        // branch below.
        TextView dCol = (TextView) mainActivity.findViewById(R.id.check_showcustomer);
        dCol.setTag(new MyTag("col"));
        dCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanded case: the arrow switches to the up icon and the section slides away.
                // Visibility becomes GONE only in onAnimationEnd, so the slide stays visible
                // before the layout closes the gap.
                if (((MyTag) dCol.getTag()).name.equals("exp")) {
                    TextView dText = (TextView) mainActivity.findViewById(R.id.check_showcustomer);
                    dText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.layout_kunde).setVisibility(View.GONE);
                            mainActivity.findViewById(R.id.layout_kunde).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Rewinding the animation and clearing any running one on the view lets a
                    // quick second click restart cleanly instead of stacking on an unfinished
                    // slide.
                    if (anim != null) anim.reset();
                    mainActivity.findViewById(R.id.layout_kunde).clearAnimation();
                    mainActivity.findViewById(R.id.layout_kunde).startAnimation(anim);

                    ((MyTag) dCol.getTag()).name = "col";
                } else {

                    // Collapsed case: the section must become VISIBLE in onAnimationStart or
                    // slide_down would animate an invisible view. The tag then becomes "exp", so
                    // the next click collapses it again.
                    TextView dText = (TextView) mainActivity.findViewById(R.id.check_showcustomer);
                    dText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mainActivity.findViewById(R.id.layout_kunde).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.layout_kunde).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    if (anim != null) anim.reset();
                    mainActivity.findViewById(R.id.layout_kunde).clearAnimation();
                    mainActivity.findViewById(R.id.layout_kunde).startAnimation(anim);

                    ((MyTag) dCol.getTag()).name = "exp";
                }
            }
        });

        // Same toggle for the order-data section, but it starts tagged "exp", so its first click
        // collapses it.
        TextView cCol = (TextView) mainActivity.findViewById(R.id.check_showdata);
        cCol.setTag(new MyTag("exp"));
        cCol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MyTag) cCol.getTag()).name.equals("exp")) {
                    TextView dText = (TextView) mainActivity.findViewById(R.id.check_showdata);
                    dText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.salesOrderForm_lay_data).setVisibility(View.GONE);
                            mainActivity.findViewById(R.id.salesOrderForm_lay_data).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    if (anim != null) anim.reset();
                    mainActivity.findViewById(R.id.salesOrderForm_lay_data).clearAnimation();
                    mainActivity.findViewById(R.id.salesOrderForm_lay_data).startAnimation(anim);

                    ((MyTag) cCol.getTag()).name = "col";
                } else {

                    TextView dText = (TextView) mainActivity.findViewById(R.id.check_showdata);
                    dText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mainActivity.findViewById(R.id.salesOrderForm_lay_data).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.salesOrderForm_lay_data).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    if (anim != null) anim.reset();
                    mainActivity.findViewById(R.id.salesOrderForm_lay_data).clearAnimation();
                    mainActivity.findViewById(R.id.salesOrderForm_lay_data).startAnimation(anim);

                    ((MyTag) cCol.getTag()).name = "exp";
                }
            }
        });

        // Returns to the list without saving. The entered values stay in the views until the next
        // clearForm or updateForm.
        Button button_back = (Button) mainActivity.findViewById(R.id.button_form_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showSalesOrdersView();
            }
        });

        Button button_save = (Button) mainActivity.findViewById(R.id.button_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views are fetched on each click, so they always reflect the activity this object
                // currently points to.
                EditText edit_nachname = (EditText) mainActivity.findViewById(R.id.edit_nachname);
                EditText edit_vorname = (EditText) mainActivity.findViewById(R.id.edit_vorname);
                EditText edit_firma = (EditText) mainActivity.findViewById(R.id.edit_firma);
                EditText edit_strasse = (EditText) mainActivity.findViewById(R.id.edit_strasse);
                EditText edit_plz = (EditText) mainActivity.findViewById(R.id.edit_plz);
                EditText edit_ort = (EditText) mainActivity.findViewById(R.id.edit_ort);
                EditText edit_phone = (EditText) mainActivity.findViewById(R.id.edit_phone);
                EditText edit_fax = (EditText) mainActivity.findViewById(R.id.edit_fax);
                EditText edit_mobil = (EditText) mainActivity.findViewById(R.id.edit_mobil);
                EditText edit_mail = (EditText) mainActivity.findViewById(R.id.edit_mail);
                EditText edit_web = (EditText) mainActivity.findViewById(R.id.edit_web);
                EditText edit_cremark = (EditText) mainActivity.findViewById(R.id.edit_cremark);
                EditText edit_auftragsnr = (EditText) mainActivity.findViewById(R.id.edit_auftragsnr);
                EditText edit_bezeichnung = (EditText) mainActivity.findViewById(R.id.edit_bezeichnung);
                DatePicker edit_datum = (DatePicker) mainActivity.findViewById(R.id.edit_datum);
                Spinner edit_state = (Spinner) mainActivity.findViewById(R.id.edit_state);
                EditText edit_bemerkung = (EditText) mainActivity.findViewById(R.id.edit_bemerkung);
                EditText edit_arbeit = (EditText) mainActivity.findViewById(R.id.edit_arbeit);
                EditText edit_material = (EditText) mainActivity.findViewById(R.id.edit_material);
                EditText edit_stunden = (EditText) mainActivity.findViewById(R.id.edit_stunden);
                EditText edit_minuten = (EditText) mainActivity.findViewById(R.id.edit_minuten);

                // A fresh Tasks object replaces any existing list element rather than mutating it,
                // so fields not copied here are not carried over from the old entry.
                Tasks tempTask = new Tasks();
                tempTask.SureName = edit_nachname.getText().toString();
                tempTask.FirstName = edit_vorname.getText().toString();
                tempTask.Firm = edit_firma.getText().toString();
                tempTask.Street = edit_strasse.getText().toString();
                tempTask.ZIP = edit_plz.getText().toString();
                tempTask.City = edit_ort.getText().toString();
                tempTask.Phone = edit_phone.getText().toString();
                tempTask.Fax = edit_fax.getText().toString();
                tempTask.Mobil = edit_mobil.getText().toString();
                tempTask.Email = edit_mail.getText().toString();
                tempTask.Web = edit_web.getText().toString();
                // Stores the spinner position as text, not the item label. For example, the third
                // item becomes "2", and updateForm parses it back into a position.
                tempTask.State = String.valueOf(edit_state.getSelectedItemPosition());
                tempTask.Remark = edit_cremark.getText().toString();
                tempTask.TaskNumber = edit_auftragsnr.getText().toString();
                tempTask.Titel = edit_bezeichnung.getText().toString();
                // DatePicker months are zero-based, hence the +1. For example, day 5 with month
                // index 0 gives "05.01." followed by the year padded to four digits, matching the
                // dd.MM.yyyy pattern that updateForm parses.
                tempTask.Date = String.format("%02d", edit_datum.getDayOfMonth()) + "." + String.format("%02d", (edit_datum.getMonth()+1)) + "." + String.format("%04d", edit_datum.getYear());
                tempTask.TaskRemark = edit_bemerkung.getText().toString();
                tempTask.WorkRemark = edit_arbeit.getText().toString();
                tempTask.MaterialRemark = edit_material.getText().toString();

                // WorkTime is the total in minutes: hours times 60 plus minutes, with an empty
                // field counting as zero. For example, "2" and "15" give 135, and "0" and "90"
                // give 90. Text that is not an integer makes parseInt throw NumberFormatException,
                // ending the click before anything is added or written.
                int tTime = 0;
                if (!edit_stunden.getText().toString().isEmpty())
                    tTime += Integer.parseInt(edit_stunden.getText().toString()) * 60;

                if (!edit_minuten.getText().toString().isEmpty())
                    tTime += Integer.parseInt(edit_minuten.getText().toString());

                tempTask.WorkTime = String.valueOf(tTime);

                // Hidden fields filled by updateForm and emptied by clearForm. They tell the
                // handler which entry and file it is editing.
                TextView text_empid = (TextView) mainActivity.findViewById(R.id.text_empid);
                TextView text_state = (TextView) mainActivity.findViewById(R.id.text_state);
                TextView text_localflag = (TextView) mainActivity.findViewById(R.id.text_localflag);
                TextView text_customerid = (TextView) mainActivity.findViewById(R.id.text_customerid);
                TextView text_taskid = (TextView) mainActivity.findViewById(R.id.text_taskid);
                TextView text_listid = (TextView) mainActivity.findViewById(R.id.text_listid);
                TextView text_filePath = (TextView) mainActivity.findViewById(R.id.text_filePath);
                // An empty path means clearForm ran last, or the entry had no xmlFilePath. The
                // entry is then treated as new: customer id "-1", task id "0" and the logged-in
                // user's employee id.
                if (text_filePath.getText().toString().isEmpty()) {
                    tempTask.CustID = "-1";
                    tempTask.TID = "0";
                    tempTask.EmpID = String.valueOf(mainActivity.user.employeeId);
                    Log.i("using empID",String.valueOf(mainActivity.user.employeeId));
                    tempTask.FlagLocal = "";
                    mainActivity.tasksList.add(tempTask);
                    // The just-appended element is tempTask itself. It is written into the user's
                    // folder for new entries before the list view is refreshed and shown.
                    mainActivity.tasksList.get(mainActivity.tasksList.size() - 1).writeXML(mainActivity.user.getUserFolderNew());
                    mainActivity.salesOrdersView.updateView();
                    mainActivity.showSalesOrdersView();
                } else {
                    // Edit case: ids and path come back from the hidden fields. The element at the
                    // stored index is removed, and the new object is inserted at that same index,
                    // so other entries keep their positions. The index comes from updateForm, so
                    // the list must not be reordered between loading and saving.
                    tempTask.CustID = text_customerid.getText().toString();
                    tempTask.TID = text_taskid.getText().toString();
                    tempTask.EmpID = text_empid.getText().toString();
                    tempTask.FlagLocal = text_localflag.getText().toString();
                    tempTask.xmlFilePath = text_filePath.getText().toString();
                    mainActivity.tasksList.remove(Integer.parseInt(text_listid.getText().toString()));
                    mainActivity.tasksList.add(Integer.parseInt(text_listid.getText().toString()), tempTask);
                    // The folder is chosen by a substring of the old path. An entry under "new/"
                    // or "edit/" has its old file deleted and is rewritten in the same folder. The
                    // old file name comes from tempTask.getTaskFile(), so deletion only hits the
                    // old file when that name is unchanged by the edit.
                    if (text_filePath.getText().toString().contains("new/")) {
                        FileOps.removeFile(mainActivity.user.getUserFolderNew() + tempTask.getTaskFile());
                        tempTask.writeXML(mainActivity.user.getUserFolderNew());
                    } else if (text_filePath.getText().toString().contains("edit/")) {
                        FileOps.removeFile(mainActivity.user.getUserFolderMod() + tempTask.getTaskFile());
                        tempTask.writeXML(mainActivity.user.getUserFolderMod());
                    } else {
                        // Any other path belongs to the main user folder. The edited copy is
                        // written to the modified folder first, and then the original is removed,
                        // so the entry moves into the edit folder.
                        tempTask.writeXML(mainActivity.user.getUserFolderMod());
                        FileOps.removeFile(mainActivity.user.getUserFolder() + tempTask.getTaskFile());
                    }
                    // The list view is refreshed after the list and files change, so it shows the
                    // replaced entry.
                    mainActivity.salesOrdersView.updateView();
                    mainActivity.showSalesOrdersView();
                }
            }
        });
    }

    /**
     * The click handlers read this field on every call, so later lookups go to the new activity.
     * The listeners themselves stay attached to the views found in the constructor.
     */
    public void setMainActivity(MainActivity _mainActivity) {
        mainActivity = _mainActivity;
    }

    /**
     * Puts the form into new-entry mode. The empty text_filePath it leaves makes the next save
     * append a new entry instead of replacing one.
     */
    public void clearForm() {
        editTask = false;
        TextView dCol = (TextView) mainActivity.findViewById(R.id.check_showcustomer);
        // A tag of "exp" makes the simulated click take the slide-up branch, which hides
        // layout_kunde and stores "col".
        if (((MyTag) dCol.getTag()).name.equals("exp")) {
            // performClick runs the listener synchronously and starts the collapse animation. Only
            // the customer section is collapsed, and the data section keeps its current state.
            dCol.performClick();
        }

        // Clearing these hidden fields removes any link to a previously edited entry.
        TextView text_empid = (TextView) mainActivity.findViewById(R.id.text_empid);
        text_empid.setText("");
        TextView text_localflag = (TextView) mainActivity.findViewById(R.id.text_localflag);
        text_localflag.setText("");
        TextView text_customerid = (TextView) mainActivity.findViewById(R.id.text_customerid);
        text_customerid.setText("");
        TextView text_taskid = (TextView) mainActivity.findViewById(R.id.text_taskid);
        text_taskid.setText("");
        TextView text_listid = (TextView) mainActivity.findViewById(R.id.text_listid);
        text_listid.setText("");
        TextView text_filePath = (TextView) mainActivity.findViewById(R.id.text_filePath);
        text_filePath.setText("");
        Spinner text_state = (Spinner) mainActivity.findViewById(R.id.edit_state);
        // Resets the state to the first spinner position, which saves as "0".
        text_state.setSelection(0);
        EditText edit_nachname = (EditText) mainActivity.findViewById(R.id.edit_nachname);
        edit_nachname.setText("");
        EditText edit_vorname = (EditText) mainActivity.findViewById(R.id.edit_vorname);
        edit_vorname.setText("");
        EditText edit_firma = (EditText) mainActivity.findViewById(R.id.edit_firma);
        edit_firma.setText("");
        EditText edit_strasse = (EditText) mainActivity.findViewById(R.id.edit_strasse);
        edit_strasse.setText("");
        EditText edit_plz = (EditText) mainActivity.findViewById(R.id.edit_plz);
        edit_plz.setText("");
        EditText edit_ort = (EditText) mainActivity.findViewById(R.id.edit_ort);
        edit_ort.setText("");
        EditText edit_phone = (EditText) mainActivity.findViewById(R.id.edit_phone);
        edit_phone.setText("");
        EditText edit_fax = (EditText) mainActivity.findViewById(R.id.edit_fax);
        edit_fax.setText("");
        EditText edit_mobil = (EditText) mainActivity.findViewById(R.id.edit_mobil);
        edit_mobil.setText("");
        EditText edit_mail = (EditText) mainActivity.findViewById(R.id.edit_mail);
        edit_mail.setText("");
        EditText edit_web = (EditText) mainActivity.findViewById(R.id.edit_web);
        edit_web.setText("");
        EditText edit_cremark = (EditText) mainActivity.findViewById(R.id.edit_cremark);
        edit_cremark.setText("");
        EditText edit_auftragsnr = (EditText) mainActivity.findViewById(R.id.edit_auftragsnr);
        edit_auftragsnr.setText("");
        EditText edit_bezeichnung = (EditText) mainActivity.findViewById(R.id.edit_bezeichnung);
        edit_bezeichnung.setText("");
        DatePicker edit_datum = (DatePicker) mainActivity.findViewById(R.id.edit_datum);
        // One Date is formatted three times in the default time zone, so year, month and day all
        // describe the same instant.
        Date eDs = new Date();
        // The month is reduced by one because DatePicker is zero-based. For example, "03" becomes
        // index 2.
        edit_datum.updateDate(Integer.parseInt(new SimpleDateFormat("yyyy").format(eDs)),Integer.parseInt(new SimpleDateFormat("MM").format(eDs)) -1, Integer.parseInt(new SimpleDateFormat("dd").format(eDs)));
        EditText edit_bemerkung = (EditText) mainActivity.findViewById(R.id.edit_bemerkung);
        edit_bemerkung.setText("");
        EditText edit_arbeit = (EditText) mainActivity.findViewById(R.id.edit_arbeit);
        edit_arbeit.setText("");
        EditText edit_material = (EditText) mainActivity.findViewById(R.id.edit_material);
        edit_material.setText("");
        EditText edit_stunden = (EditText) mainActivity.findViewById(R.id.edit_stunden);
        edit_stunden.setText("");
        EditText edit_minuten = (EditText) mainActivity.findViewById(R.id.edit_minuten);
        edit_minuten.setText("");

    }

    /**
     * taskId is an id, not a list position. getTaskIndexById turns it into an index, and -1 (not
     * found) falls through to clearForm.
     */
    public void updateForm(int taskId) {
        int index = mainActivity.getTaskIndexById(taskId);
        if (index > -1) {
            editTask = true;
            TextView text_empid = (TextView) mainActivity.findViewById(R.id.text_empid);
            text_empid.setText(mainActivity.tasksList.get(index).EmpID);
            TextView text_localflag = (TextView) mainActivity.findViewById(R.id.text_localflag);
            text_localflag.setText(mainActivity.tasksList.get(index).FlagLocal);
            TextView text_customerid = (TextView) mainActivity.findViewById(R.id.text_customerid);
            text_customerid.setText(mainActivity.tasksList.get(index).CustID);
            TextView text_taskid = (TextView) mainActivity.findViewById(R.id.text_taskid);
            text_taskid.setText(mainActivity.tasksList.get(index).TID);
            TextView text_listid = (TextView) mainActivity.findViewById(R.id.text_listid);
            // The list position is stored here, not the id, because the save handler removes and
            // inserts by index.
            text_listid.setText(String.valueOf(index));
            TextView text_filePath = (TextView) mainActivity.findViewById(R.id.text_filePath);
            // If the entry's xmlFilePath is empty, the save handler treats it as a new entry and
            // appends a copy.
            text_filePath.setText(mainActivity.tasksList.get(index).xmlFilePath);
            Spinner text_state = (Spinner) mainActivity.findViewById(R.id.edit_state);
            // State is parsed back into a spinner position. A non-numeric value throws
            // NumberFormatException, which is not caught here, leaving the fields above already
            // filled.
            text_state.setSelection(Integer.parseInt(mainActivity.tasksList.get(index).State));
            EditText edit_nachname = (EditText) mainActivity.findViewById(R.id.edit_nachname);
            edit_nachname.setText(mainActivity.tasksList.get(index).SureName);
            EditText edit_vorname = (EditText) mainActivity.findViewById(R.id.edit_vorname);
            edit_vorname.setText(mainActivity.tasksList.get(index).FirstName);
            EditText edit_firma = (EditText) mainActivity.findViewById(R.id.edit_firma);
            edit_firma.setText(mainActivity.tasksList.get(index).Firm);
            EditText edit_strasse = (EditText) mainActivity.findViewById(R.id.edit_strasse);
            edit_strasse.setText(mainActivity.tasksList.get(index).Street);
            EditText edit_plz = (EditText) mainActivity.findViewById(R.id.edit_plz);
            edit_plz.setText(mainActivity.tasksList.get(index).ZIP);
            EditText edit_ort = (EditText) mainActivity.findViewById(R.id.edit_ort);
            edit_ort.setText(mainActivity.tasksList.get(index).City);
            EditText edit_phone = (EditText) mainActivity.findViewById(R.id.edit_phone);
            edit_phone.setText(mainActivity.tasksList.get(index).Phone);
            EditText edit_fax = (EditText) mainActivity.findViewById(R.id.edit_fax);
            edit_fax.setText(mainActivity.tasksList.get(index).Fax);
            EditText edit_mobil = (EditText) mainActivity.findViewById(R.id.edit_mobil);
            edit_mobil.setText(mainActivity.tasksList.get(index).Mobil);
            EditText edit_mail = (EditText) mainActivity.findViewById(R.id.edit_mail);
            edit_mail.setText(mainActivity.tasksList.get(index).Email);
            EditText edit_web = (EditText) mainActivity.findViewById(R.id.edit_web);
            edit_web.setText(mainActivity.tasksList.get(index).Web);
            EditText edit_cremark = (EditText) mainActivity.findViewById(R.id.edit_cremark);
            edit_cremark.setText(mainActivity.tasksList.get(index).Remark);
            EditText edit_auftragsnr = (EditText) mainActivity.findViewById(R.id.edit_auftragsnr);
            edit_auftragsnr.setText(mainActivity.tasksList.get(index).TaskNumber);
            EditText edit_bezeichnung = (EditText) mainActivity.findViewById(R.id.edit_bezeichnung);
            edit_bezeichnung.setText(mainActivity.tasksList.get(index).Titel);
            DatePicker edit_datum = (DatePicker) mainActivity.findViewById(R.id.edit_datum);
            // A Date string that does not match dd.MM.yyyy is caught, its stack trace is printed,
            // and the picker keeps whatever date it showed before. Parsing is lenient, so an
            // out-of-range day rolls over into the following month.
            try {
                Date sDs = new SimpleDateFormat("dd.MM.yyyy").parse(mainActivity.tasksList.get(index).Date);
                Log.i("sDs",sDs.toString());
                Log.i("yyyy",new SimpleDateFormat("yyyy").format(sDs));
                Log.i("MM",new SimpleDateFormat("MM").format(sDs));
                Log.i("dd",new SimpleDateFormat("dd").format(sDs));
                // Parsing and reformatting into components turns the stored text into the separate
                // year, zero-based month and day that updateDate expects.
                edit_datum.updateDate(Integer.parseInt(new SimpleDateFormat("yyyy").format(sDs)),Integer.parseInt(new SimpleDateFormat("MM").format(sDs)) -1, Integer.parseInt(new SimpleDateFormat("dd").format(sDs)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            EditText edit_bemerkung = (EditText) mainActivity.findViewById(R.id.edit_bemerkung);
            edit_bemerkung.setText(mainActivity.tasksList.get(index).TaskRemark);
            EditText edit_arbeit = (EditText) mainActivity.findViewById(R.id.edit_arbeit);
            edit_arbeit.setText(mainActivity.tasksList.get(index).WorkRemark);
            EditText edit_material = (EditText) mainActivity.findViewById(R.id.edit_material);
            edit_material.setText(mainActivity.tasksList.get(index).MaterialRemark);
            EditText edit_stunden = (EditText) mainActivity.findViewById(R.id.edit_stunden);
            // Splits the stored minutes into hours and remaining minutes. For example, "135" gives
            // 2 and 15. Parsing as double lets "90.5" through, giving 1 and 30 after the int
            // casts. An empty or non-numeric value throws NumberFormatException, which is not
            // caught.
            double wTime = Double.parseDouble(mainActivity.tasksList.get(index).WorkTime);
            double wTimeH = Math.floor(wTime / 60);
            double wTimeM = wTime - (wTimeH * 60);
            edit_stunden.setText(String.valueOf((int) wTimeH));
            EditText edit_minuten = (EditText) mainActivity.findViewById(R.id.edit_minuten);
            edit_minuten.setText(String.valueOf((int) wTimeM));
        } else {
            // An unknown id leaves a blank new-entry form instead of stale data from an earlier
            // edit.
            this.clearForm();
        }
    }
}
