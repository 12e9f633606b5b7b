/*
 * Runs the jobs that talk to the server against a separate Java process started from
 * stubs/TaskServer.java with stubs/seed.txt on a free loopback port. Each test gets a fresh server
 * whose output lines are gathered in serverLog, and the tests match those lines to see which
 * requests arrived. Covered are login with its greeting, the saved login file, each refusal and
 * the expired-password path, plus the check for empty input. Binding an order, syncing the pending
 * new/, edit/ and delete/ folders, deleting by id, and the connection dialog for an unreadable
 * answer or a stopped server are covered too.
 */
package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The jobs that talk to the server, against the stand-in in stubs/ on a free loopback port.
 */
public class ServerTest extends AppTestBase {

    /**
     * The server process for the current test, ended in stopServer.
     */
    private Process server;
    private int port;
    /**
     * Synchronized, because the reader thread appends lines while the test thread reads the list.
     */
    private final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // freePort releases the port it found, so the server process can bind it.
        port = freePort();
        // Starts the server source file with the java launcher of the JDK running the tests;
        // stderr is merged into stdout, so one reader sees both.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/TaskServer.java", String.valueOf(port), "stubs/seed.txt").redirectErrorStream(true).start();
        // Drains the server's output until the stream closes; an undrained pipe can fill up and
        // block the process.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) serverLog.add(line);
            } catch (Exception e) {
                // the server was stopped
            }
        });
        // A daemon thread, so a reader still blocked at the end does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The server prints this line once it listens; waiting for it keeps the first request from
        // being refused.
        waitFor(() -> serverLog.contains("listening on " + port));
        // Replaces the closed-port URL from the base class; JUnit 4 runs the superclass @Before
        // method first, so this value wins.
        System.setProperty("ts3am.serverUrl", serverUrl(port));
    }

    @After
    public void stopServer() {
        // Ending the process also ends the reader's stream, and with it the reader thread.
        server.destroy();
    }

    private void login(String firm, String user, String password, boolean savePassword) {
        // The login page is opened first, so its fields are the ones being filled.
        activity.showLoginForm();
        ((EditText) view(R.id.edit_firm)).setText(firm);
        ((EditText) view(R.id.edit_username)).setText(user);
        ((EditText) view(R.id.edit_password)).setText(password);
        ((CheckBox) view(R.id.check_save_pwd)).setChecked(savePassword);
        view(R.id.button_login).performClick();
    }

    /** Waits for a dialog with this title that the app shows after the given one. */
    private AlertDialog awaitDialog(AlertDialog before, String title) throws Exception {
        // A null before accepts the first showing dialog; otherwise a new dialog must replace the
        // given one, so an old dialog still showing is not matched.
        waitFor(() -> latestDialog() != null && latestDialog() != before && latestDialog().isShowing());
        assertEquals(title, shadowOf(latestDialog()).getTitle().toString());
        return latestDialog();
    }

    private List<String> loginFile() throws Exception {
        // The login file lies in the app's internal files folder, one value per line.
        return Files.readAllLines(new File(RuntimeEnvironment.getApplication().getFilesDir(), "login").toPath());
    }

    @Test
    public void loginGreetsAndIsKeptForTheNextStart() throws Exception {
        start();
        view(R.id.main_btn_login).performClick();
        login("demo", "max", "geheim", true);
        AlertDialog greeting = awaitDialog(null, "Angemeldet");
        assertEquals("Willkommen, Max Mustermann!", message(greeting));
        assertTrue(shown(R.id.scroll_main));
        assertTrue(activity.user.loggedIn);
        assertEquals("geheim", loginFile().get(14));
        // Login creates the user's new/ folder under the firm and employee id, here demo/7.
        assertTrue(new File(userFolder() + "new/").isDirectory());

        // A second start reads the login file back into the login form.
        start();
        assertEquals("demo", ((EditText) view(R.id.edit_firm)).getText().toString());
        assertEquals("max", ((EditText) view(R.id.edit_username)).getText().toString());
        assertEquals("geheim", ((EditText) view(R.id.edit_password)).getText().toString());
        assertTrue(((CheckBox) view(R.id.check_save_pwd)).isChecked());
    }

    @Test
    public void passwordIsSavedOnlyWhenTicked() throws Exception {
        start();
        login("demo", "max", "geheim", false);
        awaitDialog(null, "Angemeldet");
        // Without a saved password, the file ends after 14 lines.
        assertEquals(14, loginFile().size());
        assertFalse(loginFile().contains("geheim"));
    }

    @Test
    public void eachRefusalShowsItsMessage() throws Exception {
        start();
        // Each row gives firm, user, password and a part of the message expected for that refusal;
        // the last row uses an unknown firm.
        String[][] refusals = {{"demo", "alt", "alt1", "Ihr Passwort ist abgelaufen"},
                {"demo", "neu", "neu1", "Ihr Passwort wurde zurückgesetzt"},
                {"demo", "max", "falsch", "ist unbekannt oder das Passwort ist falsch"},
                {"demo", "weg", "weg1", "ist abgemeldet"}, {"demo", "zu", "zu1", "ist gesperrt"},
                {"keine", "max", "geheim", "Die Firma"}};
        // Each refusal dialog must be a new one, so awaitDialog is given the previous dialog.
        AlertDialog last = null;
        for (String[] refusal : refusals) {
            login(refusal[0], refusal[1], refusal[2], false);
            last = awaitDialog(last, "Anmeldung fehlgeschlagen");
            // The received message serves as the failure text, so a mismatch shows what arrived.
            assertTrue(message(last), message(last).contains(refusal[3]));
            last.dismiss();
        }
        assertFalse(activity.user.loggedIn);
    }

    @Test
    public void takingTheNewPasswordLogsIn() throws Exception {
        start();
        login("demo", "alt", "alt1", false);
        AlertDialog expired = awaitDialog(null, "Anmeldung fehlgeschlagen");
        // The regex drops everything up to the last ": " on the line, so "a: b: x" leaves "x", the
        // new password.
        String newPassword = message(expired).replaceAll(".*: ", "");
        // The negative button takes the new password: it fills the password field and the user
        // counts as logged in.
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(newPassword, ((EditText) view(R.id.edit_password)).getText().toString());
        assertTrue(activity.user.loggedIn);

        // Submitting again with that password brings the greeting.
        view(R.id.button_login).performClick();
        assertEquals("Willkommen, Otto Alt!", message(awaitDialog(expired, "Angemeldet")));
    }

    @Test
    public void emptyFirmOrUserWarnsAndSendsNothing() throws Exception {
        start();
        // An empty firm shows the warning instead of sending a request.
        login("", "max", "geheim", false);
        assertEquals("Firma und Benutzer müssen angegeben werden.", message(latestDialog()));
        latestDialog().dismiss();
        login("demo", "", "geheim", false);
        assertTrue(latestDialog().isShowing());
        // Gives a stray request time to reach the server before the log is checked for a command
        // line.
        Thread.sleep(300);
        assertFalse(serverLog.toString().contains("command"));
    }

    @Test
    public void bindWritesTheActivityAndTellsTheServer() throws Exception {
        startWithOrders();
        // Cell 5 binds A-5: binds/0.xml with EmpID and TaskID is written at once, the list stays
        // shown, and the server is told in the background.
        cell(1, 5).performClick();
        // Bind files are numbered from 0 in an empty folder, so the next bind is 1.xml.
        String bind = new String(Files.readAllBytes(Paths.get(userFolder() + "binds/0.xml")));
        assertTrue(bind, bind.contains("<EmpID>7</EmpID><TaskID>5</TaskID>"));
        assertTrue(shown(R.id.scroll_view));
        waitFor(() -> serverLog.toString().contains("bind empId=7 taskId=5"));

        // Row 3 is E-6 with TID 6, bound this time from its view page.
        cell(3, 6).performClick();
        view(R.id.sov_button_bind).performClick();
        assertTrue(new String(Files.readAllBytes(Paths.get(userFolder() + "binds/1.xml"))).contains("<TaskID>6</TaskID>"));
        waitFor(() -> serverLog.toString().contains("bind empId=7 taskId=6"));
    }

    @Test
    public void syncSendsPendingOrdersAndFetchesTheUsersOrders() throws Exception {
        saveLogin(true);
        // Each pending folder holds one order, and the user folder holds an old order, X-99.
        task("1", "A-1001", "Schmidt", "Bäckerei Schmidt", "Heizung warten", "15.12.2026", "0").writeXML(userFolder() + "delete/");
        task("0", "N-1", "Neu", "Neu GmbH", "Neuer Auftrag", "16.12.2026", "0").writeXML(userFolder() + "new/");
        task("2", "A-1002", "Yilmaz", "Café am Markt", "Wasserhahn neu", "18.12.2026", "2").writeXML(userFolder() + "edit/");
        task("99", "X-99", "Alt", "Alt AG", "Veraltet", "01.12.2026", "0").writeXML(userFolder());
        start();
        activity.showMainPage();
        view(R.id.main_btn_sync).performClick();
        // The sync runs off the main thread, so the test waits for the toast reporting the number
        // of fetched orders.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Synchronisiert: 2 Aufträge"));

        for (String folder : new String[]{"delete/", "new/", "edit/"}) {
            // Sync empties all three pending folders.
            assertEquals(folder, 0, new File(userFolder() + folder).list().length);
        }
        String[] files = new File(userFolder()).list((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        // The user folder now holds only the fetched orders: X-99 is gone, the edited order 2
        // keeps its TID and the new order returns as 4.xml.
        assertEquals("[2.xml, 4.xml]", Arrays.toString(files));
        assertEquals("Wasserhahn neu", Tasks.loadTaskFromFile(userFolder() + "2.xml").Titel);
        assertEquals("Neuer Auftrag", Tasks.loadTaskFromFile(userFolder() + "4.xml").Titel);
        assertEquals(2, activity.tasksList.size());
        // The header row plus two order rows.
        assertEquals(3, ((TableLayout) view(R.id.salesOrderView_layout)).getChildCount());
        assertTrue(shown(R.id.scroll_view));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification and a 200 ms vibration come with the finished sync.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Again from the menu, with nothing pending.
        ShadowToast.reset();
        // The toast reset before this click makes the wait need a fresh toast; the menu sync, with
        // nothing pending, fetches the same two orders again.
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Synchronisiert: 2 Aufträge"));
        assertEquals(2, activity.tasksList.size());
        assertEquals(3, ((TableLayout) view(R.id.salesOrderView_layout)).getChildCount());
    }

    @Test
    public void syncThatFetchesNothingEmptiesTheList() throws Exception {
        saveLogin(true);
        task("1", "A-1001", "Schmidt", "Bäckerei Schmidt", "Heizung warten", "15.12.2026", "0").writeXML(userFolder() + "delete/");
        // Both server orders are pending deletion and X-98 and X-99 are local leftovers, so the
        // fetch brings nothing back.
        task("2", "A-1002", "Yilmaz", "Café am Markt", "Wasserhahn tauschen", "18.12.2026", "1").writeXML(userFolder() + "delete/");
        task("98", "X-98", "Alt", "Alt AG", "Veraltet", "01.12.2026", "0").writeXML(userFolder());
        task("99", "X-99", "Alt", "Alt AG", "Veraltet", "02.12.2026", "2").writeXML(userFolder());
        start();
        view(R.id.main_btn_sync).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Synchronisiert: 0 Aufträge"));

        assertEquals(0, activity.tasksList.size());
        TableLayout table = view(R.id.salesOrderView_layout);
        // The header row plus the single no-orders row, and every counter reads 0.
        assertEquals(2, table.getChildCount());
        assertEquals("Keine Aufträge vorhanden", ((TextView) cell(1, 0)).getText().toString());
        for (int id : new int[]{R.id.text_auftraege_sum_total, R.id.text_auftraege_sum_show, R.id.text_auftraege_sum_open,
                R.id.text_auftraege_sum_work, R.id.text_auftraege_sum_fin}) {
            assertEquals("0", ((TextView) view(id)).getText().toString());
        }
    }

    @Test
    public void deletingOneOrderByIdReachesTheServer() throws Exception {
        saveLogin(true);
        start();
        // Runs the network task by hand: setMainActivity, then delAuftrag to choose the request,
        // then execute to start it.
        NetworkAsyncTask delete = new NetworkAsyncTask();
        delete.setMainActivity(activity);
        delete.delAuftrag("demo", "max", "geheim", 2);
        delete.execute();
        // finished is polled while the looper runs, because completion comes back through it.
        waitFor(() -> delete.finished);
        assertFalse(delete.error);
        // The server log shows the request for task 2.
        assertTrue(serverLog.toString(), serverLog.contains("delete taskId=2"));
    }

    @Test
    public void unreadableAnswerOrServerDownShowsConnectionDialog() throws Exception {
        start();
        // A path the server does not serve gives an answer the app cannot read.
        System.setProperty("ts3am.serverUrl", "http://127.0.0.1:" + port + "/kein/Dienst.aspx");
        login("demo", "max", "geheim", false);
        AlertDialog unreadable = awaitDialog(null, "Keine Verbindung");
        unreadable.dismiss();

        server.destroy();
        // Waiting for the process to exit closes the port before the next try.
        server.waitFor();
        System.setProperty("ts3am.serverUrl", serverUrl(port));
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // Logs in again from the menu's login page, now against the closed port.
        view(R.id.button_login).performClick();
        waitFor(() -> latestDialog().isShowing());
        assertEquals("Keine Verbindung", shadowOf(latestDialog()).getTitle().toString());
        // Neither failure logs the user in.
        assertFalse(activity.user.loggedIn);
    }
}
