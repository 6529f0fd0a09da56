/*
 * Runs the whole app under Robolectric against a CihServer started for each test over a temporary
 * data folder that holds one account and one roster file. Each test launches MainActivity through
 * AppHost, usually logs in through CihAccountActivity, and then drives the app as Android would:
 * it builds each activity the app asks to start and hands that activity's result back with
 * receiveResult. Network work runs on other threads, so await alternates running the main looper
 * and sleeping until a condition holds. Badge scans arrive as broadcasts. Results are checked in
 * the preferences, in the server's folder (acks.txt and uploads) and in the grid's SQLite file.
 */
package com.garrobex.nfcleadcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cihserver.CihServer;

/** The app as Android starts it, its CIH jobs against the CIH stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The server's data root: the account, the rosters it serves, the acks it records and the
     * uploads it receives all live here.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    CihServer cih;
    MainActivity main;

    @Before
    public void startServer() throws Exception {
        File data = folder.getRoot();
        // The only account the server knows; the wrong-password test logs in with a different
        // password.
        Files.write(new File(data, "users.properties").toPath(), "demo=secret\n".getBytes());
        new File(data, "roster").mkdirs();
        // The roster the sync must fetch; its content is compared byte for byte after the
        // download.
        Files.write(new File(data, "roster/expo.sql").toPath(), "roster".getBytes());
        // Port 0 lets the server take any free port; getPort reads the chosen port back for the
        // cih_server preference.
        cih = new CihServer(data, 0);
        // the app's folders are fixed when its classes load: each test starts without the rosters an earlier one synced
        File[] synced = new File(Constants.ROSTER_PATH).listFiles();
        // listFiles returns null while the roster folder does not exist yet.
        if (synced != null) for (File file : synced) file.delete();
        // Written with commit, so the values are on disk before the app launches and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cih_server", "http://127.0.0.1:" + cih.getPort())
                // the data filter options: a duplicate is new again after a minute
                .putBoolean("filter_see_as_new", true).putInt("filter_see_as_new_value", 60).commit();
    }

    @After
    public void stopServer() {
        // Stopped after each test, so each test talks only to its own server and data folder.
        cih.stop();
    }

    /** Runs the main looper until the condition holds, while the network threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the main looper by 50 ms and sleeping 50 ms of real
        // time, so a condition gets about 10 s of real time. The assert after the loop fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppHost.idle(50);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the app; the login screen it opens first is filled in and sent, and its result handed back. */
    private Activity login(String user, String password) throws Exception {
        main = AppHost.launch();
        // The first activity the app starts must be the login screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CihAccountActivity.class.getName(), started.getComponent().getClassName());
        // Built from the intent the app itself started, so any extras it set reach the login
        // screen.
        final Activity login = Robolectric.buildActivity(CihAccountActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.editCihUser)).setText(user);
        ((EditText) login.findViewById(R.id.editCihPassword)).setText(password);
        ((Button) login.findViewById(R.id.buttonCihLogin)).performClick();
        // Returned as soon as the click is made; the server's reply comes later, so callers wait
        // for its effect.
        return login;
    }

    private void loggedIn() throws Exception {
        final Activity login = login("demo", "secret");
        // The login screen finishes on success. Its result code is then handed to the main screen
        // as if it were returning from CihAccountActivity, with no data.
        await(login::isFinishing);
        shadowOf(main).receiveResult(new Intent(main, CihAccountActivity.class), shadowOf(login).getResultCode(), null);
    }

    @Test
    public void loginIsStoredAndRostersSync() throws Exception {
        loggedIn();
        assertEquals("demo", PreferenceManager.getDefaultSharedPreferences(main).getString("cih_user", null));
        final File roster = new File(Constants.ROSTER_PATH, "expo.sql");
        // Waits for both the downloaded roster and the server's record that the app acknowledged
        // it.
        await(() -> roster.isFile() && new File(folder.getRoot(), "acks.txt").isFile());
        assertEquals("roster", new String(Files.readAllBytes(roster.toPath())));
        // The server writes one line per ACK: the user, then the file name.
        assertEquals("demo expo.sql\n", new String(Files.readAllBytes(new File(folder.getRoot(), "acks.txt").toPath())));
    }

    @Test
    public void eachRosterFileIsAckedUnderItsOwnName() throws Exception {
        Files.write(new File(folder.getRoot(), "roster/hall.sql").toPath(), "hall".getBytes());
        loggedIn();
        final File acks = new File(folder.getRoot(), "acks.txt");
        // "demo hall.sql\n" is as long as "demo expo.sql\n", 14 characters each, so 28 or more
        // characters mean both ACKs have arrived.
        await(() -> acks.length() >= 2 * "demo expo.sql\n".length()); // two ACKs
        AppHost.idle(500);
        java.util.List<String> acked = java.util.Arrays.asList(new String(Files.readAllBytes(acks.toPath())).split("\n"));
        // Sorted, because the two files may be acknowledged in either order.
        java.util.Collections.sort(acked);
        assertEquals(java.util.List.of("demo expo.sql", "demo hall.sql"), acked);
    }

    @Test
    public void aRosterFileTheServerCantServeIsPassedOver() throws Exception {
        File missing = new File(folder.getRoot(), "roster/gone.sql");
        // Served in the list the server sends at login, then deleted before the app can fetch it.
        Files.write(missing.toPath(), "gone".getBytes());
        loggedIn();
        Thread.sleep(1000); // the server has listed it; the app has not yet taken the list from its looper
        missing.delete();
        final File acks = new File(folder.getRoot(), "acks.txt");
        // the sync comes to its end, the roster it could fetch ACKed
        await(() -> acks.isFile() && com.garrobex.nfcleadcapture.cih.CihEngine.getInstance().returnIslFiles().isEmpty());
        // Only the roster that could be fetched is acknowledged; the deleted one is skipped, not
        // retried.
        assertEquals("demo expo.sql\n", new String(Files.readAllBytes(acks.toPath())));
    }

    @Test
    public void builtInReaderScanOpensTheForm() throws Exception {
        // With the device model set to TC75, the app must accept the built-in scanner's broadcast
        // as a scan.
        org.robolectric.shadows.ShadowBuild.setModel("TC75");
        loggedIn();
        // The same 17 comma-separated values scan() builds: a name, f1 to f15, and an email.
        main.sendBroadcast(new Intent("TC75-barcode-scan").putExtra("com.symbol.datawedge.data_string", "Gil,f1,f2,f3,f4,f5,f6,f7,f8,f9,f10,f11,f12,f13,f14,f15,gil@example.org"));
        await(() -> {
            // peek leaves the intent queued, so the condition can be checked again on every round.
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && FormViewActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void duplicateFilterKeepsWhatItSawAcrossSettings() throws Exception {
        loggedIn();
        // Applying the form gives the duplicate filter its first sighting of this badge.
        applyForm(scan("Fay", "fay@example.org"));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        // Returns from Settings with RESULT_OK, as the user pressing back would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null); // back from Settings
        // No form opens for the repeat scan, so the filter still remembers the badge after
        // Settings.
        assertNull(scan("Fay", "fay@example.org"));
    }

    @Test
    public void crashOnAWorkerThreadIsHandedOnToTheAppsHandler() throws Exception {
        main = AppHost.launch();
        // Launching installs the app's own handler in place of the saved Android default.
        assertTrue(com.garrobex.serialdevicemanager.devicemanager.SdmHandler.androidDefaultUEH instanceof com.garrobex.nfcleadcapture.utils.GlobalExceptionHandler);
        final java.util.List<Throwable> handed = new java.util.ArrayList<>();
        // in its place, as the app's handler ends the process
        com.garrobex.serialdevicemanager.devicemanager.SdmHandler.androidDefaultUEH = (thread, e) -> handed.add(e);
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker crash"); });
        worker.start();
        // Java runs a thread's uncaught-exception handler before the thread ends, so after join
        // the handler has already run.
        worker.join();
        // The app's handler passes the crash on to whatever androidDefaultUEH holds at that
        // moment.
        assertEquals("worker crash", handed.get(0).getMessage());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        final Activity login = login("demo", "guess");
        final TextView message = login.findViewById(R.id.textCihMessage);
        // The failure shows up as a message starting with "Error" on the login screen, which stays
        // open.
        await(() -> message.getText().toString().startsWith("Error"));
        assertTrue(!login.isFinishing());
        // A refused login leaves no user stored.
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("cih_user", null));
    }

    /** A badge scan from the NFC helper app, as its broadcast delivers it. */
    private Intent scan(String name, String email) {
        StringBuilder fields = new StringBuilder(name);
        for (int i = 1; i < 16; i++) fields.append(",f").append(i);
        main.sendBroadcast(new Intent(MainActivity.SM_BCAST_NFC_SCAN).putExtra("scan", fields + "," + email));
        // Lets the app's receiver handle the broadcast before the started activity is checked.
        AppHost.idle(100);
        // Null when the app opened no activity, which is how a filtered duplicate shows up.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The form opened for a scan, applied as the user does, its result handed back to the app. */
    private FormViewActivity applyForm(Intent form) {
        FormViewActivity activity = Robolectric.buildActivity(FormViewActivity.class, form).setup().get();
        // Applies the form through its menu item, as the user would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.apply));
        AppHost.idle(100);
        // A form that is waiting for input, such as a missing email, stays open and has no result
        // to hand back yet.
        if (activity.isFinishing()) {
            shadowOf(main).receiveResult(form, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        return activity;
    }

    private int gridRows() {
        GridFragment grid = (GridFragment) main.getSupportFragmentManager().findFragmentByTag("grid_fragment");
        // Each grid is stored in its own SQLite file, named after the grid, in the app's data
        // folder.
        String path = Constants.FOLDER_PATH + "/" + grid.getCurrentGridName() + ".sql";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM data", null)) {
            return c.getCount();
        } finally {
            // Closed after the cursor, because the try-with-resources closes the cursor before
            // this finally block runs.
            db.close();
        }
    }

    @Test
    public void scanBecomesGridRowAndItsDuplicateIsDropped() throws Exception {
        loggedIn();
        // Counted first, because the grid may already hold rows when the test starts.
        int before = gridRows();
        Intent form = scan("Ada", "ada@example.org");
        assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());
        applyForm(form);
        assertEquals(before + 1, gridRows());
        assertNull(scan("Ada", "ada@example.org"));
        // A dropped duplicate is announced to the user with this toast.
        assertEquals("Data filtered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyEmailAsksForIt() throws Exception {
        loggedIn();
        // With an empty email, applying the form does not finish it; it asks for the email in a
        // dialog tagged "abc".
        FormViewActivity form = applyForm(scan("Bob", ""));
        assertTrue(!form.isFinishing());
        EmailDialogFragment ask = (EmailDialogFragment) form.getSupportFragmentManager().findFragmentByTag("abc");
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText("bob@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(form.isFinishing());
        // The email typed into the dialog is carried in the form's "values" result.
        assertTrue(java.util.Arrays.asList(shadowOf(form).getResultIntent().getStringArrayExtra("values")).contains("bob@example.org"));
    }

    @Test
    public void gridUploadsToCih() throws Exception {
        loggedIn();
        applyForm(scan("Cy", "cy@example.org"));
        GridFragment grid = (GridFragment) main.getSupportFragmentManager().findFragmentByTag("grid_fragment");
        // The server stores an upload under the grid's name with a .zip suffix.
        final File upload = new File(folder.getRoot(), "uploads/" + grid.getCurrentGridName() + ".zip");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_to_cloud));
        await(upload::isFile);
    }

    @Test
    public void toolbarOpensTheScannersAndTheDrawerTheSettings() throws Exception {
        loggedIn();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.btscan));
        // The scanner button opens the serial device manager's screen.
        assertEquals(DeviceManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        // The device_id preference shows the app's device ID as its summary.
        assertEquals(Constants.DEVICE_ID, fragment.findPreference("device_id").getSummary());
    }

    /** Fills the latest dialog's field and presses OK. */
    private static void answer(String text) {
        // A platform AlertDialog, unlike the support-library dialogs elsewhere in this test.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editLogPassword)).setText(text);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    @Test
    public void sendLogUploadsTheZippedLogToCih() throws Exception {
        loggedIn();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Clicks the preference at its position in the root adapter, as a tap on the list would;
        // this opens the log-sending screen.
        fragment.getPreferenceScreen().onItemClick(null, null, indexOf(fragment, "settings_send_log"), 0);
        Activity send = Robolectric.buildActivity(com.garrobex.nfcleadcapture.utils.ForceCloseActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        send.findViewById(R.id.buttonYes).performClick();
        // The prompts are answered in the order they appear: first "booth 7", then "logpass", both
        // typed into the same field id.
        answer("booth 7");
        answer("logpass");
        final File uploads = new File(folder.getRoot(), "uploads");
        // Any file arriving in the server's uploads folder counts as the log upload.
        await(() -> uploads.list().length > 0);
        assertTrue(uploads.list()[0].endsWith(".zip"));
    }

    private static int indexOf(PreferenceFragment fragment, String key) {
        // Walks every row of the root adapter, including rows that are not Preferences; throws an
        // AssertionError naming the key when no preference has it.
        for (int i = 0; i < fragment.getPreferenceScreen().getRootAdapter().getCount(); i++) {
            Object item = fragment.getPreferenceScreen().getRootAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) return i;
        }
        throw new AssertionError(key);
    }

    @Test
    public void dataFilterOptionsAreAppliedAndKeptForTheNextStart() throws Exception {
        loggedIn();
        DataFilterOptionsActivity options = Robolectric.buildActivity(DataFilterOptionsActivity.class).setup().get();
        options.findViewById(R.id.radioDontPostDuplicatedDB).performClick();
        // Pressing back is what applies the chosen option.
        options.onBackPressed();
        // The "never post duplicates from the database" option switches the app-wide filter to the
        // persistent kind.
        assertTrue(App.m_DataFilter instanceof com.garrobex.nfcleadcapture.utils.PersistentDataFilter);
        // MainActivity reads the filter settings from the default preferences when it starts
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("filter_never_post_dup_db", false));
    }

    @Test
    public void missingNfcHelperIsOfferedUntilTheUserSaysNotToAsk() throws Exception {
        // With NFC present and the helper app not installed, launching shows an offer to get it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        main = AppHost.launch();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) offer.findViewById(R.id.dontAskAgain)).setChecked(true);
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        // Declining with "don't ask again" ticked turns the check off for later starts.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("nfc_check_pref_key", true));
    }

    @Test
    public void modeSwitchesOnlyWhileTheGridIsEmpty() throws Exception {
        Files.write(new File(folder.getRoot(), "roster/RFIDJL-17_SolutionOptions.sql").toPath(), "options".getBytes());
        loggedIn();
        // The switch to SIO mode is tried only after this roster has been synced.
        await(() -> new File(Constants.ROSTER_PATH, "RFIDJL-17_SolutionOptions.sql").isFile());
        applyForm(scan("Dee", "dee@example.org"));
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Refused while the grid holds a row, so the RFID mode stays checked.
        main.onNavigationItemSelected(drawer.findItem(R.id.menu_nav_mode_rfid_sio));
        assertTrue(drawer.findItem(R.id.menu_nav_mode_rfid).isChecked());
        // clear the grid, then the switch is allowed
        main.onOptionsItemSelected(new RoboMenuItem(R.id.clear_grid));
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        GridFragment grid = (GridFragment) main.getSupportFragmentManager().findFragmentByTag("grid_fragment");
        // Taken before the grid is cleared, while the grid's current name still points at this
        // file.
        File leads = new File(Constants.FOLDER_PATH, grid.getCurrentGridName() + ".sql");
        clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        assertTrue(!leads.exists()); // the grid's file goes with its leads
        main.onNavigationItemSelected(drawer.findItem(R.id.menu_nav_mode_rfid_sio));
        // With the grid empty, the same switch now succeeds.
        assertTrue(drawer.findItem(R.id.menu_nav_mode_rfid_sio).isChecked());
    }

    @Test
    public void editedRowIsWrittenBack() throws Exception {
        loggedIn();
        applyForm(scan("Eve", "eve@example.org"));
        GridFragment grid = (GridFragment) main.getSupportFragmentManager().findFragmentByTag("grid_fragment");
        // the user long-presses the first row and picks the form view
        ((com.garrobex.nfcleadcapture.grid.GridMagic) ReflectionHelpers.getField(grid, "m_Grid")).setSelectedRow(1);
        grid.onContextItemSelected(new RoboMenuItem(R.id.form_view));
        Intent edit = shadowOf(main).getNextStartedActivity();
        FormViewEditActivity form = Robolectric.buildActivity(FormViewEditActivity.class, edit).setup().get();
        ListView fields = (ListView) form.findViewById(R.id.item_info_list);
        // The adapter builds the first field's row view, so the edit goes through the same view
        // the user would type into.
        android.view.View row = fields.getAdapter().getView(0, null, fields);
        ((EditText) row.findViewById(R.id.textValue)).setText("Eva");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.apply));
        // The edit result is handed to the main screen, which writes it back to the stored row.
        shadowOf(main).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(lastRow(), lastRow().contains("Eva,"));
    }

    @Test
    public void nameWithAnApostropheIsStoredAsScanned() throws Exception {
        loggedIn();
        applyForm(scan("O'Neil", "oneil@example.org"));
        // The apostrophe is kept as scanned, between the neighbouring values.
        assertTrue(lastRow(), lastRow().contains(",O'Neil,"));
    }

    /** The grid's last stored row, its values joined by commas. */
    private String lastRow() {
        GridFragment grid = (GridFragment) main.getSupportFragmentManager().findFragmentByTag("grid_fragment");
        String path = Constants.FOLDER_PATH + "/" + grid.getCurrentGridName() + ".sql";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM data", null)) {
            // The newest row is the last one the query returns.
            c.moveToLast();
            StringBuilder values = new StringBuilder();
            // Every column is read as text and followed by a comma, so values a and b give "a,b,".
            for (int i = 0; i < c.getColumnCount(); i++) values.append(c.getString(i)).append(',');
            return values.toString();
        } finally {
            db.close();
        }
    }

    @Test
    public void recreatedMainScreenListensForScansOnce() throws Exception {
        main = AppHost.launch();
        // Recreating the screen must not leave the first instance's scan receiver registered next
        // to the new one.
        main.recreate();
        AppHost.idle(1000);
        // Exactly one registered receiver may handle the scan broadcast; two would handle every
        // scan twice.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(MainActivity.SM_BCAST_NFC_SCAN)).count());
    }
}
