/*
 * Opens an APK at a file path in the system installer through a view intent.
 */
package nz.co.norrivio.updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer
 *
 */
public class ApkInstaller {

    public static void installApplication(Context con, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK lets a Context that is not an Activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        con.startActivity(intent);
    }
}
