/*
 * Checks a remote update server for the apps and files assigned to this device, lists them in two
 * expandable lists, and downloads and installs them. A worker thread fetches a list of device
 * groups, picks the first group whose devices include this device's serial, and parses that
 * group's update file into app and file lists held in fields. The UI thread then reads installed
 * and saved versions and refreshes the lists. Files are fetched directly and their versions saved
 * to a JSON file on external storage. APKs go through DownloadManager, are polled each second, and
 * are installed one per resume.
 */
package nz.co.norrivio.updater;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONStringer;

public class UpdateActivity extends Activity {

	/**
	 * Built while the activity is constructed on the UI thread, so worker threads can post list
	 * updates and refreshes through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Filled by doBackgroundComms from the parsed update file; refresh sorts it in place and the
	 * file adapter holds it.
	 */
	private ArrayList<FileUpdate> fileUpdates;
	/**
	 * Filled by doBackgroundComms; the app adapter, the poller and the install steps all walk this
	 * one list.
	 */
	private ArrayList<AppUpdate> appUpdates;
	private UpdateAdapter appAdap;
	private UpdateAdapter fileAdap;
	/**
	 * Set true once a fetched update file carries a company id; nothing in this class sets it back
	 * to false.
	 */
	private boolean autoConfigAvailable;
	private ExpandableListView appListView;
	private ExpandableListView fileListView;
	private TextView statusLabel;
	/**
	 * Recomputed by checkDownloadedFiles on each refresh; downloadUpdates uses it to decide
	 * whether to fetch files.
	 */
	private boolean fileUpdatesAvail;
	/**
	 * Recomputed by checkInstalledApps on each refresh; downloadUpdates uses it to decide whether
	 * to enqueue APKs.
	 */
	private boolean appUpdatesAvail;
	/**
	 * Set when APK downloads are enqueued and cleared by checkAllDownloadsComplete; it ends the
	 * polling loop, stops downloadFiles from restoring the UI, and stops onResume from installing
	 * mid-download.
	 */
	private boolean downloadsRunning;
	/**
	 * True only when the launching intent carries AUTO; then a check downloads at once or finishes
	 * the activity.
	 */
	private boolean auto;
	/**
	 * The last parsed update file; saveConfigurationFile writes its configuration fields.
	 */
	private UpdateFile uf;
	/**
	 * Null until the options menu is built, hence the null checks before it is enabled or
	 * disabled.
	 */
	private MenuItem refreshButton;
	private String [] permissions = new String[] {Manifest.permission.READ_PHONE_STATE};
	private static final int REQUEST_WRITE_STORAGE = 112;
	public static final int REQUEST_READ_PHONE_STATE = 202;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The progress feature must be requested before setContentView, and
		// setProgressBarIndeterminateVisibility depends on it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Log.d("UA", "OnCreate");
		setupCrashlytics();
        setContentView(R.layout.activity_update);
		auto = getIntent().getBooleanExtra("AUTO", false);
		Log.d("UpdateActivity", "Auto: " + auto);
		statusLabel = findViewById(R.id.textView3);
		appListView = findViewById(R.id.appListView);
		appListView.setGroupIndicator(null);
		fileListView = findViewById(R.id.fileListView);
		fileListView.setGroupIndicator(null);

