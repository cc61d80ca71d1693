/*
 * Version record for one file on the device, offered through the same Update contract as app
 * updates so one adapter can list both. Versions are plain ints, where 0 means the file is not on
 * the device. isUpdateRequired and compareTo depend only on whether the new number is greater than
 * the current one.
 */
package nz.co.norrivio.updater;

import android.util.Log;

public class FileUpdate implements Update,Comparable<FileUpdate>{

    private String fileName,location,url;

    private int currentVersionNumber,newVersionNumber;

    public boolean isUpdateRequired() {
        // Current 0 with new 3 needs an update; current 3 with new 3 does not.
        return (newVersionNumber > currentVersionNumber);
    }

    public void setCurrentVersionNumber(int currentVersionNumber) {
        this.currentVersionNumber = currentVersionNumber;
    }

    public void setNewVersionNumber(int newVersionNumber) {
        this.newVersionNumber = newVersionNumber;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * If version number is 0, it doesnt exist on device
     */
    public String getCurrentVersionString() {
        if (currentVersionNumber == 0) return "Not on device";
        else return "v"+currentVersionNumber;
    }

    public String getNewVersionString() {
        return "v"+newVersionNumber;
    }

    public String getName() {
        return fileName;
    }

    /**
     * No descriptions for files
     */
    public String getDescription() {
        // The adapter hides the description row when this returns null.
        return null;
    }

    public int getCurrentVersionCode() {
        // Returns 0 for an absent file, which makes the adapter label the row New when an update
        // is pending.
        return currentVersionNumber;
    }


    public String getLocation() {
        return this.location;
    }

    /**
     * Same rule as AppUpdate: 0 when both or neither need an update, 1 when only the other does,
     * and -1 when only this one does.
     */
    public int compareTo(FileUpdate another) {
        Log.d("FU","Comparing files");
        if (another.isUpdateRequired() && isUpdateRequired()) {
            return 0;
        } else if (another.isUpdateRequired()) {
            return 1;
        } else {
            return isUpdateRequired() ? -1 : 0;
        }
    }

    public int getNewVersionCode() {
        return newVersionNumber;
    }

    public String getUrl() {
        return url;
    }
}
