package nz.co.norrivio.updater;

import android.app.DownloadManager;
import android.content.Intent;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches UpdateActivity on Robolectric's device against the stand-in update
 * server, then prints the status and both lists; in auto mode it then ends the app's downloads and
 * tells which APK the installer was started for. Not a test: run it as
 * mvn -q test -Dtest=UpdaterLauncher [-Dupdates=DIR] [-Dserial=ID] [-Dauto=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterLauncher {

    @Test
    public void run() throws Exception {
        // Defaults are the sample folder, relative to the working directory, and the sample
        // serial.
        String www = System.getProperty("updates", "stubs/server/www");
        String serial = System.getProperty("serial", AppRun.SAMPLE_SERIAL);
        // try-with-resources closes the run, clearing the proxy settings it set.
        try (AppRun run = new AppRun(Paths.get(www), serial).grantAll()) {
            // True only when the system property "auto" is "true", ignoring case.
            boolean auto = Boolean.getBoolean("auto");
            run.launch(auto);
            List<String> apps = run.rows(R.id.appListView);
            System.out.println("Status: " + run.status());
            System.out.println("Apps:");
            apps.forEach(row -> System.out.println("  " + row));
            System.out.println("Files:");
            run.rows(R.id.fileListView).forEach(row -> System.out.println("  " + row));
            // Counts the app rows that are not Installed; endDownloads waits for exactly this many
            // downloads.
            int downloads = (int) apps.stream().filter(row -> !row.contains(" | Installed | ")).count();
            if (auto && downloads > 0) {
                // Robolectric's DownloadManager fetches nothing: each download ends here as a device's would
                Intent installer = run.endDownloads(downloads, DownloadManager.STATUS_SUCCESSFUL);
                System.out.println("Installer started for " + installer.getData().getPath());
            }
        }
    }
}
