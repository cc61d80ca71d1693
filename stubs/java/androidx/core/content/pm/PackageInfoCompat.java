/*
 * Stand-in for androidx.core's PackageInfoCompat (the library is not served here): only the member
 * that the app calls.
 */
package androidx.core.content.pm;

import android.content.pm.PackageInfo;
import android.os.Build;

public class PackageInfoCompat {

    public static long getLongVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }
}
