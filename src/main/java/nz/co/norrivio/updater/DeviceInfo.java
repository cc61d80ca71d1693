package nz.co.norrivio.updater;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * Utility for retrieving info specific to this current device
 *
 */
public class DeviceInfo {


    /**
     * Requested with request code 200 when getSerial would lack permission.
     */
    private static String[] permissions = {Manifest.permission.READ_PHONE_STATE};


    /**
     * Returns UNKNOWN on API 26 to 28 while READ_PHONE_STATE is not granted. That path casts con
     * to Activity in order to request it.
     */
    public static String SERIAL(Context con) {
        // Android versions 29 and above use the Android ID
        String s = "UNKNOWN";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            s = Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (con != null && con.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {//getSerial requires READ_PHONE_STATE
                ActivityCompat.requestPermissions((Activity) con, permissions, 200);//Asynchronous, so the serial stays unknown for this call
            } else {
                s = Build.getSerial();
            }
        } else {
            // Below API 26 this reads the static field, with no permission check.
            s = Build.SERIAL;
        }
        return s;
    }
}
