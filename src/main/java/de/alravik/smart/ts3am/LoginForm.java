/*
 * Runs the login screen. The constructor prefills the firm, user name, password and save-password
 * box from the stored user data. It also attaches a click handler to the login button. When
 * clicked, the handler checks that the firm and user name are filled in, then starts a fresh
 * NetworkAsyncTask with the three entered values. If either field is empty, it shows the
 * activity's login warning and starts nothing.
 */
package de.alravik.smart.ts3am;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Login form and operations for all entries
 */

public class LoginForm
{
    private MainActivity mainActivity;
    /**
     * Replaced on every valid click, because an AsyncTask instance can be executed only once.
     */
    public NetworkAsyncTask netTask = new NetworkAsyncTask();


    /**
     * constructor
     * @param activity
     */
    public LoginForm(final MainActivity activity)
    {
        mainActivity = activity;

        Button button_login_form = (Button)mainActivity.findViewById(R.id.button_login);
        // The handler reads the mainActivity field at click time, so a later setMainActivity call
        // changes which activity a click uses.
        button_login_form.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText_username = (EditText) mainActivity.findViewById(R.id.edit_username);
                EditText editText_password = (EditText) mainActivity.findViewById(R.id.edit_password);
                EditText editText_firm = (EditText) mainActivity.findViewById(R.id.edit_firm);
                String firmName = editText_firm.getText().toString();
                String userName = editText_username.getText().toString();
                String passName = editText_password.getText().toString();
                boolean sendGate = true;
                // An empty password is allowed; only the firm and user name are required.
                if (firmName.isEmpty() || userName.isEmpty()) {
                    sendGate = false;
                    mainActivity.showLoginWarning();
                }

                if (sendGate) {
                    netTask = new NetworkAsyncTask();
                    netTask.setMainActivity(mainActivity);
                    netTask.setLogin(firmName, userName, passName);
                    netTask.execute();
                }
            }
        });

        EditText editText_username = (EditText) mainActivity.findViewById(R.id.edit_username);
        EditText editText_password = (EditText) mainActivity.findViewById(R.id.edit_password);
        EditText editText_firm = (EditText) mainActivity.findViewById(R.id.edit_firm);
        CheckBox chkLoginPwd = (CheckBox) mainActivity.findViewById(R.id.check_save_pwd);
        // The stored user must be loaded before its fields are copied into the form below.
        mainActivity.user.load(mainActivity);
        editText_username.setText(mainActivity.user.userName);
        editText_password.setText(mainActivity.user.password);
        editText_firm.setText(mainActivity.user.companyString);
        chkLoginPwd.setChecked(mainActivity.user.savePassword);
    }

    /**
     * Changes the activity used by later login clicks; views already wired in the constructor are
     * not looked up again.
     */
    public void setMainActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

}
