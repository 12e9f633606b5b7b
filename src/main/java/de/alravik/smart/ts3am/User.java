/*
 * Holds the logged-in user's company, employee and session data, stores it in a private file named
 * login, and builds the per-user storage folders. save writes the fields one per line in a fixed
 * order, and load assigns them back by the same line index, so both must change together. The user
 * folder combines the app's external path, companyString and employeeId. save creates its new/,
 * delete/ and edit/ subfolders before writing the login file.
 */
package de.alravik.smart.ts3am;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class User {

    //Sub folders of the user folder
    public static final String NEW_DIR = "new/";
    /**
     * Each subfolder name ends in a slash, so appending it to getUserFolder yields a folder path
     * that ends in a slash.
     */
    public static final String DEL_DIR = "delete/";
    public static final String MOD_DIR = "edit/";

    public int companyId = 0;
    public String companyString = null;
    public String companyName = null;
    public int employeeId = 0;
    public String userName = null;
    public String firstName = null;
    public String sureName = null;
    public int state = 0;
    public int rights = 0;
    public String loginDate = null;
    public String appDate = null;
    public int webTsId = 0;

    public boolean savePassword = false;
    /**
     * Written to the login file only when savePassword is true; otherwise that line stays empty.
     */
    public String password = null;

    public boolean loggedIn = false;


    //returns user folder string
    //ends with trailing slash
    public String getUserFolder() {
        // The check is on companyName while the path uses companyString and employeeId; before
        // those are set the empty result makes the subfolder getters return just "new/", "delete/"
        // or "edit/".
        if (companyName != null)
            return AppGlobal.getExternalAppPath() + companyString + "/" + String.valueOf(employeeId) + "/";
        else return "";
    }


    // Dir for new xml files
    public String getUserFolderNew() {
        return (getUserFolder() + NEW_DIR);
    }

    // Dir for deleted xml files
    public String getUserFolderDel() {
        return (getUserFolder() + DEL_DIR);
    }

    // Dir for edited xml files
    public String getUserFolderMod() {
        return (getUserFolder() + MOD_DIR);
    }


    private void createUserFolder() {
        boolean res = true;

        // An employeeId of 0 means no employee is known, so no folders are made; mkdirs failures
        // are only logged.
        if (this.employeeId != 0) {

            String path = this.getUserFolderDel();
            File folder = new File(path);

            if (!folder.exists()) {
                res = folder.mkdirs();
                if (!res) Log.i("User::createUserFolder", "Error");
            }

            path = this.getUserFolderNew();
            folder = new File(path);

            if (!folder.exists()) {
                res = folder.mkdirs();
                if (!res) Log.i("User::createUserFolder", "Error");
            }

            path = this.getUserFolderMod();
            folder = new File(path);

            if (!folder.exists()) {
                res = folder.mkdirs();
                if (!res) Log.i("User::createUserFolder", "Error");
            }
        }
    }


    public void save(MainActivity main) {

        // Before a first login there is no user data to keep.
        if (this.companyName == null) return;

        this.createUserFolder();

        //Try to write login data
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier login file, so each save rewrites every field.
            fos = main.openFileOutput("login", Context.MODE_PRIVATE);
            fos.write(Integer.toString(this.companyId).getBytes());
            fos.write("\n".getBytes());
            fos.write(this.companyString.getBytes());
            fos.write("\n".getBytes());
            fos.write(this.companyName.getBytes());
            fos.write("\n".getBytes());
            fos.write(Integer.toString(this.employeeId).getBytes());
            fos.write("\n".getBytes());
            fos.write(this.userName.getBytes());
            fos.write("\n".getBytes());
            fos.write(this.firstName.getBytes());
            fos.write("\n".getBytes());
            fos.write(this.sureName.getBytes());
            fos.write("\n".getBytes());
            fos.write(Integer.toString(this.state).getBytes());
            fos.write("\n".getBytes());
            fos.write(Integer.toString(this.rights).getBytes());
            fos.write("\n".getBytes());
            fos.write(this.loginDate.getBytes());
            fos.write("\n".getBytes());
            fos.write(this.appDate.getBytes());
            fos.write("\n".getBytes());
            fos.write(Integer.toString(this.webTsId).getBytes());
            fos.write("\n".getBytes());
            fos.write(Boolean.toString(this.loggedIn).getBytes());
            fos.write("\n".getBytes());
            fos.write(String.valueOf(this.savePassword).getBytes());
            fos.write("\n".getBytes());
            // No newline follows the password, so with savePassword false the file ends after the
            // savePassword line and load reads 14 lines, indexes 0 to 13.
            if (this.savePassword) fos.write(this.password.getBytes());
            else fos.write("".getBytes());

            fos.flush();
            fos.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the file when a failure skipped the close above; closing twice does no harm.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void load(MainActivity main) {
        try {
            FileInputStream fis = main.openFileInput("login");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String value = null;
            List<String> mStrings = new ArrayList<String>();

            while ((value = bufferedReader.readLine()) != null) {
                mStrings.add(value);
            }

            fis.close();

            // Indexes follow the write order in save, e.g. index 3 is employeeId; a field whose
            // line is missing keeps its current value.
            if (mStrings.size() > 0) this.companyId = Integer.parseInt(mStrings.get(0));
            if (mStrings.size() > 1) this.companyString = mStrings.get(1);
            if (mStrings.size() > 2) this.companyName = mStrings.get(2);
            if (mStrings.size() > 3) this.employeeId = Integer.parseInt(mStrings.get(3));
            if (mStrings.size() > 4) this.userName = mStrings.get(4);
            if (mStrings.size() > 5) this.firstName = mStrings.get(5);
            if (mStrings.size() > 6) this.sureName = mStrings.get(6);
            if (mStrings.size() > 7) this.state = Integer.parseInt(mStrings.get(7));
            if (mStrings.size() > 8) this.rights = Integer.parseInt(mStrings.get(8));
            if (mStrings.size() > 9) this.loginDate = mStrings.get(9);
            if (mStrings.size() > 10) this.appDate = mStrings.get(10);
            if (mStrings.size() > 11) this.webTsId = Integer.parseInt(mStrings.get(11));
            // Boolean.valueOf gives true only for "true", ignoring case, so any other text reads
            // as false.
            if (mStrings.size() > 12) this.loggedIn = Boolean.valueOf(mStrings.get(12));
            if (mStrings.size() > 13) this.savePassword = Boolean.valueOf(mStrings.get(13));
            if (mStrings.size() > 14) this.password = mStrings.get(14);

            fis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


}
