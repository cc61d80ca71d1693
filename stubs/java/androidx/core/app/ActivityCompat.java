/*
 * Stand-in for androidx.core's ActivityCompat (the library is not served here): only the member
 * that the app calls. Asks the activity itself, as androidx does on API 23 and above.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
