package nz.co.norrivio.updater;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import updateserver.UpdateServer;

/**
 * Plays the device's and the user's part around UpdateActivity: the stand-in update server behind
 * Java's proxy settings (its key trusted for HTTPS), the device's hardware ID, the permission grants
 * and the launch.
 */
class AppRun implements AutoCloseable {
    static final String SAMPLE_SERIAL = "5a1e0c0ffee0d001";
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.INTERNET};

    final UpdateServer server;
    /**
     * Taken at construction so that close() can put the JVM's default back.
     */
    private final SSLSocketFactory systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    final Application app = RuntimeEnvironment.getApplication();
    final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    ActivityController<UpdateActivity> controller;
    UpdateActivity activity;

    AppRun(Path www, String serial) throws IOException, GeneralSecurityException {
        server = new UpdateServer(www);
        // Plain HTTP goes through server.port() and HTTPS through tunnelPort(), both on loopback,
        // so the app's requests to any host reach the test server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        // The server's client sockets accept its key, so HTTPS through the tunnel completes its
        // handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSockets());
        // The serial is stored as ANDROID_ID; the info dialog shows it back as "Hardware ID".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, serial);
    }

    AppRun grantAll() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return this;
    }

    /**
     * Launches the app by its launcher intent, then waits for the check that starts with it. The
     * device already holds one download, so the app's own get ids above 0, as on a device.
     */
    UpdateActivity launch(boolean auto) {
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://other.example/earlier.bin")));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (auto) {
            intent.putExtra("AUTO", true);
        }
        // setup() takes the activity through create, start and resume, so its first check has
        // begun when this returns.
        controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        activity = controller.get();
        awaitCheck();
        return activity;
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.textView3)).getText().toString();
    }

    /** Idles the main looper, bounded, until the status label has left "Connecting to update server". */
    void awaitCheck() {
        // This matches the exact label text; if the wording changes, every call waits out the full
        // bound.
        await(() -> !status().equals("Connecting to update server"));
    }

    static void await(BooleanSupplier done) {
        // A 15 s bound; on timeout await returns without failing, so the caller's own assertions
        // report what went wrong.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check runs work the app posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // The sleep gives background threads, such as network calls, time to progress
                // between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    ShadowDownloadManager.ShadowRequest download(long id) {
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    /**
     * Waits until the app has enqueued this many downloads, gives each one this status, then waits
     * for the app to end its download run: it starts the installer, returned here (null if it doesn't).
     */
    Intent endDownloads(int count, int status) {
        // count + 1 because launch() enqueued one download of its own first.
        await(() -> shadowOf(downloads).getRequestCount() == count + 1);
        // Ids 1 to count are the app's downloads; id 0 is the one launch() enqueued.
        for (long id = 1; id <= count; id++) {
            download(id).setStatus(status);
        }
        return awaitStarted();
    }

    /** Waits for the app to start an activity, and returns its intent (null if none within the bound). */
    Intent awaitStarted() {
        Intent[] started = new Intent[1];
        // The array carries the intent out of the lambda; getNextStartedActivity removes it from
        // the queue, so each started intent is returned once.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Each row of a list as shown once expanded: name, state, versions and the description where shown. */
    List<String> rows(int listId) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(listId)).getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Used only as the parent for inflating rows; it is never attached to the window.
        FrameLayout parent = new FrameLayout(activity);
        // No adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            View group = adapter.getGroupView(i, true, null, parent);
            // Each group has its details in child 0, the only child read.
            View child = adapter.getChildView(i, 0, true, null, parent);
            String row = text(group, R.id.name_label) + " | " + text(group, R.id.state_label)
                    + " | " + text(child, R.id.currentv_label) + " | " + text(child, R.id.newv_label);
            TextView description = child.findViewById(R.id.description_label);
            if (description.getVisibility() == View.VISIBLE) {
                row += " | " + description.getText();
            }
            rows.add(row);
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Override
    public void close() {
        // Closing clears the proxy properties and restores the socket factory, so a later AppRun
        // in the same JVM does not send requests to a closed server.
        server.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
    }
}
