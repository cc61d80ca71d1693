/*
 * Robolectric tests that drive UpdateActivity through AppRun. Each launch points the app at a
 * server folder, either the sample or a temporary folder built by depot(), and at a hardware ID.
 * The tests then check the status label, the app and file lists, the dialogs, the files written to
 * external storage, and the downloads and activities the app starts. Every launch closes the
 * previous AppRun first, and the @After method closes the last one, so the global proxy properties
 * and the default socket factory are put back between runs.
 */
package nz.co.norrivio.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * A relative path, so it resolves against the working directory and the tests expect to run
     * from the project root.
     */
    private static final Path SAMPLE = Paths.get("stubs/server/www");
    /**
     * Folder under the server root that holds the devices, group and settings files.
     */
    private static final String FOLDER = "apk/new_updater/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The current run, replaced by launch() and closed by close(); install() and the assertions
     * read it.
     */
    private AppRun run;

    @After
    public void close() {
        // Null when a test ended before it built a run.
        if (run != null) {
            run.close();
        }
    }

    private UpdateActivity launch(Path www, String serial, boolean auto) throws Exception {
        // AppRun records the socket factory it finds as the one to restore, so the previous run
        // must restore the default before the next one is built.
        if (run != null) {
            run.close();
        }
        run = new AppRun(www, serial).grantAll();
        return run.launch(auto);
    }

    /** A server folder holding the sample's devices file and this group file for the Depot group. */
    private Path depot(String groupFile) throws Exception {
        // Each call gets a fresh folder. The devices and settings files come from the sample so
        // that the hardware ID still leads to the Depot group, and only depot.json takes the given
        // text.
        Path www = tmp.newFolder().toPath();
        Files.createDirectories(www.resolve(FOLDER));
        Files.copy(SAMPLE.resolve(FOLDER + "devices.txt"), www.resolve(FOLDER + "devices.txt"));
        Files.copy(SAMPLE.resolve(FOLDER + "depot_settings.txt"), www.resolve(FOLDER + "depot_settings.txt"));
        Files.write(www.resolve(FOLDER + "depot.json"), groupFile.getBytes());
        return www;
    }

    /**
     * Prefix the server logs for the app's own HTTPS requests for the devices and group files; the
     * entries below give plain http URLs for downloads.
     */
    private static final String URL = "https://comms.updates.example/" + FOLDER;
    /**
     * A file entry with a name, location "sd", version 3 and a download URL; the file-download
     * test also uses a renamed copy of it for a file the server lacks.
     */
    private static final String SETTINGS_FILE = "{\"filename\": \"depot_settings.txt\", \"location\": \"sd\", \"version\": 3,"
            + " \"url\": \"http://comms.updates.example/apk/new_updater/depot_settings.txt\"}";
    /**
     * An app entry for the updater's own package at version code 1; the refresh test raises it to
     * 5.
     */
    private static final String UPDATER_APP = "{\"package\": \"nz.co.norrivio.updater\", \"name\": \"Updater\","
            + " \"version_code\": 1, \"version_name\": \"1.0\", \"filename\": \"updater.apk\","
            + " \"url\": \"http://comms.updates.example/apk/new_updater/updater.apk\"}";

    /**
     * Registers the package with Robolectric's package manager, and the version name is the code
     * plus ".0", so 7 gives "7.0". It reads run.app, so a run must already exist.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        shadowOf(run.app.getPackageManager()).installPackage(info);
    }

    /**
     * Idles the main looper after the click, so the work the click posts is done before the test
     * checks its result.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Keeps only the name and state of each row: "Updater | Update | Current: v1.0 | ..." becomes
     * "Updater Update".
     */
    private static List<String> states(List<String> rows) {
        return rows.stream().map(row -> row.substring(0, row.indexOf(" | Current:")).replace(" | ", " ")).collect(Collectors.toList());
    }

    @Test
    public void launchListsEachUpdateWithItsStateFromInstalledVersions() throws Exception {
        // With nothing installed and no versions file, Scanner, Logbook and the settings file are
        // New, and Updater is Update because the current v1.0 is behind the available v1.1.
        launch(SAMPLE, AppRun.SAMPLE_SERIAL, false);
        assertEquals(Arrays.asList(URL + "devices.txt", URL + "depot.json"), run.server.requests);
        assertEquals("Updates available", run.status());
        assertEquals(Arrays.asList("Updater Update", "Scanner New", "Logbook New"), states(run.rows(R.id.appListView)));
        assertEquals(Arrays.asList("depot_settings.txt New"), states(run.rows(R.id.fileListView)));

        // With Scanner at 7 and Logbook at 9, and a versions file listing the settings file at
        // version 3, the rows read Installed or Reinstall, and the expected order of the apps
        // changes too.
        install("com.example.scanner", 7);
        install("com.example.logbook", 9);
        Files.write(external("updater_file_versions").toPath(),
                "[{\"filename\":\"depot_settings.txt\",\"location\":\"sd\",\"version\":3}]".getBytes());
        launch(SAMPLE, AppRun.SAMPLE_SERIAL, false);
        assertEquals(Arrays.asList("Updater Update", "Logbook Reinstall", "Scanner Installed"), states(run.rows(R.id.appListView)));
        assertEquals(Arrays.asList("depot_settings.txt Installed"), states(run.rows(R.id.fileListView)));
    }

    @Test
    public void checkFailuresAreShown() throws Exception {
        // An empty folder has no devices file, the second ID finds no group, and the third leads
        // to a group whose update file the sample doesn't serve.
        launch(tmp.newFolder().toPath(), AppRun.SAMPLE_SERIAL, false);
        assertEquals("Failed: Failed to get devices file", run.status());
        launch(SAMPLE, "0000000000000000", false);
        assertEquals("Failed: Group not found", run.status());
        launch(SAMPLE, "0ff1ce0000000001", false);
        assertEquals("Failed: Failed to get update file", run.status());
    }

    @Test
    public void expandedRowShowsVersionsAndDescriptionForAppsOnly() throws Exception {
        // rows() adds the description only when its label is visible, and it is shown for the app
        // row but not for the file row.
        launch(SAMPLE, AppRun.SAMPLE_SERIAL, false);
        assertEquals("Updater | Update | Current: v1.0 | Available: v1.1 | Checks for updates faster",
                run.rows(R.id.appListView).get(0));
        assertEquals("depot_settings.txt | New | Current: Not on device | Available: v3",
                run.rows(R.id.fileListView).get(0));
    }

    @Test
    public void refreshPicksUpAChangedUpdateFile() throws Exception {
        // With version_code 1 the row reads Installed; after the file is rewritten with 5 and the
        // refresh item is clicked, the same row reads Update.
        Path www = depot("{\"apps\": [" + UPDATER_APP + "], \"files\": []}");
        launch(www, AppRun.SAMPLE_SERIAL, false);
        assertEquals(Arrays.asList("Updater Installed"), states(run.rows(R.id.appListView)));

        Files.write(www.resolve(FOLDER + "depot.json"),
                ("{\"apps\": [" + UPDATER_APP.replace("\"version_code\": 1", "\"version_code\": 5") + "], \"files\": []}").getBytes());
        shadowOf(run.activity).clickMenuItem(R.id.action_refresh);
        run.awaitCheck();
        assertEquals(Arrays.asList("Updater Update"), states(run.rows(R.id.appListView)));
    }

    @Test
    public void infoShowsHardwareIdAndConfigButtons() throws Exception {
        // In this group the dialog offers Download config, and its positive button writes
        // adr_autoconfig.config to external storage.
        launch(SAMPLE, AppRun.SAMPLE_SERIAL, false);
        shadowOf(run.activity).clickMenuItem(R.id.action_info);
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Hardware ID: " + AppRun.SAMPLE_SERIAL));
        assertEquals("Download config", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(info, AlertDialog.BUTTON_POSITIVE);
        assertTrue(external("adr_autoconfig.config").exists());

        // Once that file exists the button reads Override config, and the neutral button deletes
        // the file.
        shadowOf(run.activity).clickMenuItem(R.id.action_info);
        info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Override config", info.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(info, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(external("adr_autoconfig.config").exists());

        // With the group file replaced by an empty one, the message is only the hardware ID and
        // the config button is hidden.
        launch(depot("{\"apps\": [], \"files\": []}"), AppRun.SAMPLE_SERIAL, false);
        shadowOf(run.activity).clickMenuItem(R.id.action_info);
        info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hardware ID: " + AppRun.SAMPLE_SERIAL, shadowOf(info).getMessage().toString());
        assertEquals(android.view.View.GONE, info.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void autoconfigPromptWritesThisDevicesConfig() throws Exception {
        // For this ID the prompt comes up on launch; accepting it writes a JSON config whose
        // fields are read back below.
        launch(SAMPLE, "5a1e0c0ffee0d002", false);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Autoconfig?", shadowOf(prompt).getTitle().toString());
        click(prompt, AlertDialog.BUTTON_POSITIVE);

        JSONObject config = new JSONObject(new String(Files.readAllBytes(external("adr_autoconfig.config").toPath())));
        assertEquals("D2", config.getString("unit_id"));
        assertEquals("2001", config.getString("next_ticket"));
        assertEquals("2999", config.getString("max_ticket"));
        assertEquals("601", config.getString("next_warning"));
        assertEquals("699", config.getString("max_warning"));
        assertEquals("norrivio-depot", config.getString("company_id"));
        assertEquals("depot-pass", config.getString("company_password"));
        assertEquals("http://comms.updates.example/comms", config.getString("comms_url"));
    }

    @Test
    public void downloadFetchesFilesAndRecordsTheirVersions() throws Exception {
        // The same entry renamed to missing.txt, which the server doesn't have.
        String missing = SETTINGS_FILE.replace("depot_settings.txt", "missing.txt");
        launch(depot("{\"apps\": [" + UPDATER_APP + "], \"files\": [" + SETTINGS_FILE + ", " + missing + "]}"), AppRun.SAMPLE_SERIAL, false);
        assertEquals("Updates available", run.status());
        run.activity.findViewById(R.id.button1).performClick();
        // The run has ended once the versions file exists and button1 is enabled again.
        AppRun.await(() -> external("updater_file_versions").exists() && run.activity.findViewById(R.id.button1).isEnabled());

        // the file that the server lacks stays to be fetched; the other is recorded
        assertEquals(Arrays.asList("missing.txt New", "depot_settings.txt Installed"), states(run.rows(R.id.fileListView)));
        // The status stays Updates available because missing.txt is still New.
        assertEquals("Updates available", run.status());
        // The fetched file has the same content as the sample's and is saved under its own name in
        // external storage.
        assertEquals(new String(Files.readAllBytes(SAMPLE.resolve(FOLDER + "depot_settings.txt"))),
                new String(Files.readAllBytes(external("depot_settings.txt").toPath())));
        assertTrue(new String(Files.readAllBytes(external("updater_file_versions").toPath())).contains("\"version\":3"));
    }

    @Test
    public void downloadFetchesAppsThenStartsTheInstallerForEach() throws Exception {
        // Built by hand rather than through launch(), so that Logbook is installed before the
        // activity starts.
        run = new AppRun(SAMPLE, AppRun.SAMPLE_SERIAL).grantAll();
        install("com.example.logbook", 9);
        run.launch(false);
        run.activity.findViewById(R.id.button1).performClick();
        // Four requests: the one AppRun enqueues before launching, plus one per app, so the app's
        // ids run from 1 to 3 in list order (Updater, Scanner, Logbook).
        AppRun.await(() -> shadowOf(run.downloads).getRequestCount() == 4);

        // Logbook at 9 is the Reinstall case, so the first activity started is the system
        // uninstall for its package.
        Intent uninstall = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.logbook", uninstall.getDataString());
        // Each APK is downloaded to the public Downloads folder under its filename.
        String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        assertEquals(downloadsDir + "/updater.apk", run.download(1).getDestination().getPath());
        assertEquals("http://comms.updates.example/apk/new_updater/logbook.apk", run.download(3).getUri().toString());

        run.downloads.remove(2); // the user removes Scanner's download from the notification
        // With download 2 removed, finishing 1 and 3 ends the run, and the installer starts for
        // the first APK only.
        run.download(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        run.download(3).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent installer = run.awaitStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloadsDir + "/updater.apk", installer.getData().getPath());

        // The next installer starts only after a pause and resume, as when the user comes back
        // from the first install.
        run.controller.pause().resume();
        assertEquals(downloadsDir + "/logbook.apk", shadowOf(run.activity).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void autoModeFinishesWhenNothingIsNew() throws Exception {
        // With an empty versions array and a group whose only app is installed, auto mode finds
        // nothing new, shows a toast and finishes.
        Files.write(external("updater_file_versions").toPath(), "[]".getBytes());
        UpdateActivity activity = launch(depot("{\"apps\": [" + UPDATER_APP + "], \"files\": []}"), AppRun.SAMPLE_SERIAL, true);
        assertEquals("No updates available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoModeDownloadsWithoutTheButton() throws Exception {
        // In auto mode the app enqueues the three downloads without a click; once all succeed it
        // starts the installer and the activity stays open.
        launch(SAMPLE, AppRun.SAMPLE_SERIAL, true);
        assertEquals(Intent.ACTION_VIEW, run.endDownloads(3, DownloadManager.STATUS_SUCCESSFUL).getAction());
        assertFalse(run.activity.isFinishing());
    }

    @Test
    public void checkWaitsForThePhoneStatePermission() throws Exception {
        // No grantAll here, so without READ_PHONE_STATE the app asks for it and sends nothing to
        // the server.
        run = new AppRun(SAMPLE, AppRun.SAMPLE_SERIAL);
        UpdateActivity activity = run.launch(false);
        assertTrue(run.server.requests.isEmpty());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(run.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The grant and the callback are both made by hand, using the activity's own request code.
        activity.onRequestPermissionsResult(UpdateActivity.REQUEST_READ_PHONE_STATE,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run.awaitCheck();
        assertEquals("Updates available", run.status());
        assertEquals(URL + "devices.txt", run.server.requests.get(0));

        // the storage permissions are asked for next, once: a denial is not asked again
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // One denial for each requested permission, so the results array matches the permissions
        // array in length.
        int[] denied = new int[storage.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, denied);
        assertSame(storage, shadowOf(activity).getLastRequestedPermission());
    }
}
