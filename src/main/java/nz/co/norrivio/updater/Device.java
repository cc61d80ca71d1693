/*
 * Plain mutable holder for six string values of one device: serial number, unit id, and next and
 * maximum values for tickets and warnings. Nothing is checked or converted: each setter stores its
 * argument as given, and each getter returns it, or null until it is set.
 */
package nz.co.norrivio.updater;

public class Device {
    private String serialNo,unitId,nextTicket,maxTicket,nextWarning,maxWarning;

    public String getSerialNo() {
        return serialNo;
    }
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
    public String getUnitId() {
        return unitId;
    }
    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
    public String getNextTicket() {
        return nextTicket;
    }
    public void setNextTicket(String nextTicket) {
        this.nextTicket = nextTicket;
    }
    public String getNextWarning() {
        return nextWarning;
    }
    public void setNextWarning(String nextWarning) {
        this.nextWarning = nextWarning;
    }
    public String getMaxTicket() {
        return maxTicket;
    }
    public void setMaxTicket(String maxTicket) {
        this.maxTicket = maxTicket;
    }
    public String getMaxWarning() {
        return maxWarning;
    }
    public void setMaxWarning(String maxWarning) {
        this.maxWarning = maxWarning;
    }
}
