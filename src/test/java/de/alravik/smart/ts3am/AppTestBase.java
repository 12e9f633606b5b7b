package de.alravik.smart.ts3am;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the host does, on mounted external storage, and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MainActivity activity;

    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No test reaches the firm's address: by default the app talks to a closed local port.
        System.setProperty("ts3am.serverUrl", serverUrl(freePort()));
    }

    protected static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static String serverUrl(int port) {
        return "http://127.0.0.1:" + port + "/TimeView_Intern/mod/smartphone/Default.aspx";
    }

    /** The intent inside the chooser that the app started last. */
    protected Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Writes the app's "login" file: firm demo, employee 7, password saved. */
    protected void saveLogin(boolean loggedIn) throws Exception {
        String[] lines = {"1", "demo", "Demo Haustechnik GmbH", "7", "max", "Max", "Mustermann", "1", "3",
                "17.12.2026 08:00:00", "17.12.2026 08:00:01", "11", String.valueOf(loggedIn), "true", "geheim"};
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("login", 0)) {
            out.write(String.join("\n", lines).getBytes());
        }
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    protected String userFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DAKO/3AM/demo/7/";
    }

    /** A task as the server sends it; State "0" open. */
    protected static Tasks task(String tid, String number, String sureName, String firm, String title, String date, String state) {
        Tasks t = new Tasks();
        t.TID = tid;
        t.EmpID = "7";
        t.CustID = "100";
        t.TaskNumber = number;
        t.SureName = sureName;
        t.FirstName = "Anna";
        t.Firm = firm;
        t.Titel = title;
        t.Date = date;
        t.State = state;
        t.WorkTime = "135";
        return t;
    }

    /** Saves a server order (TID 5, user folder), a new one (new/) and an edited one (TID 6, edit/), then starts. */
    protected void startWithOrders() throws Exception {
        saveLogin(true);
        task("5", "A-5", "Schmidt", "Bäckerei", "Heizung", "15.12.2026", "0").writeXML(userFolder());
        task("0", "N-1", "Neu", "Neu GmbH", "Neuer", "16.12.2026", "1").writeXML(userFolder() + "new/");
        task("6", "E-6", "Edit", "Edit KG", "Geändert", "17.12.2026", "2").writeXML(userFolder() + "edit/");
        start();
    }

    /** Cell of a list row; row 1 is the first order, cells 5 to 9 are bind, view, file, edit, delete. */
    protected View cell(int row, int cell) {
        return ((TableRow) ((TableLayout) view(R.id.salesOrderView_layout)).getChildAt(row)).getChildAt(cell);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds; background work comes back through it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
