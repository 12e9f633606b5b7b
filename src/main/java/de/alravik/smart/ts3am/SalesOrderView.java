/*
 * Binds the sales order detail screen's widgets to handlers and fills them from one entry of
 * MainActivity's tasksList. The constructor looks up the views once, so the activity's layout must
 * already contain them. It makes the phone, fax, mobile, web and mail fields open dialer, browser
 * or mail choosers, lets two header labels fold and unfold their sections with slide animations,
 * and routes the buttons back into MainActivity. updateForm resolves a task id to a list index,
 * writes every field and records currentId, which the bind and edit buttons read later. When the
 * id is not found, clearForm blanks the fields and folds the customer section instead.
 */
package de.alravik.smart.ts3am;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

//
// *********************************
// Class to handle the sales_order view
// *********************************
//

public class SalesOrderView {

    public NetworkAsyncTask netTask = new NetworkAsyncTask();
    private MainActivity mainActivity;
    /**
     * Id of the task last shown by updateForm, or -1 until a lookup succeeds. Neither clearForm
     * nor a failed updateForm resets it, so the bind and edit buttons keep acting on the last task
     * found.
     */
    private int currentId = -1;

    public SalesOrderView(MainActivity _mainActivity) {
        mainActivity = _mainActivity;

        // Link TextViews for communication
        final TextView tv_phone = (TextView) mainActivity.findViewById(R.id.sov_edit_phone);
        // The flag is ORed into the existing paint flags, so other flags are kept while the
        // underline marks the field as tappable.
        tv_phone.setPaintFlags(tv_phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, and blank text does nothing, so a cleared form never opens
                // an empty chooser.
                String no = ((TextView) v).getText().toString().trim();
                if (!no.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL with a "tel:" URI opens a dialer with the number filled in but
                    // does not place the call. The chooser lets the user pick the app, titled by
                    // the string resource.
                    intent.setData(Uri.parse("tel:" + no));
                    mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.salesOrderView_tv_send_phone)));
                }
            }
        });
        final TextView tv_fax = (TextView) mainActivity.findViewById(R.id.sov_edit_fax);
        tv_fax.setPaintFlags(tv_fax.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_fax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handling as the phone field, so the fax number also opens a dialer.
                String no = ((TextView) v).getText().toString().trim();
                if (!no.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + no));
                    mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.salesOrderView_tv_send_phone)));
                }
            }
        });
        final TextView tv_mobil = (TextView) mainActivity.findViewById(R.id.sov_edit_mobil);
        tv_mobil.setPaintFlags(tv_mobil.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_mobil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same handling as the phone field, for the mobile number.
                String no = ((TextView) v).getText().toString().trim();
                if (!no.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + no));
                    mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.salesOrderView_tv_send_phone)));
                }
            }
        });
        final TextView tv_web = (TextView) mainActivity.findViewById(R.id.sov_edit_web);
        tv_web.setPaintFlags(tv_web.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ((TextView) v).getText().toString().trim();
                if (!url.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The trimmed text is parsed as it stands, with no scheme added, and handed to
                    // ACTION_VIEW through a chooser.
                    intent.setData(Uri.parse(url));
                    mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.salesOrderView_tv_send_web)));
                }
            }
        });

        final TextView tv_mail = (TextView) mainActivity.findViewById(R.id.sov_edit_mail);
        tv_mail.setPaintFlags(tv_web.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((TextView) v).getText().toString().trim();
                if (!email.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
                    // The subject comes from a string resource, and the "text/plain" type lets any
                    // app that accepts shared text appear in the chooser.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    intent.putExtra(Intent.EXTRA_SUBJECT, mainActivity.getString(R.string.salesOrderView_tv_task));
                    Intent mailer = Intent.createChooser(intent, mainActivity.getString(R.string.salesOrderView_tv_send_mail));
                    mainActivity.startActivity(mailer);
                }
            }
        });
        final TextView tv_SODCheck = (TextView) mainActivity.findViewById(R.id.sov_check_showdata);
        // The MyTag name holds the section state: "exp" means the data section is shown, so the
        // next tap folds it, and "col" means it is folded. The data section starts as "exp".
        tv_SODCheck.setTag(new MyTag("exp"));
        tv_SODCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow icon is swapped at once, before the slide runs.
                if (((MyTag) tv_SODCheck.getTag()).name.equals("exp")) {
                    tv_SODCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hiding happens only when the slide ends, because the layout must
                            // stay visible while it slides out. Setting GONE first would make the
                            // slide invisible.
                            mainActivity.findViewById(R.id.sov_layout_data).setVisibility(View.GONE);  // Nur wenn Animation gestartet!!
                            mainActivity.findViewById(R.id.sov_layout_data).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    if (anim != null) {
                        anim.reset();
                    }
                    // Clearing the layout first drops any slide still attached to it from an
                    // earlier tap before the new one starts.
                    mainActivity.findViewById(R.id.sov_layout_data).clearAnimation();
                    mainActivity.findViewById(R.id.sov_layout_data).startAnimation(anim);
                    ((MyTag) tv_SODCheck.getTag()).name = "col";
                } else {
                    tv_SODCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The layout is made visible as the slide begins, so the unfolding is
                            // drawn. The end handler only detaches the animation and leaves the
                            // layout visible.
                            mainActivity.findViewById(R.id.sov_layout_data).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.sov_layout_data).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    if (anim != null) {
                        anim.reset();
                    }
                    mainActivity.findViewById(R.id.sov_layout_data).clearAnimation();
                    // The tag flips as soon as the slide starts, not when it ends, so a quick
                    // second tap already takes the opposite branch.
                    mainActivity.findViewById(R.id.sov_layout_data).startAnimation(anim);
                    ((MyTag) tv_SODCheck.getTag()).name = "exp";
                }
            }
        });
        final TextView tv_CustCheck = (TextView) mainActivity.findViewById(R.id.sov_check_showcustomer);
        // The customer section starts as "col", so its first tap takes the unfolding branch.
        tv_CustCheck.setTag(new MyTag("col"));
        tv_CustCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle logic as the data section, applied to the customer layout.
                if (((MyTag) tv_CustCheck.getTag()).name.equals("exp")) {
                    tv_CustCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // As above, the customer layout is hidden only after the slide out has
                            // finished.
                            mainActivity.findViewById(R.id.sov_layout_kunde).setVisibility(View.GONE);  // Nur wenn Animation gestartet!!
                            mainActivity.findViewById(R.id.sov_layout_kunde).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    if (anim != null) {
                        anim.reset();
                    }
                    mainActivity.findViewById(R.id.sov_layout_kunde).clearAnimation();
                    mainActivity.findViewById(R.id.sov_layout_kunde).startAnimation(anim);
                    ((MyTag) tv_CustCheck.getTag()).name = "col";
                } else {
                    tv_CustCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
                    Animation anim = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The customer layout becomes visible when the slide starts, so it
                            // unfolds on screen.
                            mainActivity.findViewById(R.id.sov_layout_kunde).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainActivity.findViewById(R.id.sov_layout_kunde).clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    if (anim != null) {
                        anim.reset();
                    }
                    mainActivity.findViewById(R.id.sov_layout_kunde).clearAnimation();
                    mainActivity.findViewById(R.id.sov_layout_kunde).startAnimation(anim);
                    ((MyTag) tv_CustCheck.getTag()).name = "exp";
                }
            }
        });

        // Link the back button
        Button button_back = (Button) mainActivity.findViewById(R.id.sov_button_back);
        // Hands control back to MainActivity to show the sales orders list.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // return to the sales_orders view
                mainActivity.showSalesOrdersView();
            }
        });
        // Link the bind button
        Button button_bind = (Button) mainActivity.findViewById(R.id.sov_button_bind);
        button_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only bind a single task
                mainActivity.bindActivity(currentId);
            }
        });

        // Link the edit button
        Button button_edit = (Button) mainActivity.findViewById(R.id.sov_button_edit);
        button_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the edit form of the current sales order
                mainActivity.showSalesOrderForm(currentId);
            }
        });
    }


    /**
     * The listeners read the mainActivity field through the outer instance each time they run.
     * After this call, taps on the already wired views therefore start activities and call methods
     * on the new activity.
     */
    public void setMainActivity(MainActivity _mainActivity) {
        mainActivity = _mainActivity;
    }


    public void clearForm() {
        // Only the customer section is folded here. The data section keeps whatever state it had.
        final TextView tv_CustCheck = (TextView) mainActivity.findViewById(R.id.sov_check_showcustomer);
        if (((MyTag) tv_CustCheck.getTag()).name.equals("exp")) {
            // performClick runs the listener synchronously on this thread. The "exp" tag makes
            // that click take the collapse branch, which stores "col".
            tv_CustCheck.performClick();
        }


        // Find the text fields and clear them
        TextView text_empid = (TextView) mainActivity.findViewById(R.id.sov_text_empid);
        text_empid.setText("");
        TextView text_state = (TextView) mainActivity.findViewById(R.id.sov_edit_state);
        // Only the text is blanked, so the state field keeps the colour updateForm last gave it.
        text_state.setText("");
        TextView text_localflag = (TextView) mainActivity.findViewById(R.id.sov_text_localflag);
        text_localflag.setText("");
        TextView text_customerid = (TextView) mainActivity.findViewById(R.id.sov_text_customerid);
        text_customerid.setText("");
        TextView text_taskid = (TextView) mainActivity.findViewById(R.id.sov_text_taskid);
        text_taskid.setText("");
        TextView text_listid = (TextView) mainActivity.findViewById(R.id.sov_text_listid);
        text_listid.setText("");
        TextView edit_personname = (TextView) mainActivity.findViewById(R.id.sov_edit_personname);
        edit_personname.setText("");
        TextView edit_firma = (TextView) mainActivity.findViewById(R.id.sov_edit_firma);
        edit_firma.setText("");
        TextView edit_strasse = (TextView) mainActivity.findViewById(R.id.sov_edit_strasse);
        edit_strasse.setText("");
        TextView edit_ort = (TextView) mainActivity.findViewById(R.id.sov_edit_place);
        edit_ort.setText("");
        TextView edit_phone = (TextView) mainActivity.findViewById(R.id.sov_edit_phone);
        edit_phone.setText("");
        TextView edit_fax = (TextView) mainActivity.findViewById(R.id.sov_edit_fax);
        edit_fax.setText("");
        TextView edit_mobil = (TextView) mainActivity.findViewById(R.id.sov_edit_mobil);
        edit_mobil.setText("");
        TextView edit_mail = (TextView) mainActivity.findViewById(R.id.sov_edit_mail);
        edit_mail.setText("");
        TextView edit_web = (TextView) mainActivity.findViewById(R.id.sov_edit_web);
        edit_web.setText("");
        TextView edit_cremark = (TextView) mainActivity.findViewById(R.id.sov_edit_cremark);
        edit_cremark.setText("");
        TextView edit_auftragsnr = (TextView) mainActivity.findViewById(R.id.sov_edit_auftragsnr);
        edit_auftragsnr.setText("");
        TextView edit_bezeichnung = (TextView) mainActivity.findViewById(R.id.sov_edit_bezeichnung);
        edit_bezeichnung.setText("");
        TextView edit_datum = (TextView) mainActivity.findViewById(R.id.sov_edit_datum);
        edit_datum.setText("");
        TextView edit_bemerkung = (TextView) mainActivity.findViewById(R.id.sov_edit_bemerkung);
        edit_bemerkung.setText("");
        TextView edit_arbeit = (TextView) mainActivity.findViewById(R.id.sov_edit_arbeit);
        edit_arbeit.setText("");
        TextView edit_material = (TextView) mainActivity.findViewById(R.id.sov_edit_material);
        edit_material.setText("");
        TextView edit_stunden = (TextView) mainActivity.findViewById(R.id.sov_edit_stunden);
        edit_stunden.setText("");
        TextView edit_minuten = (TextView) mainActivity.findViewById(R.id.sov_edit_minuten);
        edit_minuten.setText("");
    }

    public void updateForm(int tid) {
        // getTaskIndexById gives a position in tasksList. Any value below 0 is treated as "not
        // found" by the check below.
        int i = mainActivity.getTaskIndexById(tid);

        if (i > -1) {
            // currentId is updated only after a successful lookup, so the buttons never receive an
            // id that has no list entry at the time it is set.
            currentId = tid;
            // Find the text fields and fill them with text
            TextView text_empid = (TextView) mainActivity.findViewById(R.id.sov_text_empid);
            text_empid.setText(mainActivity.tasksList.get(i).EmpID);
            TextView text_state = (TextView) mainActivity.findViewById(R.id.sov_edit_state);
            // State codes "0", "1" and "2" map to open (red), in work (green) and closed (black).
            // Any other code leaves the state text and colour from the previous task.
            if (mainActivity.tasksList.get(i).State.equals("0")) {
                text_state.setText(R.string.salesOrderView_tv_state_open);
                text_state.setTextColor(Color.parseColor("#FF0000"));
            } else if (mainActivity.tasksList.get(i).State.equals("1")) {
                text_state.setText(R.string.salesOrderView_tv_state_work);
                text_state.setTextColor(Color.parseColor("#00FF00"));
            } else if (mainActivity.tasksList.get(i).State.equals("2")) {
                text_state.setText(R.string.salesOrderView_tv_state_close);
                text_state.setTextColor(Color.parseColor("#000000"));
            }
            TextView text_localflag = (TextView) mainActivity.findViewById(R.id.sov_text_localflag);
            text_localflag.setText(mainActivity.tasksList.get(i).FlagLocal);
            TextView text_customerid = (TextView) mainActivity.findViewById(R.id.sov_text_customerid);
            text_customerid.setText(mainActivity.tasksList.get(i).CustID);
            TextView text_taskid = (TextView) mainActivity.findViewById(R.id.sov_text_taskid);
            text_taskid.setText(mainActivity.tasksList.get(i).TID);
            TextView text_listid = (TextView) mainActivity.findViewById(R.id.sov_text_listid);
            // The list id field shows the list index i itself, not an id from the task.
            text_listid.setText(String.valueOf(i));
            TextView edit_personname = (TextView) mainActivity.findViewById(R.id.sov_edit_personname);
            // The name is built as SureName, a comma, then FirstName, with no space between them.
            edit_personname.setText(mainActivity.tasksList.get(i).SureName + "," + mainActivity.tasksList.get(i).FirstName);
            TextView edit_firma = (TextView) mainActivity.findViewById(R.id.sov_edit_firma);
            edit_firma.setText(mainActivity.tasksList.get(i).Firm);
            TextView edit_strasse = (TextView) mainActivity.findViewById(R.id.sov_edit_strasse);
            edit_strasse.setText(mainActivity.tasksList.get(i).Street);
            TextView edit_ort = (TextView) mainActivity.findViewById(R.id.sov_edit_place);
            // Place is ZIP and City joined by one space.
            edit_ort.setText(mainActivity.tasksList.get(i).ZIP + " " + mainActivity.tasksList.get(i).City);
            TextView edit_phone = (TextView) mainActivity.findViewById(R.id.sov_edit_phone);
            edit_phone.setText(mainActivity.tasksList.get(i).Phone);
            TextView edit_fax = (TextView) mainActivity.findViewById(R.id.sov_edit_fax);
            edit_fax.setText(mainActivity.tasksList.get(i).Fax);
            TextView edit_mobil = (TextView) mainActivity.findViewById(R.id.sov_edit_mobil);
            edit_mobil.setText(mainActivity.tasksList.get(i).Mobil);
            TextView edit_mail = (TextView) mainActivity.findViewById(R.id.sov_edit_mail);
            edit_mail.setText(mainActivity.tasksList.get(i).Email);
            TextView edit_web = (TextView) mainActivity.findViewById(R.id.sov_edit_web);
            edit_web.setText(mainActivity.tasksList.get(i).Web);
            TextView edit_cremark = (TextView) mainActivity.findViewById(R.id.sov_edit_cremark);
            edit_cremark.setText(mainActivity.tasksList.get(i).Remark);
            TextView edit_auftragsnr = (TextView) mainActivity.findViewById(R.id.sov_edit_auftragsnr);
            edit_auftragsnr.setText(mainActivity.tasksList.get(i).TaskNumber);
            TextView edit_bezeichnung = (TextView) mainActivity.findViewById(R.id.sov_edit_bezeichnung);
            edit_bezeichnung.setText(mainActivity.tasksList.get(i).Titel);
            TextView edit_datum = (TextView) mainActivity.findViewById(R.id.sov_edit_datum);
            edit_datum.setText(mainActivity.tasksList.get(i).Date);
            TextView edit_bemerkung = (TextView) mainActivity.findViewById(R.id.sov_edit_bemerkung);
            edit_bemerkung.setText(mainActivity.tasksList.get(i).TaskRemark);
            TextView edit_arbeit = (TextView) mainActivity.findViewById(R.id.sov_edit_arbeit);
            edit_arbeit.setText(mainActivity.tasksList.get(i).WorkRemark);
            TextView edit_material = (TextView) mainActivity.findViewById(R.id.sov_edit_material);
            edit_material.setText(mainActivity.tasksList.get(i).MaterialRemark);
            TextView edit_stunden = (TextView) mainActivity.findViewById(R.id.sov_edit_stunden);
            // Work time is stored in minutes; split into hours and minutes
            double wTime = Double.parseDouble(mainActivity.tasksList.get(i).WorkTime);
            // Example: WorkTime "135" gives floor(135/60) = 2 hours and 135 - 120 = 15 minutes.
            // "90.5" gives 1 hour and 30.5, which the int cast below turns into 30. "-30" gives
            // floor(-0.5) = -1 and -30 + 60 = 30.
            double wTimeH = Math.floor(wTime / 60);
            double wTimeM = wTime - wTimeH * 60;
            // The cast to int drops any fraction before the value is shown.
            edit_stunden.setText(String.valueOf((int) wTimeH));
            TextView edit_minuten = (TextView) mainActivity.findViewById(R.id.sov_edit_minuten);
            edit_minuten.setText(String.valueOf((int) wTimeM));
        } else {
            // With no matching task, the fields are blanked and the customer section folded, but
            // currentId keeps its previous value.
            clearForm();
        }
    }
}
