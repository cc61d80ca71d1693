/*
 * Named group of device serial numbers with a file string attached; containsDevice scans the list
 * with equals, so a match must be exact and case-sensitive.
 */
package nz.co.norrivio.updater;

import java.util.ArrayList;

public class Group {
    private String name,file;

    private ArrayList<String> devices = new ArrayList<String>();

    public void addDevice(String sn) {
        this.devices.add(sn);
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean containsDevice(String serialno) {
        for (String chDev : devices) {
            // serialno is the receiver of equals, so it must not be null.
            if (serialno.equals(chDev)) return true;
        }
        return false;
    }

    public void setDevices(ArrayList<String> devices) {
        this.devices = devices;
    }

    public String getFile() {
        return this.file;
    }
}
