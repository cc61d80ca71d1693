/*
 * Mutable record of one app update as shown in the update list: app and version names, version
 * codes, icon, description, download id, progress and a ready flag. A current version code of 0 is
 * shown as not installed. isUpdateRequired compares the two codes. compareTo uses only that flag
 * to put pending updates ahead of the rest. isReinstallRequired checks the current code against
 * the uninstallBelow threshold.
 */
package nz.co.norrivio.updater;

import android.graphics.drawable.Drawable;

/**
 * Models a App Update, including various information required to successfully push the update
 *
 */
public class AppUpdate implements Update,Comparable<AppUpdate>{
    private boolean readyToInstall;
    private String fileName,packageName,appName,url,newVersionName,currentVersionName,description;
    private int newVersionCode,currentVersionCode,uninstallBelow,progress,urgentBelow;
    private Drawable icon;
    private long downloadId;



    public void setReadyToInstall(boolean rdi) {
        this.readyToInstall = rdi;
    }



    public int getUninstallBelow() {
        return uninstallBelow;
    }

    public void setUninstallBelow(int uninstallBelow) {
        this.uninstallBelow = uninstallBelow;
    }


    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public String getNewVersionName() {
        return newVersionName;
    }


    public void setNewVersionName(String newVersionName) {
        this.newVersionName = newVersionName;
    }
    public String getCurrentVersionName() {
        return this.currentVersionName;
    }
    public void setCurrentVersionName(String currentVersionName) {
        this.currentVersionName = currentVersionName;
    }
    public int getNewVersionCode() {
        return newVersionCode;
    }


    public void setNewVersionCode(int newVersionCode) {
        this.newVersionCode = newVersionCode;
    }


    public int getCurrentVersionCode() {
        return currentVersionCode;
    }


    public void setCurrentVersionCode(int currentVersionCode) {
        this.currentVersionCode = currentVersionCode;
    }
    public boolean isUpdateRequired() {
        // The test is strictly greater: new 12 with current 12 needs nothing, while current 0 with
        // any positive new code needs an update.
        return (newVersionCode>currentVersionCode);
    }
    public String getCurrentVersionString() {
        // A code of 0 shows Not installed, whatever the version name holds.
        if (currentVersionCode != 0) return "v" + currentVersionName;
        else return "Not installed";
    }
    public String getNewVersionString() {
        return "v"+newVersionName;
    }

    public String getName() {
        return appName;
    }

    public String getDescription() {
        return this.description;
    }

    public int getUrgentBelow() {
        return urgentBelow;
    }

    public void setUrgentBelow(int urgentBelow) {
        this.urgentBelow = urgentBelow;
    }


    /**
     * The adapter shows the progress bar only for values strictly between 0 and 100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
    public int getProgress() {
        return this.progress;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIcon(Drawable d) {
        this.icon = d;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Natural ordering is that updates come first
     */
    public int compareTo(AppUpdate another) {
        // Version codes play no part beyond this flag: this pending against another not pending
        // gives -1, the reverse gives 1, and two alike give 0.
        if (another.isUpdateRequired() && isUpdateRequired()) {
            return 0;
        } else if (another.isUpdateRequired()) {
            return 1;
        } else {
            return isUpdateRequired() ? -1 : 0;
        }
    }

    public void setDownloadId(long id) {
        this.downloadId = id;
    }
    public long getDownloadId() {
        return this.downloadId;
    }

    public boolean getReadyToInstall() {
        return this.readyToInstall;
    }

    public boolean isReinstallRequired() {
        // Needs a code above 0 that is still below uninstallBelow: current 5 with uninstallBelow 7
        // gives true, and current 0 always gives false.
        return (this.currentVersionCode > 0 && this.uninstallBelow>this.currentVersionCode);
    }
}
