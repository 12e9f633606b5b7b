/*
 * Runs the single screen of a task and order app that stores each task as an XML file in the
 * user's folder. Five scroll containers act as forms; only one is visible at a time, and the show
 * methods switch between them by hiding the rest. At start it builds every dialog once, loads the
 * stored XML files into tasksList, and shows either the main page or the task list.
 * Synchronisation is a four-step chain in syncOrders, paused by each network task and resumed by
 * the callback methods below. While the activity is in the foreground it applies its own screen
 * brightness and timeout to the system settings, and it restores the system values on pause.
 */
package de.alravik.smart.ts3am;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends FragmentActivity {

    /**
     * Holds both the app's and the system's brightness and timeout values. setScreenBrightness and
     * setScreenTimeout write each applied value back into it, so after onPause its screen fields
     * hold the restored system values until onResume reads the stored settings again.
     */
    public AppSettings appSettings;
    /**
     * Every network call below assigns a fresh NetworkAsyncTask before calling execute, because an
     * AsyncTask instance can be executed only once.
     */
    public NetworkAsyncTask netTask = new NetworkAsyncTask();		// Asynchroner Task
    /**
     * Tasks shown in the list view. Positions here must match the view's rows, because
     * removeSalesOrder removes the same index from both. Every TID must parse as an int, or the
     * lookups by id throw.
     */
    public List<Tasks> tasksList = new ArrayList<Tasks>();
    public int empId = 0;

    /**
     * Each dialog is created once in onCreate and reused, so the show methods rely on these fields
     * being set.
     */
    private AlertDialog alertDlgDelete = null;
    private AlertDialog timeoutDlg = null;
    private AlertDialog brightnessDlg = null;
    private AlertDialog helpDlg = null;
    private AlertDialog progressDlg = null;
    private AlertDialog connectionDlg = null;
    private AlertDialog loginDlg = null;
    public Dialog aboutDlg;

    /**
     * Holds an index into tasksList, not a TID, between askRemoveSalesOrder and the click on the
     * deletion dialog; -1 means no deletion is pending.
     */
    public int removeSalesId =-1;

    /**
     * Gates syncOrders. While it is false, calls do nothing, so a callback that arrives after the
     * chain has ended is ignored.
     */
    public boolean syncActive =false;

    /**
     * Number of sync steps: deletions, new tasks, modified tasks, then fetching from the server.
     * It also serves as the maximum of the progress bar.
     */
    public static final int syncMax = 4;
    /**
     * Index of the next sync step to run, from 0 to 3; it is reset to 0 when the chain ends.
     */
    public int syncStep =0;


    /**
     * Form helpers. onCreate builds them with this activity before any form is shown.
     */
    LoginForm loginForm=null;
    MainPage mainPage=null;
    SalesOrdersView salesOrdersView=null;
    SalesOrderForm salesOrderForm=null;
    SalesOrderView salesOrderView=null;

    /**
     * Supplies the credentials for every network call and the folder paths for all file access.
     */
    User user=new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the form helpers are built and before any
        // findViewById call, including those in showMainPage.
        setContentView(R.layout.activity_main);

        // Created before onResume runs, because onResume reads the stored settings into this
        // object.
        appSettings=new AppSettings();

        setupActionBar();

        // Forms initialisieren
        salesOrdersView=new SalesOrdersView(this);
        salesOrderForm =new SalesOrderForm(this);
        salesOrderView=new SalesOrderView(this);
        loginForm=new LoginForm(this);
        mainPage = new MainPage(this);

        // Builds the dialogs while the forms exist but before anything is shown, so later show
        // calls never find a null dialog.
        createDeletionDlg();
        createTimeOutDlg();
        createBrightnessDlg();
        createHelpDlg();
        createProgressDlg();
        createConnectionDlg();
        createAboutDlg();
        createLoginDlg();

        // The main page comes first. searchThroughAppFolder replaces it with the task list only
        // when the user folder exists.
        showMainPage();

        // Suche nach lokalen Aufträgen !
        searchThroughAppFolder();
    }

    private void setupActionBar() {
        // Get the ActionBar here to configure the way it behaves.
        try {
            // getActionBar returns null when the theme has no action bar. The resulting
            // NullPointerException is caught and logged, and setup carries on.
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Make sure the action bar is always visible.
            actionBar.show();
        } catch (NullPointerException e) {
            Log.i("Main::onCreate", "Error");
            e.printStackTrace();
        }

        // Runs even when the action bar setup failed, because it only touches ViewConfiguration.
        forceOverflow();
    }

    private void forceOverflow() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Uses reflection to clear the private flag that marks a hardware menu key, so the
            // action bar shows its overflow button on such devices as well. Any failure, such as
            // the field not existing, is swallowed and the default behaviour stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // presumably, not relevant
        }
    }

    /**
     * Plain notice with a single OK button. showConnectionDlg displays it.
     */
    private void createConnectionDlg() {
        AlertDialog.Builder conDlgBuilder = new AlertDialog.Builder(this);
        conDlgBuilder.setTitle(R.string.dlg_connection_title);
        conDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
        conDlgBuilder.setMessage(R.string.dlg_connection_msg);
        conDlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        connectionDlg = conDlgBuilder.create();
    }

    /**
     * The about dialog is built from a layout whose contact fields can be tapped. Each tap closes
     * the dialog and then opens a chooser for the matching action.
     */
    private void createAboutDlg() {
        AlertDialog.Builder aboutDlgBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.about_layout, null);

        // Dismisses through the aboutDlg field. That field is assigned at the end of this method,
        // before any click can occur.
        DialogInterface.OnClickListener onListen = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                aboutDlg.dismiss();
            }
        };

        aboutDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
        aboutDlgBuilder.setTitle(getResources().getString(R.string.app_action_about));
        aboutDlgBuilder.setPositiveButton(R.string.app_battery_brightness_ok, onListen);

        TextView viewMail = (TextView) layout.findViewById(R.id.about_mail_edit);
        viewMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aboutDlg.dismiss();
                // Erzeuge Anfrage mit Zusatzinformation und Aktionsangabe:
                Intent openMail = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND with a text type. The address goes in EXTRA_EMAIL as a String array,
                // which is the form that extra expects. The subject is fixed.
                openMail.setType("text/plain");
                //Mail-Adressen:
                openMail.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.about_app_mail_edit) });
                //Betreff:
                openMail.putExtra(Intent.EXTRA_SUBJECT, "Timeview");
                // Auswahldialog anlegen:
                Intent chooserIntent = Intent.createChooser(openMail, getResources().getString(R.string.about_app_open_mail));
                startActivity(chooserIntent);
            }
        });

        TextView viewUrl = (TextView) layout.findViewById(R.id.about_web_edit);
        viewUrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aboutDlg.dismiss();
                // Erzeuge Anfrage mit Zusatzinformation und Aktionsangabe:
                Intent openUrl = new Intent(Intent.ACTION_VIEW);
                // The web address comes from a string resource and is opened with ACTION_VIEW.
                openUrl.setData(Uri.parse(getResources().getString(R.string.about_app_web_edit)));
                // Auswahldialog anlegen:
                Intent chooserIntent = Intent.createChooser(openUrl, getResources().getString(R.string.about_app_open_url));
                startActivity(chooserIntent);
            }
        });

        TextView viewPhone = (TextView) layout.findViewById(R.id.about_phone_edit);
        viewPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aboutDlg.dismiss();
                // Erzeuge Anfrage mit Zusatzinformation und Aktionsangabe:
                Intent openPhone = new Intent(Intent.ACTION_DIAL);
                // Prefixes "tel:" to form a dial URI. ACTION_DIAL opens the dialer with the number
                // filled in but does not place the call.
                openPhone.setData(Uri.parse("tel:" + getResources().getString(R.string.about_app_phone_dial)));
                // Auswahldialog anlegen:
                Intent chooserIntent = Intent.createChooser(openPhone, getResources().getString(R.string.about_app_open_phone));
                startActivity(chooserIntent);
            }
        });

        TextView viewStreet = (TextView) layout.findViewById(R.id.about_street_edit);
        viewStreet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aboutDlg.dismiss();
                // Erzeuge Anfrage mit Zusatzinformation und Aktionsangabe:
                Intent openUrl = new Intent(Intent.ACTION_VIEW);
                // Opens a fixed maps URL with ACTION_VIEW, through the same chooser as the web
                // link.
                openUrl.setData(Uri.parse("https://www.google.de/maps/place/Example+Office/@0.0,0.0,15z"));
                // Auswahldialog anlegen:
                Intent chooserIntent = Intent.createChooser(openUrl, getResources().getString(R.string.about_app_open_url));
                startActivity(chooserIntent);
            }
        });

        aboutDlgBuilder.setView(layout);
        aboutDlg = aboutDlgBuilder.create();
    }

    /**
     * Error notice shown by showLoginWarning. It has only an OK button.
     */
    private void createLoginDlg() {
        AlertDialog.Builder loginDlgBuilder = new AlertDialog.Builder(this);
        loginDlgBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
        loginDlgBuilder.setTitle(getResources().getString(R.string.app_action_error));
        loginDlgBuilder.setMessage(R.string.dlg_login_msg);
        loginDlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        loginDlg = loginDlgBuilder.create();
    }

    /**
     * Shows the help layout with one button that just closes it.
     */
    private void createHelpDlg() {
        AlertDialog.Builder helpDlgBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.help_layout, null);

        helpDlgBuilder.setTitle(R.string.dlg_help_title);
        helpDlgBuilder.setIcon(R.drawable.ic_help_outline_white_24dp);
        helpDlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        helpDlgBuilder.setView(layout);
        helpDlg = helpDlgBuilder.create();
    }

    /**
     * The progress dialog cannot be cancelled and has no buttons, so only syncOrders closes it,
     * after the last step. syncSalesOrders sets its maximum and start text.
     */
    private void createProgressDlg() {
        AlertDialog.Builder progressDlgBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.progress_layout, null);

        progressDlgBuilder.setTitle(R.string.dlg_progress_title);
        progressDlgBuilder.setIcon(R.drawable.ic_cached_white_24dp);
        progressDlgBuilder.setCancelable(false);
        progressDlgBuilder.setNegativeButton(null, null);
        progressDlgBuilder.setPositiveButton(null, null);
        progressDlgBuilder.setView(layout);
        progressDlg = progressDlgBuilder.create();
    }

    /**
     * Confirms deletion of the task whose index askRemoveSalesOrder stored in removeSalesId.
     */
    private void createDeletionDlg() {
        AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        alertBuild.setTitle(R.string.dlg_deletion_title);
        alertBuild.setIcon(R.drawable.ic_help_outline_white_24dp);
        alertBuild.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads removeSalesId at click time, so askRemoveSalesOrder must have set it
                // first. removeSalesOrder resets it to -1.
                removeSalesOrder(removeSalesId);
            }
        });
        alertBuild.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining clears the pending index, so a later confirmation cannot delete a
                // stale entry.
                removeSalesId = -1;
            }
        });

        alertDlgDelete = alertBuild.create();
    }

    private void createTimeOutDlg() {
        AlertDialog.Builder timeoutDlgBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.battery_timeout, null);

        DialogInterface.OnClickListener onListen = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                timeoutDlg.dismiss();
            }
        };

        timeoutDlgBuilder.setTitle(R.string.dlg_timeout_title);
        timeoutDlgBuilder.setIcon(R.drawable.ic_timelapse_white_24dp);

        // Each selection takes effect at once through setScreenTimeout. The OK button only closes
        // the dialog.
        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.buttonGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch(checkedId) {
                    case R.id.button15s:
                        // Values are milliseconds. For example, 300*1000 is 300000 ms (five
                        // minutes) and 6000*1000 is 6,000,000 ms (100 minutes). showTimeout
                        // matches these same products, so the two lists must change together.
                        setScreenTimeout(15*1000);  //15Sec
                        break;
                    case R.id.button30s:
                        setScreenTimeout(30*1000);  //30Sec
                        break;
                    case R.id.button60s:
                        setScreenTimeout(60*1000);  //60Sec
                        break;
                    case R.id.button120s:
                        setScreenTimeout(120*1000);  //120Sec
                        break;
                    case R.id.button300s:
                        setScreenTimeout(300*1000);  //300Sec
                        break;
                    case R.id.button6000s:
                        setScreenTimeout(6000*1000);  //6000Sec
                        break;
                }
            }
        });
        timeoutDlgBuilder.setPositiveButton(R.string.app_battery_brightness_ok, onListen);
        timeoutDlgBuilder.setView(layout);
        timeoutDlg = timeoutDlgBuilder.create();
    }

    /**
     * The slider applies brightness live. The OK button only closes the dialog.
     */
    private void createBrightnessDlg() {
        AlertDialog.Builder brightnessDlgBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.battery_brightness, null);

        DialogInterface.OnClickListener onListen = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                brightnessDlg.dismiss();
            }
        };

        brightnessDlgBuilder.setTitle(R.string.dlg_brightness_title);
        brightnessDlgBuilder.setIcon(R.drawable.ic_brightness_medium_white_24dp);
        brightnessDlgBuilder.setPositiveButton(R.string.app_battery_brightness_ok, onListen);
        brightnessDlgBuilder.setView(layout);
        brightnessDlg = brightnessDlgBuilder.create();

        // The slider's range comes from the layout. setScreenBrightness clamps whatever it sends
        // to 0..255.
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.battery_brightness_slider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every change applies the value in manual mode (mode 0). This includes a
                // programmatic setProgress from showBrightness, so moving the slider always turns
                // automatic brightness off.
                setScreenBrightness(0, i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //This will be triggered when the touch gets released
            }
        });
    }

    /**
     * Writes the brightness mode and then the level into the system settings, and records both in
     * appSettings.
     */
    private void setScreenBrightness(int mode, int brightness) {
        // A negative brightness skips everything: no system write and no change to appSettings.
        if(brightness > -1) {
            switch (mode) {
                case 0:
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    break;
                case 1:
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    break;
                // An unknown mode is applied as automatic and stored as 1, so the next saved
                // settings hold a valid mode.
                default:
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    mode = 1;
                    break;
            }
            // Clamps to the 0..255 range; for example, 300 becomes 255.
            if (brightness < 0)
                brightness = 0;
            if (brightness > 255)
                brightness = 255;

            // Records whatever was applied. In onPause these are the system values, which is why
            // onPause saves the settings before restoring.
            appSettings.screenBrightnessMode = mode;
            appSettings.screenBrightness = brightness;

            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    /**
     * Writes the screen-off timeout in milliseconds to the system settings and records it in
     * appSettings. Negative values are ignored.
     */
    private void setScreenTimeout(int screenOffTimeout) {
        if(screenOffTimeout > -1) {

            appSettings.screenOffTimeout = screenOffTimeout;

            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
        }
    }

    /**
     * Posts the result toast to the UI thread, so this callback can be invoked from a worker
     * thread.
     */
    public void auftragInserted(boolean inserted) {
        final boolean _inserted=inserted;
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(_inserted) {
                    Toast.makeText(MainActivity.this, "Success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes each listed file, meaning the local copies just sent to the server, then moves the
     * sync chain on to its next step.
     */
    public void auftraegeInserted(final ArrayList<String> newList) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(newList!=null && newList.size()>0) {
                    int newSize=newList.size();
                    for(int i=0;i<newSize;i++) {
                        FileOps.removeFile(newList.get(i));
                    }
                }
                // Continues the sync even when the list is null or empty, so the chain never
                // stalls after this step.
                syncOrders();
            }
        });
    }

    /**
     * Records the outcome of a login attempt in user and saves it, then shows a result dialog on
     * the UI thread. On success the company string and user name come from the form, while IDs,
     * names, state, rights and the login date come from the arguments.
     */
    public void loggedIn(boolean logged, int _empId, String _firstName, String _sureName, int _cmpId, String _cmpName, int _state, int _rights, int _webTsId, String _loginDate, int logState, String newPwd) {
        final boolean logged_=logged;
        final String newPwd_=newPwd;
        final int logState_ = logState;

        // Setze User-Daten
        if(logged_) {
            // These reads happen before the UI thread post, and only when the login succeeded.
            EditText editUser = (EditText) findViewById(R.id.edit_username);
            EditText editPassword = (EditText) findViewById(R.id.edit_password);
            EditText editFirm = (EditText) findViewById(R.id.edit_firm);
            CheckBox checkPwd = (CheckBox) findViewById(R.id.check_save_pwd);

            user.companyId = _cmpId;
            user.companyString = editFirm.getText().toString();
            user.companyName = _cmpName;
            user.employeeId = _empId;
            user.userName = editUser.getText().toString();
            user.firstName = _firstName;
            user.sureName = _sureName;
            user.state = _state;
            user.rights = _rights;
            user.webTsId = _webTsId;
            user.loginDate = _loginDate;
            // Stamps local time as day.month.year hours:minutes:seconds, in the same pattern
            // bindActivity uses.
            Date eDs = new Date();
            String _appDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(eDs);
            user.appDate = _appDate;
            Log.i("loginDate", _loginDate);
            Log.i("appDate", _appDate);
            user.savePassword = checkPwd.isChecked();

            // The typed password is copied into user every time a login succeeds, whatever the
            // checkbox says.
            user.password = editPassword.getText().toString();

        }
        // Saved on failure too. The flag turns false while the other fields keep the last
        // successful login.
        user.loggedIn=logged;
        user.save(this);

        this.runOnUiThread(new Runnable() {
            public void run() {
                // Accepting the offered password puts it in the password field and in user, marks
                // the user as logged in and saves.
                DialogInterface.OnClickListener applyListen = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        EditText editPassword = (EditText) findViewById(R.id.edit_password);
                        editPassword.setText(newPwd_);

                        // Setze Password
                        user.password = newPwd_;
                        user.loggedIn=true;
                        user.save(MainActivity.this);
                    }
                };
                AlertDialog aDlg;
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(MainActivity.this);
                // On success the main page is shown under a greeting that includes the user's
                // first name and surname.
                if(logged_) {
                    showMainPage();
                    aBuilder.setTitle(R.string.dlg_login_success_title);
                    aBuilder.setIcon(R.drawable.ic_vpn_key_white_24dp);
                    aBuilder.setMessage(getString(R.string.dlg_login_success_msg, user.firstName, user.sureName));
                } else {
                    aBuilder.setTitle(R.string.dlg_login_error_title);
                    aBuilder.setIcon(R.drawable.ic_info_outline_white_24dp);
                    // user holds the last successful login, so the refused names come from the form.
                    String eUser = ((EditText) findViewById(R.id.edit_username)).getText().toString();
                    String eFirm = ((EditText) findViewById(R.id.edit_firm)).getText().toString();
                    // logState picks the message. States 1 and 2 show newPwd and add a button to
                    // accept it; 3 to 5 name the user and the firm; 6 names only the firm. Any
                    // other value leaves only a title.
                    if(logState_==1) {
                        aBuilder.setMessage(getString(R.string.dlg_login_error_msg_expire, newPwd_));
                        aBuilder.setNegativeButton(R.string.dlg_login_pwd_take, applyListen);
                    } else if(logState_==2) {
                        aBuilder.setMessage(getString(R.string.dlg_login_error_msg_reset, newPwd_));
                        aBuilder.setNegativeButton(R.string.dlg_login_pwd_take, applyListen);
                    } else if(logState_==3) {
                        aBuilder.setMessage(getString(R.string.dlg_login_error_msg, eUser, eFirm));
                    } else if(logState_==4) {
                        aBuilder.setMessage(getString(R.string.dlg_login_error_msg_logout, eUser, eFirm));
                    } else if(logState_==5) {
                        aBuilder.setMessage(getString(R.string.dlg_login_error_msg_locked, eUser, eFirm));
                    } else if(logState_==6) {
                        aBuilder.setMessage(getString(R.string.dlg_login_error_msg_company, eFirm));
                    }
                }
                // Every result dialog gets an OK button that just closes it.
                aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                aDlg = aBuilder.create();
                aDlg.show();
            }
        });
    }

    /**
     * Posts a success or error toast to the UI thread.
     */
    public void auftragIn(boolean logged) {
        final boolean _logged=logged;
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(_logged) {
                    Toast.makeText(MainActivity.this, "Success 2", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Error 2", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads every .xml task file from the user folder and from its new/ and edit/ subfolders into
     * tasksList. It appends without clearing the list, then refreshes the list view and shows it.
     */
    public void searchThroughAppFolder() {
        String extPath =user.getUserFolder();
        File nP=new File(extPath);
        // When the user folder does not exist, nothing is loaded and the visible form stays as it
        // is.
        if(nP.exists()) {
            // listFiles gives no guaranteed order, so the loaded order can vary between runs.
            File[] files=nP.listFiles();
            for(File file:files) {
                if(!file.isDirectory()) {
                    String _path=file.getName();
                    // The suffix check is case-sensitive, so a name ending in ".XML" is skipped.
                    if(_path.endsWith(".xml")) {
                        Tasks nT=new Tasks();
                        nT.loadXML(file);
                        tasksList.add(nT);
                    }
                }
            }
            // The subfolder path is built by plain concatenation, so the user folder path must end
            // with a separator: "/x/u/" gives "/x/u/new/".
            File nPn=new File(extPath +"new/");
            if(nPn.exists()) {
                File[] filesn=nPn.listFiles();
                for(File filen:filesn) {
                    if(!filen.isDirectory()) {
                        String _path=filen.getName();
                        if(_path.endsWith(".xml")) {
                            Tasks nT=new Tasks();
                            nT.loadXML(filen);
                            tasksList.add(nT);
                        }
                    }
                }
            }
            File nPe=new File(extPath +"edit/");
            if(nPe.exists()) {
                File[] filese=nPe.listFiles();
                for(File filee:filese) {
                    if(!filee.isDirectory()) {
                        String _path=filee.getName();
                        if(_path.endsWith(".xml")) {
                            Tasks nT=new Tasks();
                            nT.loadXML(filee);
                            tasksList.add(nT);
                        }
                    }
                }
            }
            // The view is refreshed before it is shown, so the list reflects every file just
            // loaded.
            salesOrdersView.updateView();
            showSalesOrdersView();
        }
    }

    /**
     * Takes a TID and turns it into a list index. If no task matches, nothing is shown and
     * removeSalesId keeps its value.
     */
    public void askRemoveSalesOrder(int id) {
        int index=getTaskIndexById(id);
        if(index>-1) {
            removeSalesId=index;
            // The confirmation message names the task's title and date.
            alertDlgDelete.setMessage(getString(R.string.dlg_deletion_msg, tasksList.get(index).Titel, tasksList.get(index).Date));
            alertDlgDelete.show();
        }

    }

    /**
     * The argument is an index into tasksList, as stored by askRemoveSalesOrder, not a TID. Values
     * below 0 do nothing.
     */
    public void removeSalesOrder(int id) {
        if(id>-1) {
            // A TID above 0 marks a task the server knows about. It is copied to the deletion
            // folder so that sync step 0 reports it. Tasks with a TID of 0 or less are only
            // deleted locally.
            if(Integer.parseInt(tasksList.get(id).TID)>0) {
                // Bereits auf dem Server vorhanden: Kopie in das Lösch-Verzeichnis
                FileOps.copyFile(tasksList.get(id).xmlFilePath, user.getUserFolderDel());
            }
            // The file, the list entry and the view row are removed at the same index, which keeps
            // tasksList and the rows aligned.
            FileOps.deleteFile(tasksList.get(id).xmlFilePath);
            tasksList.remove(id);
            removeSalesId=-1;
            salesOrdersView.removeRow(id);
        }
    }

    /**
     * Linear search that returns the first index whose TID parses to tId, or -1 when tId is
     * negative or no task matches. A TID that is not numeric makes parseInt throw.
     */
    public int getTaskIndexById(int tId) {
        if(tId>-1) {
            int size=tasksList.size();
            for(int i=0;i<size;i++) {
                int iId=Integer.parseInt(tasksList.get(i).TID);
                if(tId==iId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when no task has this TID.
     */
    public Tasks getTaskById(int tId) {
        Tasks nTask=null;
        int index=getTaskIndexById(tId);
        if(index>-1) {
            nTask=tasksList.get(index);
        }
        return nTask;
    }

    /**
     * Deletes the listed files from the deletion folder once they have been reported, then
     * continues the sync chain.
     */
    public void setDelCount(final ArrayList<String> delList) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("setDelCount", "setDelCount");
                if(delList!=null && delList.size()>0) {
                    int delSize=delList.size();
                    for(int i=0;i<delSize;i++) {
                        Log.i("remove", delList.get(i));
                        FileOps.removeFile(delList.get(i));
                    }
                }
                syncOrders();
            }
        });
    }

    /**
     * Runs the step at syncStep and then advances. If the step started a network task, the chain
     * waits until a callback such as auftraegeInserted, setDelCount or setAuftragCount calls back
     * in. If there was nothing to send, it recurses at once. Trace: deletion folder empty and two
     * new files. Step 0 finds 0 files and recurses. Step 1 sends 2 files and stops at syncStep 2.
     * The callback resumes at step 2, which finds 0 and recurses. Step 3 fetches and reaches
     * syncStep 4, which ends the chain.
     */
    public void syncOrders() {
        if(syncActive) {
            int size=0;
            switch(syncStep) {
                case (0):
                    // Step 0 sends the TIDs of tasks queued in the deletion folder.
                    ArrayList<String> sList = FileOps.searchForFiles(user.getUserFolderDel(), ".xml");
                    size=sList.size();
                    if(size>0) {
                        netTask = new NetworkAsyncTask();
                        netTask.setMainActivity(this);
                        netTask.delAuftraege(user.companyString, user.userName, user.password, sList);
                        netTask.execute();
                    }
                    break;
                case (1):
                    // Step 1 uploads the files in the new-task folder.
                    ArrayList<String> snList = FileOps.searchForFiles(user.getUserFolderNew(), ".xml");
                    size=snList.size();
                    if (size > 0) {
                        netTask = new NetworkAsyncTask();
                        netTask.setMainActivity(this);
                        netTask.setAuftraege(user.companyString, user.userName, user.password, snList);
                        netTask.execute();
                    }
                    break;
                case (2):
                    // Step 2 uploads modified tasks through the same call as step 1, reading from
                    // the modified-task folder.
                    ArrayList<String> smList = FileOps.searchForFiles(user.getUserFolderMod(), ".xml");
                    size=smList.size();
                    if (size > 0) {
                        netTask = new NetworkAsyncTask();
                        netTask.setMainActivity(this);
                        netTask.setAuftraege(user.companyString, user.userName, user.password, smList);
                        netTask.execute();
                    }
                    break;
                case (3):
                    // Step 3 always starts the fetch, and size stays 0 here.
                    netTask = new NetworkAsyncTask();
                    netTask.setMainActivity(this);
                    netTask.getAuftrag(user.companyString, user.userName, user.password);
                    netTask.execute();
                    break;
            }

            // Advances and shows progress, for example "1 of 4" after step 0, using the sync_steps
            // format.
            syncStep++;
            String synStepTxt=String.format(getResources().getString(R.string.sync_steps), syncStep, syncMax);
            ((TextView) progressDlg.findViewById(R.id.dlg_progress_msg)).setText(synStepTxt);
            ((ProgressBar) progressDlg.findViewById(R.id.progress_bar)).setProgress(syncStep);
            Log.i("syncStep", String.valueOf(syncStep));
            // After step 3, syncStep reaches 4, so the dialog closes and the state resets straight
            // after the fetch is launched. setAuftragCount's later call then finds syncActive
            // false and does nothing.
            if(syncStep>=syncMax) {
                progressDlg.dismiss();
                syncActive =false;
                syncStep=0;
            } else if(size<1) {
                syncOrders();
            }
        }
    }

    /**
     * Starts a sync from step 0. The dialog is shown before its views are looked up, so its
     * content is in place for findViewById.
     */
    public void syncSalesOrders() {
        syncActive=true;
        syncStep=0;

        progressDlg.show();
        ((ProgressBar) progressDlg.findViewById(R.id.progress_bar)).setMax(syncMax);
        // The text starts at "0 of 4" before the first step runs.
        String synStepTxt=String.format(getResources().getString(R.string.sync_steps), syncStep, syncMax);

        ((TextView) progressDlg.findViewById(R.id.dlg_progress_msg)).setText(synStepTxt);
        ((ProgressBar) progressDlg.findViewById(R.id.progress_bar)).setProgress(syncStep);

        syncOrders();
    }

    /**
     * Posts the login notice to the UI thread, so this can be called from a worker thread.
     */
    public void showLoginWarning() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                loginDlg.show();
            }
        });
    }

    /**
     * Builds one task per index from the server map, whose keys carry the index as a suffix
     * (TID_0, TaskTitel_0 and so on). It rewrites each task's file and deletes any local top-level
     * XML file the server did not return, then updates the list, notifies the user and continues
     * the sync.
     */
    public void setAuftragCount(String count, final Map<String, String> queryMap) {
        final String counts=count;

        final ArrayList<String> noDelList = new ArrayList<String>();

        this.runOnUiThread(new Runnable() {
            public void run() {
                // counts is parsed on every pass and must be a decimal integer, or parseInt
                // throws. A missing key leaves the matching field null.
                for(int i=0;i<Integer.parseInt(counts);i++) {
                    Tasks sTask=new Tasks();

                    sTask.CustID=queryMap.get("CustID_"+Integer.toString(i));
                    sTask.SureName=queryMap.get("Surename_"+Integer.toString(i));
                    sTask.FirstName=queryMap.get("Firstname_"+Integer.toString(i));
                    sTask.Firm=queryMap.get("Firm_"+Integer.toString(i));
                    sTask.Street=queryMap.get("Street_"+Integer.toString(i));
                    sTask.ZIP=queryMap.get("ZIP_"+Integer.toString(i));
                    sTask.City=queryMap.get("City_"+Integer.toString(i));
                    sTask.Phone=queryMap.get("Phone_"+Integer.toString(i));
                    sTask.Fax=queryMap.get("Fax_"+Integer.toString(i));
                    sTask.Mobil=queryMap.get("Mobil_"+Integer.toString(i));
                    sTask.Email=queryMap.get("Email_"+Integer.toString(i));
                    sTask.Web=queryMap.get("Web_"+Integer.toString(i));
                    sTask.Remark=queryMap.get("CRemark_"+Integer.toString(i));

                    sTask.TID=queryMap.get("TID_"+Integer.toString(i));
                    sTask.EmpID=queryMap.get("EmpID_"+Integer.toString(i));
                    sTask.State=queryMap.get("State_"+Integer.toString(i));
                    sTask.TaskNumber=queryMap.get("TaskNumber_"+Integer.toString(i));
                    sTask.Titel=queryMap.get("TaskTitel_"+Integer.toString(i));
                    sTask.TaskRemark=queryMap.get("TaskRemark_"+Integer.toString(i));
                    sTask.Date=queryMap.get("TaskDate_"+Integer.toString(i));
                    sTask.MaterialRemark=queryMap.get("MaterialRemark_"+Integer.toString(i));
                    sTask.WorkRemark=queryMap.get("WorkRemark_"+Integer.toString(i));
                    sTask.WorkTime=queryMap.get("WorkTime_"+Integer.toString(i));

                    sTask.FlagLocal=queryMap.get("FlagLocal_"+Integer.toString(i));

                    // Skips any TID whose file name would not sit directly in the user folder.
                    // Only the canonical parent directory is compared.
                    if(!isFileInFolder(user.getUserFolder(), sTask.TID+".xml")) {
                        Log.i("setAuftragCount", "Invalid TID: " + sTask.TID);
                        continue;
                    }

                    // Deletes the old copy before writeXML writes the server version into the user
                    // folder.
                    FileOps.removeFile(user.getUserFolder()+sTask.TID+".xml");
                    sTask.writeXML(user.getUserFolder());
                    // Appends to tasksList; entries loaded earlier stay in the list.
                    tasksList.add(sTask);
                    // Remembers each rewritten file so the pruning below keeps it.
                    noDelList.add(sTask.xmlFilePath);
                }

                // Removes the kept paths from the folder listing; whatever remains gets deleted.
                // i-- steps back because remove(i) shifts the next entry into slot i. Example:
                // listing [a, b, c] with kept [b] leaves [a, c].
                ArrayList<String> gotList=FileOps.searchForFiles(user.getUserFolder(), ".xml");
                for(int i=0;i<gotList.size();i++) {
                    for(int j=0;j<noDelList.size();j++) {
                        if(gotList.get(i).equals(noDelList.get(j))) {
                            gotList.remove(i);
                            i--;
                            break;
                        }
                    }
                }
                FileOps.removeFiles(gotList);

                salesOrdersView.updateView();
                showSalesOrdersView();

                // Formats the summary with the fetched count and two zero counts, then shows it as
                // a notification and a toast.
                String notTxt = String.format(getResources().getString(R.string.sync_brief_get), Integer.parseInt(counts), 0, 0);
                NotificationHandler.triggerNotification(MainActivity.this, notTxt, true);
                Toast.makeText(MainActivity.this, notTxt, Toast.LENGTH_SHORT).show();
                Vibratore.vibrate(MainActivity.this, 200);

                // Nächsten Sync-Schritt ausführen
                syncOrders();
            }
        });
    }

    /**
     * Resolves both paths canonically and checks that the target's parent is the folder itself.
     * With folder "/d/u/", "12.xml" passes, "sub/12.xml" fails (parent "/d/u/sub"), and
     * "../12.xml" fails (parent "/d"). An IOException during resolution returns false.
     */
    private boolean isFileInFolder(String folder, String fileName) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(folder + fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reorders tasksList in place by column: 0 task number, 1 surname plus first name, 2 title, 3
     * date, 4 state. Other columns and lists of fewer than two entries stay unchanged. Values are
     * compared as strings, so "10" sorts before "9". A null field throws.
     */
    public void sortListBy(int column, boolean asc) {
        if(tasksList.size()>1) {
            ArrayList<Tasks> tempList = new ArrayList<Tasks>();

            switch (column) {
                case(0):
                    // For every pair (i, j), ascending swaps when item i is below item j, and
                    // descending swaps when it is above. Each swap replaces both slots through
                    // remove and add at the same index. When i equals j, compareTo returns 0 and
                    // nothing moves.
                    for(int i=0;i<tasksList.size();i++) {
                        for(int j=0;j<tasksList.size();j++) {
                            if(tasksList.get(i).TaskNumber.compareTo(tasksList.get(j).TaskNumber)<0 && asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            } else if (tasksList.get(i).TaskNumber.compareTo(tasksList.get(j).TaskNumber)>0 && !asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            }
                        }
                    }
                    break;
                case(1):
                    for(int i=0;i<tasksList.size();i++) {
                        for(int j=0;j<tasksList.size();j++) {
                            // The name key is surname, a space, then first name, so entries with
                            // equal surnames are ordered by first name.
                            String fName1=tasksList.get(i).SureName+" "+tasksList.get(i).FirstName;
                            String fName2=tasksList.get(j).SureName+" "+tasksList.get(j).FirstName;
                            if(fName1.compareTo(fName2)<0 && asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            } else if (fName1.compareTo(fName2)>0 && !asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            }
                        }
                    }
                    break;
                case(2):
                    for(int i=0;i<tasksList.size();i++) {
                        for(int j=0;j<tasksList.size();j++) {
                            // Same swap rule as column 0, applied to the title.
                            if(tasksList.get(i).Titel.compareTo(tasksList.get(j).Titel)<0 && asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            } else if (tasksList.get(i).Titel.compareTo(tasksList.get(j).Titel)>0 && !asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            }
                        }
                    }
                    break;
                case(3):
                    for(int i=0;i<tasksList.size();i++) {
                        for(int j=0;j<tasksList.size();j++) {
                            // Same swap rule, applied to the raw date string rather than to a
                            // parsed date.
                            if(tasksList.get(i).Date.compareTo(tasksList.get(j).Date)<0 && asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            } else if (tasksList.get(i).Date.compareTo(tasksList.get(j).Date)>0 && !asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            }
                        }
                    }
                    break;
                case(4):
                    for(int i=0;i<tasksList.size();i++) {
                        for(int j=0;j<tasksList.size();j++) {
                            // Same swap rule, applied to the state string.
                            if(tasksList.get(i).State.compareTo(tasksList.get(j).State)<0 && asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            } else if (tasksList.get(i).State.compareTo(tasksList.get(j).State)>0 && !asc) {
                                Tasks iTask=tasksList.get(i);
                                Tasks jTask=tasksList.get(j);
                                tasksList.remove(i);
                                tasksList.add(i, jTask);
                                tasksList.remove(j);
                                tasksList.add(j, iTask);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /******** Activity Implementaion ********/
    @Override
    protected void onStart() {
        Log.i("onStart", "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i("onResume", "onResume");
        // Reads the stored settings, then applies the app's own timeout and brightness while the
        // activity is in the foreground.
        appSettings.readAppSettings(this);

        setScreenTimeout(appSettings.screenOffTimeout);
        setScreenBrightness(appSettings.screenBrightnessMode, appSettings.screenBrightness);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("onPause", "onPause");
        // Saves first, because the two calls after it overwrite the app's values in appSettings
        // with the system values they restore.
        appSettings.saveAppSettings(this);
        setScreenTimeout(appSettings.systemScreenOffTimeout);
        setScreenBrightness(appSettings.systemScreenBrightnessMode, appSettings.systemScreenBrightness);

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("onStop", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i("onDestroy", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /******** /Activity Implementaion ********/

    /********* Menu Implementaion ********/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed=false;

        // Back leaves the task view, or the order form in edit mode, for the task list. On the
        // main page it falls through to the default handling. From any other form it returns to
        // the main page.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(findViewById(R.id.scroll_auftragView).getVisibility()==View.VISIBLE || (findViewById(R.id.scroll_auftrag).getVisibility()==View.VISIBLE && salesOrderForm.editTask)) {
                showSalesOrdersView();
                consumed=true;
            } else if(findViewById(R.id.scroll_main).getVisibility()!=View.GONE) {
                return super.onKeyDown(keyCode, event);
            } else {
                showMainPage();
                consumed=true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Uses reflection to call setOptionalIconsVisible on the platform's MenuBuilder, so the
        // overflow items show their icons. Other menu classes are left untouched, and failures are
        // only logged.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.i("Main::menuOpened", "Error");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.i("Main::menuOpened", "Error");
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the toolbar menu as a popup. Each item click goes back
                // through onOptionsItemSelected, so both menus share one dispatch.
                PopupMenu popupMenu = new PopupMenu(this, findViewById(item.getItemId()));
                popupMenu.getMenuInflater().inflate(R.menu.toolbar_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onOptionsItemSelected(item);
                        return true;
                    }
                });
                // The popup gets the same icon treatment onMenuOpened gives the action bar.
                this.onMenuOpened(Window.FEATURE_ACTION_BAR, popupMenu.getMenu());
                popupMenu.show();
                break;
            case R.id.action_home:
                showMainPage();
                break;
            case R.id.action_login:
                showLoginForm();
                break;
            case R.id.action_sync:
                syncSalesOrders();
                break;
            case R.id.action_view:
                showSalesOrdersView();
                break;
            case R.id.action_add:
                // -1 asks the form for a new, empty order.
                showSalesOrderForm(-1);
                break;
            case R.id.action_portrait_top:
                // Each orientation entry fixes the screen rotation; the auto entry hands control
                // back to the sensor.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.action_portrait_bottom:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case R.id.action_landscape_left:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case R.id.action_landscape_right:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.action_display_auto:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case R.id.action_battery_brightness:
                showBrightness();
                break;
            case R.id.action_battery_timeout:
                showTimeout();
                break;
            case R.id.action_help:
                showHelp();
                break;
            case R.id.action_about:
                showAbout();
                break;
        }

        // Returns true for every item, including ids that no case handles.
        return true;
    }
    /******** /Menu Implementaion ********/

    /****** Formsverwaltung *******/
    public void showSalesOrderForm(int id) {
        // The form is filled before it is made visible and scrolled to the top.
        hideAllForms();

        salesOrderForm.updateForm(id);

        findViewById(R.id.scroll_auftrag).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.scroll_auftrag)).scrollTo(0, 0);
    }

    /**
     * Records on the UI thread that the current employee is linked to task currentId. It writes an
     * Activity XML file in the binds/ subfolder, sends the same binding to the server, and shows
     * the task list. Ids below 0 do nothing.
     */
    public void bindActivity(final int currentId) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(currentId>-1) {
                    String actFolder = user.getUserFolder() + "binds/";
                    File fFile = new File(actFolder);
                    if (!fFile.exists()) {
                        fFile.mkdirs();
                    }
                    // The file name is the number FileOps.getHighestFileInFolder returns for the
                    // binds folder.
                    String nextName = String.valueOf(FileOps.getHighestFileInFolder(actFolder));
                    File xmlFile = new File(actFolder + nextName + ".xml");

                    try {
                        // createNewFile returns false when the file already exists. That is only
                        // logged, and the stream below writes over the file.
                        if (!xmlFile.createNewFile())
                            Log.i("MA::writeXML", "Error:" + actFolder + nextName + ".xml");
                    } catch (IOException e) {
                        Log.i("MA::writeXML", "Error");
                        e.printStackTrace();
                    }

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(xmlFile);
                    } catch (FileNotFoundException e) {
                        Log.i("MA::writeXML", "Error");
                        e.printStackTrace();
                    }
                    // Writes a document whose Activity element holds EmpID, TaskID and DateTime,
                    // encoded as UTF-8. Any failure is logged and the network call still runs.
                    XmlSerializer serializer = Xml.newSerializer();

                    try {
                        serializer.setOutput(fos, "UTF-8");
                        serializer.startDocument("UTF-8", true);

                        serializer.startTag("", "Activity");

                        serializer.startTag("", "EmpID");
                        serializer.text(String.valueOf(user.employeeId));
                        serializer.endTag("", "EmpID");

                        serializer.startTag("", "TaskID");
                        serializer.text(String.valueOf(currentId));
                        serializer.endTag("", "TaskID");

                        Date eDs = new Date();
                        String _appDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(eDs);
                        serializer.startTag("", "DateTime");
                        serializer.text(_appDate);
                        serializer.endTag("", "DateTime");

                        serializer.endTag("", "Activity");

                        serializer.endDocument();

                        serializer.flush();

                        fos.close();
                    } catch (Exception e) {
                        Log.i("MA::writeXML", "Error");
                        e.printStackTrace();
                    }

                    // The server call uses the credentials in user and does not read the file
                    // written above.
                    netTask = new NetworkAsyncTask();
                    netTask.setMainActivity(MainActivity.this);
                    netTask.bindActivity(user.companyString, user.userName, user.password, user.employeeId, currentId);
                    netTask.execute();

                    showSalesOrdersView();
                }
            }
        });
    }

    public void showSalesOrderView(int id) {
        hideAllForms();

        // The view is filled for this id before it becomes visible.
        salesOrderView.updateForm(id);

        findViewById(R.id.scroll_auftragView).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.scroll_auftragView)).scrollTo(0, 0);
    }

    public void showSalesOrdersView() {
        hideAllForms();

        // Shows the task list without refreshing it; callers that changed tasksList call
        // updateView first.
        findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.scroll_view)).scrollTo(0, 0);
    }

    public void showLoginForm() {
        hideAllForms();

        findViewById(R.id.scroll_login).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.scroll_login)).scrollTo(0, 0);
    }

    public void showMainPage() {
        hideAllForms();

        findViewById(R.id.scroll_main).setVisibility(View.VISIBLE);
        ((ScrollView) findViewById(R.id.scroll_main)).scrollTo(0, 0);
    }

    /**
     * Hides all five form containers. Each show method calls this first, so exactly one form is
     * visible after it returns.
     */
    public void hideAllForms() {
        findViewById(R.id.scroll_main).setVisibility(View.GONE);
        findViewById(R.id.scroll_login).setVisibility(View.GONE);
        findViewById(R.id.scroll_auftrag).setVisibility(View.GONE);
        findViewById(R.id.scroll_view).setVisibility(View.GONE);
        findViewById(R.id.scroll_auftragView).setVisibility(View.GONE);
    }
    /****** /Formsverwaltung *******/

    public void showConnectionDlg() {
        // Posts to the UI thread, so worker threads can report a connection problem.
        this.runOnUiThread(new Runnable() {
            public void run() {
                connectionDlg.show();
            }
        });
    }

    /**
     * Show App About Dialog
     */
    private void showAbout() {
        aboutDlg.show();
    }

    private void showHelp() {
        helpDlg.show();
    }

    /**
     * Show Brightness Dialog
     */
    private void showBrightness() {
        // Shown first so the slider can be looked up. If the stored value differs from the
        // slider's position, its listener fires and reapplies the brightness in manual mode.
        brightnessDlg.show();
        ((SeekBar) brightnessDlg.findViewById(R.id.battery_brightness_slider)).setProgress(appSettings.screenBrightness);
    }

    /**
     * Show Timeout Dialog
     */
    private void showTimeout() {
        timeoutDlg.show();
        // Checks the radio button that matches the stored timeout; a value matching none of the
        // six leaves the current selection unchanged. Checking a different button fires the group
        // listener, which writes the same timeout again.
        switch(appSettings.screenOffTimeout) {
            case (15*1000):
                ((RadioButton) timeoutDlg.findViewById(R.id.button15s)).setChecked(true);
                break;
            case (30*1000):
                ((RadioButton) timeoutDlg.findViewById(R.id.button30s)).setChecked(true);
                break;
            case (60*1000):
                ((RadioButton) timeoutDlg.findViewById(R.id.button60s)).setChecked(true);
                break;
            case (120*1000):
                ((RadioButton) timeoutDlg.findViewById(R.id.button120s)).setChecked(true);
                break;
            case (300*1000):
                ((RadioButton) timeoutDlg.findViewById(R.id.button300s)).setChecked(true);
                break;
            case (6000*1000):
                ((RadioButton) timeoutDlg.findViewById(R.id.button6000s)).setChecked(true);
                break;
        }
    }
}
