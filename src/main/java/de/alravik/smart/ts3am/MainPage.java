/*
 * Wires the four start-page buttons: login, add, sync and view. A long press on any of them shows
 * a short hint toast. Login always opens the login form. Add and sync need a logged-in user and
 * otherwise show one shared "not logged in" dialog. View does nothing when no user is logged in.
 */
package de.alravik.smart.ts3am;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Startpage of application
 */

public class MainPage
{
    public MainActivity mainActivity;
    /**
     * Built at the end of the add-button setup, after the listeners that use it are attached; it
     * is ready in time because those listeners run only on a click.
     */
    public AlertDialog loginAlert = null;
    public NetworkAsyncTask netTask = new NetworkAsyncTask();


    /**
     * Constructor
     * @param activity
     */
    public MainPage(final MainActivity activity)
    {
        mainActivity = activity;

        Button loginButton = (Button)mainActivity.findViewById(R.id.main_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.showLoginForm();
            }
        });
        loginButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_login_info, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the normal click action does not also
                // run.
                return true;
            }
        });

        Button addButton = (Button)mainActivity.findViewById(R.id.main_btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is checked on each click, not once at setup, so logging in later
                // takes effect at once.
                if (!mainActivity.user.loggedIn) loginAlert.show();
                else mainActivity.showSalesOrderForm(-1);
            }
        });
        addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_add_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.dlg_nologin_title);
        builder.setMessage(R.string.dlg_nologin_msg);
        builder.setIcon(R.drawable.ic_info_outline_white_24dp);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The single OK button only closes the dialog; the dialog object is kept
                        // and reused for later clicks.
                        dialog.dismiss();
                    }
                });
        loginAlert = builder.create();

        Button syncButton = (Button)mainActivity.findViewById(R.id.main_btn_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mainActivity.user.loggedIn) loginAlert.show();
                else mainActivity.syncSalesOrders();
            }
        });
        syncButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_sync_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        Button viewButton = (Button)mainActivity.findViewById(R.id.main_btn_view);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike add and sync, this shows no dialog when the user is not logged in.
                if (mainActivity.user.loggedIn) mainActivity.showSalesOrdersView();
            }
        });
        viewButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mainActivity, R.string.main_tasks_info, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

}
