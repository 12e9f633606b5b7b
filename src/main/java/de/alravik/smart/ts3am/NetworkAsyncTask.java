/*
 * Sends one form-encoded POST request per run to the server and passes the parsed reply back to
 * MainActivity. The caller first passes the activity to setMainActivity, then calls one of the
 * setters and executes the task; the last setter called decides the run. Each setter stores the
 * credentials, a command code (0 login, 1 fetch tasks, 2 upload tasks, 3 delete tasks, 4 bind) and
 * that command's payload. doInBackground builds the query from this state, reads the reply as
 * '&'-joined key=value pairs and handles it only when its command matches the one sent. The public
 * finished and error flags let the caller poll the result.
 */
package de.alravik.smart.ts3am;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

// We use AsyncTask for network communications
class NetworkAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set by setMainActivity; every callback and the error dialog go through it, so it must be set
     * before execute.
     */
    private MainActivity mainForm = null;

    /**
     * Sent as the "command" parameter and compared with the reply's echo; while it is still -1 the
     * empty default branch runs and a request is sent anyway.
     */
    private int command = -1;

    private String user = null;
    private String password = null;
    private String firm = null;
    /**
     * Read only by command 4, together with taskId.
     */
    private int empId = 0;
    private int taskId = 0;

    // Keep references to task file and ID's while changing them
    private ArrayList<String> taskIdList = new ArrayList<>();
    /**
     * File paths for commands 2 and 3; the partial-result indices in a reply point into this list.
     */
    private ArrayList<String> taskFileList = new ArrayList<>();

    /**
     * Cleared by each setter and at the start of doInBackground, and set true by the reply
     * handlers and again after the try block.
     */
    public boolean finished = false;
    /**
     * Set true only when an exception ended the run; reset at the start of each run.
     */
    public boolean error = false;

    /**
     * Each task here becomes one indexed group of parameters for command 2.
     */
    private ArrayList<Tasks> sendTasks = new ArrayList<>();

    // Setters, which allow to set informations, depending on
    // task, which should be done
    public void setMainActivity(Activity _mainForm) {
        // A non-MainActivity argument throws ClassCastException here.
        mainForm = (MainActivity) _mainForm;
    }
    public void setLogin(String _firm, String _user, String _password) {
        finished = false;
        command = 0;

        firm = _firm;
        user = _user;
        password = _password;

    }

    /**
     * Command 1 clears mainForm.tasksList before sending and hands the whole reply map to
     * setAuftragCount.
     */
    public void getAuftrag(String _firm, String _user, String _password) {
        finished = false;
        command = 1;

        firm = _firm;
        user = _user;
        password = _password;
    }

    public void setAuftrag(String _firm, String _user, String _password, Tasks _subTask) {
        // A null task leaves all state unchanged, including the previously selected command.
        if(_subTask != null) {
            finished = false;
            command = 2;

            firm = _firm;
            user = _user;
            password = _password;

            taskFileList.clear();
            // The list is reduced to this one path, so reply index 0 refers to this task's file.
            taskFileList.add(_subTask.xmlFilePath);
            sendTasks.clear();
            sendTasks.add(_subTask);
        }
    }

    /**
     * Command 4 adds empId and taskId to the request; the reply switch has no branch for it, so
     * only the final lines after the request affect its flags.
     */
    public void bindActivity(String _firm, String _user, String _password, int _empId, int _taskId) {
        finished = false;
        command = 4;

        firm = _firm;
        user = _user;
        password = _password;
        empId = _empId;
        taskId = _taskId;
    }

    public void setAuftraege(String _firm, String _user, String _password, ArrayList<String> _subTask) {
        // A null or empty list leaves all state unchanged.
        if(_subTask != null) {
            if(_subTask.size() > 0) {
                finished = false;
                command = 2;

                firm = _firm;
                user = _user;
                password = _password;

                // The caller's list object is kept itself, not copied, so the caller's later
                // changes to it reach the reply handling.
                taskFileList = _subTask;
                sendTasks.clear();
                for(int i = 0 ; i < taskFileList.size() ; i++) {
                    // Files that load as null are skipped, so sendTasks can be shorter than
                    // taskFileList, and the request suffixes then count loaded tasks only.
                    Tasks tTask = Tasks.loadTaskFromFile(taskFileList.get(i));
                    if(tTask != null) {
                        sendTasks.add(tTask);
                    }
                }
            }
        }
    }

    // Delete one item
    public void delAuftrag(String _firm, String _user, String _password, int _taskId) {
        finished = false;
        command = 3;

        firm = _firm;
        user = _user;
        password = _password;

        // Drops a file list kept from an earlier call, so only this id is sent.
        taskFileList = new ArrayList<>();
        taskIdList.clear();
        taskIdList.add(String.valueOf(_taskId));
    }

    // Delete multiple items
    public void delAuftraege(String _firm, String _user, String _password, ArrayList<String> _taskFileList) {
        finished = false;
        command = 3;

        firm = _firm;
        user = _user;
        password = _password;

        // The ids are read from these files later in doInBackground, which also fills the
        // just-cleared taskIdList.
        taskFileList = _taskFileList;
        taskIdList.clear();
    }
    @Override
    protected Void doInBackground(Void... params) {
        URL url = null;
        error = false;
        finished = false;
        HttpURLConnection client = null;
        try {
            try {
                // The system property ts3am.serverUrl points the app at another server.
                url = new URL(System.getProperty("ts3am.serverUrl", "https://192.168.192.101/TimeView_Intern/mod/smartphone/Default.aspx"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // If the URL did not parse, url is null here, and the resulting NullPointerException
            // is handled below as a connection error.
            client = (HttpURLConnection)url.openConnection();

            Uri.Builder builder;
            String query;

            // The credentials go with every command as form fields in the request body, not in the
            // URL.
            builder = new Uri.Builder()
                    .appendQueryParameter("firm", firm)
                    .appendQueryParameter("username", user)
                    .appendQueryParameter("password", password);

            switch(command) {
                case 0:
                    // Login
                    break;
                case 1:
                    // The list is cleared before the request, so a failed fetch leaves it empty.
                    mainForm.tasksList.clear();
                    break;
                case 2:
                    // Each task's parameters carry its position as a suffix, so the second task
                    // sends CustID_1, TID_1 and so on; empty fields are left out. Remark goes out
                    // as CRemark_ and Titel as TaskTitel_.
                    int newSize = sendTasks.size();
                    if(newSize > 0) {
                        builder.appendQueryParameter("taskCount", String.valueOf(newSize));
                        for(int m=0 ; m < newSize ; m++) {
                            String ids = String.valueOf(m);

                            if(!sendTasks.get(m).CustID.isEmpty()) builder.appendQueryParameter("CustID_" + ids, sendTasks.get(m).CustID);
                            if(!sendTasks.get(m).SureName.isEmpty()) builder.appendQueryParameter("SureName_" + ids, sendTasks.get(m).SureName);
                            if(!sendTasks.get(m).FirstName.isEmpty()) builder.appendQueryParameter("FirstName_" + ids, sendTasks.get(m).FirstName);
                            if(!sendTasks.get(m).Firm.isEmpty()) builder.appendQueryParameter("Firm_" + ids, sendTasks.get(m).Firm);
                            if(!sendTasks.get(m).Street.isEmpty()) builder.appendQueryParameter("Street_" + ids, sendTasks.get(m).Street);
                            if(!sendTasks.get(m).ZIP.isEmpty()) builder.appendQueryParameter("ZIP_" + ids, sendTasks.get(m).ZIP);
                            if(!sendTasks.get(m).City.isEmpty()) builder.appendQueryParameter("City_" + ids, sendTasks.get(m).City);
                            if(!sendTasks.get(m).Phone.isEmpty()) builder.appendQueryParameter("Phone_" + ids, sendTasks.get(m).Phone);
                            if(!sendTasks.get(m).Fax.isEmpty()) builder.appendQueryParameter("Fax_" + ids, sendTasks.get(m).Fax);
                            if(!sendTasks.get(m).Mobil.isEmpty()) builder.appendQueryParameter("Mobil_" + ids, sendTasks.get(m).Mobil);
                            if(!sendTasks.get(m).Email.isEmpty()) builder.appendQueryParameter("Email_" + ids, sendTasks.get(m).Email);
                            if(!sendTasks.get(m).Web.isEmpty()) builder.appendQueryParameter("Web_" + ids, sendTasks.get(m).Web);
                            if(!sendTasks.get(m).Remark.isEmpty()) builder.appendQueryParameter("CRemark_" + ids, sendTasks.get(m).Remark);

                            if(!sendTasks.get(m).TID.isEmpty()) builder.appendQueryParameter("TID_" + ids, sendTasks.get(m).TID);
                            if(!sendTasks.get(m).EmpID.isEmpty()) builder.appendQueryParameter("EmpID_" + ids, sendTasks.get(m).EmpID);
                            if(!sendTasks.get(m).State.isEmpty()) builder.appendQueryParameter("State_" + ids, sendTasks.get(m).State);
                            if(!sendTasks.get(m).TaskNumber.isEmpty()) builder.appendQueryParameter("TaskNumber_" + ids, sendTasks.get(m).TaskNumber);
                            if(!sendTasks.get(m).Titel.isEmpty()) builder.appendQueryParameter("TaskTitel_" + ids, sendTasks.get(m).Titel);
                            if(!sendTasks.get(m).TaskRemark.isEmpty()) builder.appendQueryParameter("TaskRemark_" + ids, sendTasks.get(m).TaskRemark);
                            if(!sendTasks.get(m).Date.isEmpty()) builder.appendQueryParameter("TaskDate_" + ids, sendTasks.get(m).Date);
                            if(!sendTasks.get(m).MaterialRemark.isEmpty()) builder.appendQueryParameter("MaterialRemark_" + ids, sendTasks.get(m).MaterialRemark);
                            if(!sendTasks.get(m).WorkRemark.isEmpty()) builder.appendQueryParameter("WorkRemark_" + ids, sendTasks.get(m).WorkRemark);
                            if(!sendTasks.get(m).WorkTime.isEmpty()) builder.appendQueryParameter("WorkTime_" + ids, sendTasks.get(m).WorkTime);

                            if(!sendTasks.get(m).FlagLocal.isEmpty()) builder.appendQueryParameter("FlagLocal_" + ids, sendTasks.get(m).FlagLocal);
                        }
                    }
                    break;
                case 3:
                    // Lösche Auftrag
                    if(taskFileList != null) {
                        if(taskFileList.size() > 0) {
                            // taskCount counts every file, even ones whose id reads as -1, so the
                            // numbering can have gaps: for files [a, b] where b yields -1,
                            // taskCount is 2 and only taskId_0 is sent.
                            builder.appendQueryParameter("taskCount", String.valueOf(taskFileList.size()));
                            for(int m=0 ; m < taskFileList.size() ; m++) {
                                int taskId = Tasks.getTaskIdFromFile(taskFileList.get(m));
                                if(taskId != -1) {
                                    // Ids read here are appended to taskIdList, which delAuftraege
                                    // cleared beforehand.
                                    taskIdList.add(String.valueOf(taskId));
                                    builder.appendQueryParameter("taskId_"+String.valueOf(m), String.valueOf(taskId));
                                }
                            }
                        } else if(taskIdList.size() > 0) {
                            // Ids given by delAuftrag are sent as they are
                            builder.appendQueryParameter("taskCount", String.valueOf(taskIdList.size()));
                            for(int m=0 ; m < taskIdList.size() ; m++) {
                                builder.appendQueryParameter("taskId_"+String.valueOf(m), taskIdList.get(m));
                            }
                        } else {
                            // Nothing to delete, no request is sent
                            return null;
                        }
                    } else {
                        // Both early returns still run the finally block but skip the lines after
                        // it, so neither the dialog nor the final finished assignment happens.
                        return null;
                    }
                    break;
                case 4:
                    // The id is compared with -1, and the taskId field starts at 0 until
                    // bindActivity sets it.
                    if(taskId != -1) {
                        builder.appendQueryParameter("empId", String.valueOf(empId));
                        builder.appendQueryParameter("taskId", String.valueOf(taskId));
                    }

                    break;
                default:
            }
            // The command code and the fixed "sumbit" pair always come after the payload
            // parameters.
            builder.appendQueryParameter("command", Integer.toString(command))
                    .appendQueryParameter("sumbit","sumbit");
            // getEncodedQuery percent-encodes every value, so the string is ASCII and its
            // character count equals the byte count used for Content-Length.
            query = builder.build().getEncodedQuery();

            client.setRequestMethod("POST");
            client.setRequestProperty("Charset", "UTF-8");
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            client.setRequestProperty("Connection", "Keep-Alive");
            client.setRequestProperty("Content-Length", Integer.toString(query.length()));
            // Connecting and each read may take up to 10 seconds; exceeding that ends in the
            // SocketTimeoutException catch.
            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);
            client.setUseCaches(false);
            client.setDoInput(true);
            client.setDoOutput(true);

            // getOutputStream already opens the connection, so the body is sent here and the later
            // connect() call has no further effect.
            OutputStream os = client.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();


            client.connect();
                // Read incomming answer
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream()));

                // Lines are joined without separators, so a reply spread over several lines
                // becomes one string.
                String inputString = "";
                String inputLine = "";
                while((inputLine = in.readLine()) != null) inputString += inputLine;
                in.close();
                Log.i("Incomming:", inputString);

                Map<String, String> queryMap = new ArrayMap<>();
                // For example, "command=1&error=0&success=1&taskCount=2" gives four keys. Values
                // are not URL-decoded, a repeated key keeps its last value, a pair without "="
                // maps to "", and any text after a second "=" in one pair is dropped.
                String[] splitted = inputString.split("&");
                for(int i = 0 ; i < splitted.length ; i++) {
                    String[] lineStr = splitted[i].split("=");
                    if(lineStr.length < 2) {
                        queryMap.put(lineStr[0], "");
                    } else {
                        queryMap.put(lineStr[0], lineStr[1]);
                    }

                }
                for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                    Log.w(entry.getKey(), entry.getValue());
                }


                // A reply without a command key, or echoing a different command, runs no callback,
                // and only the final lines set finished.
                if (queryMap.containsKey("command") && Integer.toString(command).equals(queryMap.get("command"))) {
                    // If the error or success key is missing, get returns null and the
                    // NullPointerException is handled below as a connection error.
                    if (queryMap.get("error").equals("0") && queryMap.get("success").equals("1")) {
                        // Here we check, the answer depending on the given command
                        switch (command) {
                            case 0:
                                // We should get the given informations... if login was successful
                                error = false;
                                finished = true;
                                // Every numeric login field must be present and an integer;
                                // otherwise parseInt throws, the run ends as an error, and
                                // loggedIn is not called.
                                mainForm.loggedIn(true, Integer.parseInt(queryMap.get("empId")), queryMap.get("firstName"),
                                        queryMap.get("sureName"), Integer.parseInt(queryMap.get("firmId")),
                                        queryMap.get("firmName"), Integer.parseInt(queryMap.get("state")),
                                        Integer.parseInt(queryMap.get("rights")), Integer.parseInt(queryMap.get("webTsId")),
                                        queryMap.get("loginDate"), Integer.parseInt(queryMap.get("logState")),
                                        queryMap.get("newPwd"));
                                break;
                            case 1:
                                // Count of tasks
                                error = false;
                                finished = true;
                                if (queryMap.containsKey("taskCount")) {
                                    // A success reply without taskCount is reported as a count of
                                    // "0".
                                    mainForm.setAuftragCount(queryMap.get("taskCount"), queryMap);
                                } else {
                                    mainForm.setAuftragCount("0", queryMap);
                                }
                                break;
                            case 2:
                                error = false;
                                finished = true;
                                if (queryMap.containsKey("taskCount")) {
                                    // On full success every file in taskFileList is reported as
                                    // inserted.
                                    mainForm.auftraegeInserted(taskFileList);
                                }
                                break;
                            case 3:
                                error = false;
                                finished = true;
                                if (queryMap.containsKey("taskCount")) {
                                    mainForm.setDelCount(taskFileList);
                                }
                                break;
                        }
                    } else {
                        // A nonzero logState takes precedence over the per-command handling and
                        // reports a failed login, whichever command was sent.
                        if(queryMap.containsKey("logState") && (Integer.parseInt(queryMap.get("logState")) != 0)) {
                            error = false;
                            finished = true;
                            mainForm.loggedIn(false, 0, null, null, 0, null, 0, 0,
                                    0, null, Integer.parseInt(queryMap.get("logState")), queryMap.get("newPwd"));
                        } else {
                            switch (command) {
                                case 0: // Login
                                    error = false;
                                    finished = true;
                                    // This branch is reached only with logState absent or 0; if it
                                    // is absent, parseInt(null) throws and the run ends as an
                                    // error.
                                    mainForm.loggedIn(false, 0, null, null, 0, null, 0, 0,
                                            0, null, Integer.parseInt(queryMap.get("logState")), queryMap.get("newPwd"));
                                    break;
                                case 1:
                                    // A failed task fetch calls nothing, and finished is set only
                                    // after the try block.
                                    break;
                                case 2:
                                    error = false;
                                    finished = true;
                                    if(queryMap.containsKey("taskCount")) {
                                        // On partial success the reply lists positions in
                                        // taskFileList; for example, taskCount=1 with taskId_0=2
                                        // passes only the third file to auftraegeInserted.
                                        int newSize = Integer.parseInt(queryMap.get("taskCount"));
                                        ArrayList<String> newList = new ArrayList<String>();
                                        for(int h=0 ; h < newSize ; h++) {
                                            int index = Integer.parseInt(queryMap.get("taskId_"+String.valueOf(h)));
                                            newList.add(taskFileList.get(index));
                                        }
                                        mainForm.auftraegeInserted(newList);
                                    }
                                    break;
                                case 3: // Löschen von Auftraegen...
                                    error = false;
                                    finished = true;
                                    if(queryMap.containsKey("taskCount")) {
                                        ArrayList<String> newList = new ArrayList<String>();
                                        int newSize = Integer.parseInt(queryMap.get("taskCount"));
                                        for(int x=0 ; x < newSize ; x++) {
                                            // Deletion uses the same position scheme, and the
                                            // chosen files go to setDelCount.
                                            int index = Integer.parseInt(queryMap.get("taskId_"+String.valueOf(x)));
                                            newList.add(taskFileList.get(index));
                                        }
                                        mainForm.setDelCount(newList);
                                    }
                                    break;
                            }
                        }
                    }
                }

        } catch (SocketTimeoutException e) {
            // Each catch logs the exception type and sets error; the subclasses come before
            // IOException and Exception so that each one is logged by name.
            Log.i("NetworkAsyncTask::inBg", "SocketTimeoutException");
            e.printStackTrace();
            error = true;
        } catch (IllegalThreadStateException e) {
            Log.i("NetworkAsyncTask::inBg", "IllegalThreadStateException");
            e.printStackTrace();
            error = true;
        } catch (ConnectException e) {
            Log.i("NetworkAsyncTask::inBg", "ConnectException");
            e.printStackTrace();
            error = true;
        } catch (NullPointerException e) {
            Log.i("NetworkAsyncTask::inBg", "NullPointerException");
            e.printStackTrace();
            error = true;
        } catch (IOException e) {
            Log.i("NetworkAsyncTask::inBg", "IOException");
            e.printStackTrace();
            error = true;
        } catch (Exception e) {
            Log.i("NetworkAsyncTask::inBg", "Exception");
            e.printStackTrace();
            error = true;
        } finally  {
            // Runs on every exit from the try block, including the early returns for command 3.
            if(client != null) client.disconnect();
        }
        // The connection dialog is requested directly from the background thread.
        if(error) mainForm.showConnectionDlg();
        finished = true;
        return null;
    }
}