		// Below Marshmallow permissions are granted at install time, so the check starts straight
		// away.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Marshmallow and above
			if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED){
				// the update check continues once the permission result arrives
				ActivityCompat.requestPermissions(this, permissions, REQUEST_READ_PHONE_STATE);
				return;
			}
			// With phone state granted, the storage request is shown but the update check starts
			// without waiting for its result.
			checkWritePermission();
		}
		checkForUpdates();
    }

	/**
	 * Asks for the whole storage, network and audio set in one dialog, and only when external read
	 * access is missing. Its result returns with REQUEST_WRITE_STORAGE and holds no
	 * READ_PHONE_STATE entry, so it doesn't start a check.
	 */
	private void checkWritePermission(){
		boolean hasPermission = ( ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			ActivityCompat.requestPermissions(UpdateActivity.this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET},
					REQUEST_WRITE_STORAGE);
		}
	}

	/**
	 * The two arrays are walked in parallel, grantResults[i] belonging to permissions[i]. A
	 * granted READ_PHONE_STATE re-tags crash reports and starts the update check; after the
	 * phone-state request, granted or not, the storage request follows.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for(int i=0;i<permissions.length;i++){
			String permission = permissions[i];
			int grantResult = grantResults[i];
			if(permission.equals(Manifest.permission.READ_PHONE_STATE) && grantResult == PackageManager.PERMISSION_GRANTED){
				setupCrashlytics();
				checkForUpdates();
			}
		}
		if (requestCode == REQUEST_READ_PHONE_STATE) {
			checkWritePermission();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
		Log.d("UA", "OnStart");
    }

    @Override
	protected void onStop() {
		super.onStop();
		Log.d("UA", "OnStop");
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		Log.d("UA", "OnRestart");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("UpdateActivity", "New intent called");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.updater, menu);
		refreshButton = menu.findItem(R.id.action_refresh);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Refresh reruns the whole server check, not only the local version scan.
	    if (item.getItemId() == R.id.action_refresh) {
		    checkForUpdates();
		    return true;
	    }
		if (item.getItemId() == R.id.action_info) {
			showInfoDialog();
			return true;
		}
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the hardware id, plus config buttons chosen by two states: config on offer and not on
	 * disk gives Download; on offer and on disk gives Delete and Override. With no config on offer
	 * only Ok is shown.
	 */
	private void showInfoDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Information");
		StringBuilder message = new StringBuilder();
		message.append("Hardware ID: ");
		message.append(DeviceInfo.SERIAL(this));
		if(autoConfigAvailable && !isConfigFilePresent()){
			message.append("\n\nAutomatic configuration file available for this device.");
			b.setPositiveButton("Download config", (dialog, which) -> saveConfigurationFile());
		}
		else if(autoConfigAvailable && isConfigFilePresent()){
			message.append("\n\nAutomatic configuration file already on device.");
			b.setNeutralButton("Delete config", (dialog, which) -> {
				// Same path that isConfigFilePresent and saveConfigurationFile use.
				File source = new File(Environment.getExternalStorageDirectory(), "adr_autoconfig.config");
				source.delete();
			});
			b.setPositiveButton("Override config", (dialog, which) -> saveConfigurationFile());
		}
		b.setMessage(message.toString());
		b.setNegativeButton("Ok", null);
		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Shows the connecting state, runs the network work on a new thread, then returns to the UI
	 * thread. On success auto mode downloads or finishes, and manual mode may offer the config
	 * file. On failure the message is shown in red and the lists stay as they were.
	 */
	private void checkForUpdates() {
		Log.d("UpdateAc", "Checking for updates, auto " + auto);
		statusLabel.setText("Connecting to update server");
		statusLabel.setTextColor(getResources().getColor(R.color.green));
		setProgressBarIndeterminateVisibility(true);
		if(refreshButton != null){
			refreshButton.setEnabled(false);
		}

		new Thread(() -> {
			// Sets appUpdates, fileUpdates, uf and autoConfigAvailable from this thread; the UI
			// work below runs only after it returns.
			String error = doBackgroundComms();
			if (error == null) {
				runOnUiThread(() -> {
					setProgressBarIndeterminateVisibility(false);
					if(refreshButton != null){
						refreshButton.setEnabled(true);
					}
					// the check brought new lists: the adapters are made anew for them
					appAdap = null;
					fileAdap = null;
					refresh();
					Log.d("UpdateActivity", "Checking after UI refresh, auto " + auto);
					// In auto mode any app or file update starts the download at once, with no
					// user step.
					if (auto && (appUpdatesAvail || fileUpdatesAvail)) {
						downloadUpdates();
					}
					else if (auto) {
						Toast.makeText(UpdateActivity.this, "No updates available", Toast.LENGTH_SHORT).show();
						Log.d("UpdateAc", "No updates, finishing");
						finish();
					}
					else if (!isConfigFilePresent() && autoConfigAvailable) {
						promptDownloadAutoconfig();
					}
				});
			} else {
				runOnUiThread(() -> {
					setProgressBarIndeterminateVisibility(false);
					if(refreshButton != null){
						refreshButton.setEnabled(true);
					}
					statusLabel.setText("Failed: " + error);
					statusLabel.setTextColor(getResources().getColor(R.color.red));
				});

			}
		}).start();
	}
	
	/**
	 * Acts on the flags set by the last refresh.
	 */
	public void downloadButtonPressed(View v) {
		downloadUpdates();
	}

	/**
	 * Runs on a worker thread and returns null on success or a short message for the status label.
	 * The devices list is a JSON array of groups; the matched group's file field names the update
	 * file, fetched from the same server folder. For example, a file field of "shop.json" is
	 * appended to that folder path.
	 */
	protected String doBackgroundComms() {
		Log.d("UpdateAc", "Starting background comms");
		URL url;
		InputStream fis;
		JsonReader reader;
		Group g;
		try {
			url = new URL("https://comms.updates.example/apk/new_updater/devices.txt");
			fis = url.openConnection().getInputStream();
			reader = new JsonReader(new InputStreamReader(fis));
			g = findMyGroup(reader);
			reader.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			return "Failed to get devices file";
		}

		// Cleared first, so a failed or groupless check leaves no earlier update file for
		// saveConfigurationFile to write.
		uf = null;
		if (g != null) {
			try {
				url = new URL("https://comms.updates.example/apk/new_updater/" + g.getFile());
				fis = url.openConnection().getInputStream();
				reader = new JsonReader(new InputStreamReader(fis));
				uf = getUpdateFile(reader);
				reader.close();
				fis.close();

				if (uf == null) {
					return "Failed to get update file";
				} else {
					reader.close();
					appUpdates = uf.getAppUpdates();
					fileUpdates = uf.getFileUpdates();
				}
			} catch (IOException e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
				return "Failed to get update file";
			}
		} else {
			return "Group not found";
		}

		Log.d("UpdateAc", "Checking config");
		// Only the company id decides whether a config is on offer; the other config fields may
		// still be null.
		if (uf.getCompanyId() != null) {
			autoConfigAvailable = true;
			Log.d("UpdateAc", "Config available");
		} else {
			Log.d("UpdateAc", "No config available");
		}

		return null;
	}

	private UpdateFile getUpdateFile(JsonReader reader) throws IOException {
		return new UpdateFile(reader, true, this);
	}

	/**
	 * The whole array is read before matching, so the reader reaches endArray even when the match
	 * comes early. The first group that lists the serial wins; null leads to "Group not found".
	 */
	private Group findMyGroup(JsonReader reader) throws IOException {
		ArrayList<Group> groups = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
            Group g = readGroup(reader);
            groups.add(g);
		}
		reader.endArray();

		for(Group g : groups){
			if(g.containsDevice(DeviceInfo.SERIAL(this))){
				return g;
			}
		}
		return null;
	}

	/**
	 * Reads one group object. A JSON null devices value falls to skipValue and leaves the group's
	 * devices unset; unknown keys are skipped, so extra server fields don't break parsing.
	 */
	private Group readGroup(JsonReader reader) throws IOException {
		Group g = new Group();
		reader.beginObject();
		while (reader.hasNext()) {
			String fname = reader.nextName();
			if ("name".equals(fname)) {
				g.setName(reader.nextString());
			} else if ("file".equals(fname)) {
				g.setFile(reader.nextString());
			} else if ("devices".equals(fname) && reader.peek() != JsonToken.NULL) {
				ArrayList<String> devices = new ArrayList<>();
				reader.beginArray();
				while (reader.hasNext()) {
					devices.add(reader.nextString());
				}
				reader.endArray();
				g.setDevices(devices);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return g;
	}

	/**
	 * The config file sits at the root of external storage.
	 */
	private boolean isConfigFilePresent() {
		File source = new File(Environment.getExternalStorageDirectory(), "adr_autoconfig.config");
		return source.exists();
	}

	/**
	 * Returns the installed version code narrowed to int, or 0 when the package isn't installed;
	 * checkInstalledApps uses that 0 to skip the icon.
	 */
	private int getVersionCode(String packageName) {
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return (int) PackageInfoCompat.getLongVersionCode(packageInfo);
		} catch (PackageManager.NameNotFoundException ignored) {
			return 0;
		}
	}

	/**
	 * Null when the package isn't installed.
	 */
	private String getVersionName(String packageName) {
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
			return null;
		}
	}

	/**
	 * Disables both buttons, then on one worker thread enqueues the APKs first and fetches the
	 * files after, in that order.
	 */
	private void downloadUpdates() {
		findViewById(R.id.button1).setEnabled(false);
		setProgressBarIndeterminateVisibility(true);
		if(refreshButton != null){
			refreshButton.setEnabled(false);
		}

		new Thread(() -> {
			if (appUpdatesAvail) {
				startAppDownloads();
			}
			if (fileUpdatesAvail) {
				downloadFiles();
			}
		}).start();
		
	}

	/**
	 * Runs on the download worker thread. Each file that needs an update is fetched in turn, then
	 * every version is saved. The UI is restored here only when no APK downloads run; otherwise
	 * doAppInstall restores it.
	 */
	protected void downloadFiles() {
		Log.d("updac", "starting file dl");
		for (FileUpdate fupd : fileUpdates) {
			Log.d("updac", "cheking " + fupd.getName());
			if (fupd.isUpdateRequired()) {
				Log.d("updac", "downloading " + fupd.getName());
				downloadFile(fupd);
			} else {
				Log.d("updac", "no dl required " + fupd.getName());
			}
		}
		saveFileVersions();

		
		if (!downloadsRunning) {
			// Posted to the UI thread because this method runs on the worker.
			handler.post(() -> {
				setProgressBarIndeterminateVisibility(false);
				refreshButton.setEnabled(true);
				refresh();
			});
		}
	}

	/**
	 * "sd" and any unknown location go to the external storage root, and "dbai" to a fixed system
	 * folder. The whole body is buffered in memory before the old file is deleted, so a failed
	 * fetch leaves the file in place. On success the current version moves to the new one for
	 * saveFileVersions to record; on failure it stays.
	 */
	private void downloadFile(FileUpdate fupd) {
		String filename = fupd.getName();
		File f;
		if ("sd".equals(fupd.getLocation())) {
			f = new File(Environment.getExternalStorageDirectory().getPath(), filename);
		} else if ("dbai".equals(fupd.getLocation())) {
			f = new File("/enterprise/device/settings/datawedge/autoimport", filename);
		} else {
			f = new File(Environment.getExternalStorageDirectory().getPath(), filename);
		}
		try (InputStream fis = new URL(fupd.getUrl()).openConnection().getInputStream()) {
			BufferedInputStream bis = new BufferedInputStream(fis);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			byte[] data = new byte[10000];
			int current;

			while ((current = bis.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, current);
			}

			f.delete();
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(buffer.toByteArray());
			}
			fupd.setCurrentVersionNumber(fupd.getNewVersionCode());
		} catch (IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Writes a JSON array such as [{"filename":"a.txt","location":"sd","version":3}] to
	 * updater_file_versions at the storage root. readFileVersions reads it back by these keys.
	 * Errors are only logged and sent to crash reporting.
	 */
	private void saveFileVersions() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer = stringer.array();
			for (FileUpdate fupd : fileUpdates) {
				stringer = stringer.object();
				stringer = stringer.key("filename");
				stringer = stringer.value(fupd.getName());
				stringer = stringer.key("location");
				stringer = stringer.value(fupd.getLocation());
				stringer = stringer.key("version");
				// a file whose download failed keeps its old version, so the next check offers it again
				stringer = stringer.value(fupd.isUpdateRequired() ? fupd.getCurrentVersionCode() : fupd.getNewVersionCode());
				stringer = stringer.endObject();
			}
			stringer = stringer.endArray();
			String file = stringer.toString();
			File f = new File(Environment.getExternalStorageDirectory(), "updater_file_versions");
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(file.getBytes());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}  catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the download worker thread. downloadsRunning is set before downloadFiles runs on
	 * this same thread, so that method leaves the UI to the APK path. The poller gets its own
	 * thread so file downloads aren't held up.
	 */
	private void startAppDownloads() {
		downloadsRunning = true;
		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		for (AppUpdate apd : appUpdates) {
			if (apd.isUpdateRequired()) {
				if(apd.isReinstallRequired()){
					// The uninstall dialog opens and returns at once; the download is enqueued
					// without waiting for the user's choice.
					uninstallApp(apd);
				}
				startAppDownload(dm, apd);
			}
		}
		new Thread(this::checkAppProgress).start();
	}

	private void uninstallApp(AppUpdate apd){
		Uri packageURI = Uri.parse("package:"+apd.getPackageName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}

	/**
	 * Polls each enqueued download once a second until checkAllDownloadsComplete clears the flag.
	 * Progress -1 marks a removed or failed download and 100 a finished one; pending or paused
	 * leaves it unchanged. A running one shows a percentage: 2,500,000 of 10,000,000 bytes gives
	 * 25.
	 */
	protected void checkAppProgress() {
		Log.d("UpdAc", "Startring checkProgress");
    	while (downloadsRunning) {
    		Log.d("UpdAc", "Start of loop");
		    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		    for (AppUpdate apd : appUpdates) { 
		    	Log.d("UpdAc", "Checking " + apd.getAppName() );
		    	if (apd.isUpdateRequired()) {
				    // A zero id means nothing was enqueued for this app.
				    if (apd.getDownloadId() != 0) {
				    	Log.d("UpdAc", "Querying " + apd.getAppName());
					    DownloadManager.Query q = new DownloadManager.Query();
					    q.setFilterById(apd.getDownloadId());
					    Cursor c = dm.query(q);
					    if (!c.moveToFirst()) {
					    	apd.setProgress(-1);
						    Log.d("UpdAc", "Removed " + apd.getAppName());
					    } else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					    	apd.setProgress(100);
						    Log.d("UpdAc", "Succ " + apd.getAppName());
					    } else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
					    	int bytes_downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						    int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						    // The long cast keeps bytes times 100 from overflowing int on large
						    // APKs; an unknown or zero total shows 0.
						    int dl_progress = bytes_total > 0 ? (int) ((long) bytes_downloaded * 100 / bytes_total) : 0;
						    apd.setProgress(dl_progress);	
						    Log.d("UpdAc", "Running " + apd.getAppName() + " " + apd.getProgress());
					    } else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
					    	apd.setProgress(-1);
						    Log.d("UpdAc", "Fail " + apd.getAppName());
					    }
					    c.close();
					    // Adapter changes must run on the UI thread.
					    handler.post(() -> appAdap.notifyDataSetChanged());
				    }
		    	}
		    }
		    checkAllDownloadsComplete();
		    // a pause between polls, so the UI thread isn't flooded with refreshes
		    try {
			    Thread.sleep(1000);
		    } catch (InterruptedException e) {
			    e.printStackTrace();
		    }
    	}
	}

	/**
	 * A download counts as done at progress 100 or -1, and the 100s are flagged ready to install.
	 * When all are done the flag is cleared, so the polling loop ends after this pass. After a
	 * four-second wait the first install starts on the UI thread. Apps that need no update are
	 * ignored.
	 */
	private void checkAllDownloadsComplete() {
		boolean allComplete = true;
		for (AppUpdate apd : appUpdates) {
			if (apd.isUpdateRequired() && apd.getProgress() != -1 && apd.getProgress() < 100) {
				allComplete = false;
			} else if (apd.isUpdateRequired() && apd.getProgress() == 100) {
				apd.setReadyToInstall(true);
			}
		}
		if (allComplete) {
			downloadsRunning = false;
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(this::doAppInstall);
		}
	}
	
	/**
	 * Restores the progress and refresh controls once APK downloads end, then starts the first
	 * install.
	 */
	private void doAppInstall() {
		setProgressBarIndeterminateVisibility(false);
		refreshButton.setEnabled(true);
		Log.d("UpdateActivity", "Calling install an app from do app install");
		installAnApp();
	}
	
	/**
	 * Installs only the first ready app and clears its flag. onResume calls this again on each
	 * resume once downloads are over, so with three ready apps the rest follow one per resume.
	 */
	private void installAnApp() {
		for (AppUpdate apt : appUpdates) {
			Log.d("UpdateActivity", "Checking " + apt.getAppName());
			if (apt.isUpdateRequired() && apt.getReadyToInstall()) {
				Log.d("UpdateActivity", apt.getAppName() + " is ready to install");
				installApp(apt);
				apt.setReadyToInstall(false);
				break;
			}
		}
	}

	private void installApp(AppUpdate apt) {
		// The same public Downloads path that startAppDownload gives DownloadManager.
		String apkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + apt.getFileName();
		ApkInstaller.installApplication(this, apkPath);
	}
	
	/**
	 * Removes any earlier copy at the path installApp will read, then enqueues the request and
	 * keeps its id for the poller.
	 */
	private void startAppDownload(DownloadManager dm, AppUpdate apd) {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apd.getFileName());
		f.delete();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apd.getUrl()));
		request.setTitle("Downloading " + apd.getFileName());
		request.setDescription(apd.getAppName() + " update");
		request.setVisibleInDownloadsUi(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apd.getFileName());
		apd.setDownloadId(dm.enqueue(request));
	}

	/**
	 * Shown after a manual check; Yes writes the config file from the last update file.
	 */
	private void promptDownloadAutoconfig() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Download Autoconfig?");
		b.setMessage("An automatic configuration file is available for this device. Would you like to use this config?");
		b.setPositiveButton("Yes", (dialog, which) -> saveConfigurationFile());
		b.setNegativeButton("No", null);
		b.setIconAttribute(android.R.attr.alertDialogIcon);
		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Does nothing until an update file is loaded; otherwise the existing config is replaced. Only
	 * non-null fields become keys, so a file with just a unit id and company id gives an object
	 * with only "unit_id" and "company_id".
	 */
	protected void saveConfigurationFile() {
		File f = new File(Environment.getExternalStorageDirectory(), "adr_autoconfig.config");
		if (uf != null) {
			f.delete();
			
		JSONStringer stringer = new JSONStringer();
		try {
			stringer = stringer.object();
			if (uf.getUnitId() != null) {
				stringer = stringer.key("unit_id");
				stringer = stringer.value(uf.getUnitId());
			}
			if (uf.getCompanyId() != null) {
				stringer = stringer.key("company_id");
				stringer = stringer.value(uf.getCompanyId());
			}
			if (uf.getCompanyPassword() != null) {
				stringer = stringer.key("company_password");
				stringer = stringer.value(uf.getCompanyPassword());
			}
			if (uf.getCommsUrl() != null) {
				stringer = stringer.key("comms_url");
				stringer = stringer.value(uf.getCommsUrl());
			}		
			if (uf.getNextTicket() != null) {
				stringer = stringer.key("next_ticket");
				stringer = stringer.value(uf.getNextTicket());
			}
			if (uf.getMaxTicket() != null) {
				stringer = stringer.key("max_ticket");
				stringer = stringer.value(uf.getMaxTicket());
			}
			if (uf.getNextWarning() != null) {
				stringer = stringer.key("next_warning");
				stringer = stringer.value(uf.getNextWarning());
			}
			if (uf.getMaxWarning() != null) {
				stringer = stringer.key("max_warning");
				stringer = stringer.value(uf.getMaxWarning());
			}
			stringer.endObject();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(stringer.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		} catch (IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}	
		}
	}

	/**
	 * After a finished check and with no APK downloads running, each resume rereads versions and
	 * installs the next ready app.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("UpdateActivity", "OnResume");
		if ((appUpdates != null) && (fileUpdates != null) && (!downloadsRunning)) {
			Log.d("UpdateActivity", "Refreshing and try to install");
			refresh();
			installAnApp();
		}
	}
	
	/**
	 * Runs on the UI thread. Empty lists show a spinner, then app versions are read, both lists
	 * are sorted and their adapters built or notified, then file versions are read. The status
	 * text and download button follow the two flags. Adapters are rebuilt only after a new check
	 * sets them to null.
	 */
	private void refresh() {
		Log.d("UA", "Refresh method start");
		statusLabel.setText("Checking if update required");
        statusLabel.setTextColor(getResources().getColor(R.color.green));
		setLoadList(appListView);
        setLoadList(fileListView);

		checkInstalledApps();
		// Sorting in place keeps the same list objects the adapters hold.
		Collections.sort(appUpdates);
		Collections.sort(fileUpdates);

		if (appAdap == null) {
			appAdap = new UpdateAdapter(appUpdates, this);
			appListView.setAdapter(appAdap);
		} else {
			appAdap.notifyDataSetChanged();
		}
		setLoadListEnd(appListView, "No apps available");
		
		
		checkDownloadedFiles();
		if (fileAdap == null) {
			fileAdap = new UpdateAdapter(fileUpdates, this);
			fileListView.setAdapter(fileAdap);
		} else {
			fileAdap.notifyDataSetChanged();
		}
		setLoadListEnd(fileListView, "No files available");

		if (appUpdatesAvail || fileUpdatesAvail) {
			statusLabel.setText("Updates available");
			statusLabel.setTextColor(getResources().getColor(R.color.orange));
			findViewById(R.id.button1).setEnabled(true);
		} else {
            statusLabel.setText("No updates available");
            statusLabel.setTextColor(getResources().getColor( R.color.green));
			findViewById(R.id.button1).setEnabled(false);
		}
		Log.d("UA", "Refresh method end");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("UA", "OnDestroy");
	}

	/**
	 * With no version file every current version becomes 0 and file updates are flagged without a
	 * per-file check; an unreadable file does the same and shows a toast. Otherwise files absent
	 * from the version file keep their present versions.
	 */
	private void checkDownloadedFiles() {
		fileUpdatesAvail = false;
		File f = new File(Environment.getExternalStorageDirectory(), "updater_file_versions");
		if (!f.exists()) {
			for (FileUpdate fu : fileUpdates) {
				fu.setCurrentVersionNumber(0);
			}
			fileUpdatesAvail = true;
		} else {
			try {
				FileReader fr = new FileReader(f);
				JsonReader reader = new JsonReader(fr);
				readFileVersions(reader);
				reader.close();
				fr.close();

				for (FileUpdate fu : fileUpdates) {
					Log.d("REFRESH", "Checking " + fu.getName() + " " + fu.getCurrentVersionCode() + " " + fu.getNewVersionCode());
					if (fu.isUpdateRequired()) {
						Log.d("REFRESH", "Avail " + fu.getName());
						fileUpdatesAvail = true;
					}
				}
			} catch (FileNotFoundException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
				Toast.makeText(this, "Version file corrupted", Toast.LENGTH_SHORT).show();
				for (FileUpdate fu : fileUpdates) {
					fu.setCurrentVersionNumber(0);
				}
				fileUpdatesAvail = true;
			}
		}
	}

	/**
	 * Keys may come in any order and unknown ones are skipped. A missing version reads as 0, and
	 * entries that match no current update are ignored.
	 */
	private void readFileVersions(JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			String name = null, location = null;
			int version = 0;
			while (reader.hasNext()) {
				String fname = reader.nextName();
				switch (fname) {
					case "filename":
						name = reader.nextString();
						break;
					case "location":
						location = reader.nextString();
						break;
					case "version":
						version = reader.nextInt();
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			FileUpdate fu = getUpdate(name, location);
			if (fu != null) {
				fu.setCurrentVersionNumber(version);
			}
		}
		reader.endArray();
	}

	/**
	 * Matches on name and location together, so one name at two locations gives two entries.
	 */
	private FileUpdate getUpdate(String name, String location) {
		for (FileUpdate fu : fileUpdates) {
			if (fu.getName().equals(name) && fu.getLocation().equals(location)) {
				return fu;
			}
		}
		return null;
	}

	/**
	 * Reads each app's version code and name from the package manager; the icon is fetched only
	 * when installed, that is when the code is above 0.
	 */
	private void checkInstalledApps() {
		appUpdatesAvail = false;
		for (AppUpdate aupd : appUpdates) {
			aupd.setCurrentVersionCode(getVersionCode(aupd.getPackageName()));
			if (aupd.getCurrentVersionCode() > 0) {
				aupd.setIcon(getIcon(aupd.getPackageName()));
			}
			aupd.setCurrentVersionName(getVersionName(aupd.getPackageName()));
			if (aupd.isUpdateRequired()) {
				appUpdatesAvail = true;
			}
		}
	}

	/**
	 * Null when the package isn't found.
	 */
	private Drawable getIcon(String packageName) {
		Drawable icon = null;
		PackageManager pm = getPackageManager();
		try {
			icon = pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return icon;
	}

	/**
	 * A spinner as the empty view while loading; setLoadListEnd swaps it for text once the adapter
	 * is set.
	 */
	private void setLoadList(ListView lv) {
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		lv.setEmptyView(progressBar);
	}

	private void setLoadListEnd(ListView lv, String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		lv.setEmptyView(tv);
	}

	/**
	 * Called in onCreate and again when READ_PHONE_STATE is granted, so crash reports carry the
	 * hardware id.
	 */
	private void setupCrashlytics(){
		FirebaseCrashlytics.getInstance().setCustomKey("HARDWARE_ID", DeviceInfo.SERIAL(this));
	}
}
