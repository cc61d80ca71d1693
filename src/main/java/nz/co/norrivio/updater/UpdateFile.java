/*
 * Builds an update description from a single JSON object read through an Android JsonReader, in
 * one pass inside the constructor. It keeps the top-level company and comms values. It keeps lists
 * of app and file updates. From the devices array it keeps only the entry whose serial matches
 * this device, copied in through setDevice. Once constructed, the object holds the parsed values
 * and the getters return them. The reader is left just past the object's closing brace.
 */
package nz.co.norrivio.updater;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class UpdateFile {

	// Config properties
	private String companyId;
	private String companyPassword;
	private String commsUrl;
	/**
	 * unitId and the four ticket and warning fields below are filled only by setDevice, so they
	 * stay null when devices is absent, null or not read, or when no entry matches this device.
	 */
	private String unitId;
	private String nextTicket;
	private String maxTicket;
	private String nextWarning;
	private String maxWarning;
	
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyPassword() {
		return companyPassword;
	}

	public void setCompanyPassword(String companyPassword) {
		this.companyPassword = companyPassword;
	}

	public String getNextTicket() {
		return nextTicket;
	}

	public void setNextTicket(String nextTicket) {
		this.nextTicket = nextTicket;
	}

	public String getMaxTicket() {
		return maxTicket;
	}

	public void setMaxTicket(String maxTicket) {
		this.maxTicket = maxTicket;
	}

	public String getNextWarning() {
		return nextWarning;
	}

	public void setNextWarning(String nextWarning) {
		this.nextWarning = nextWarning;
	}

	public String getMaxWarning() {
		return maxWarning;
	}

	public void setMaxWarning(String maxWarning) {
		this.maxWarning = maxWarning;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	// App and file updates
	private ArrayList<AppUpdate> appUpdates;
	/**
	 * Both lists stay null unless their key appears with a non-null array, and their getters
	 * return that null as is.
	 */
	private ArrayList<FileUpdate> fileUpdates;

	/**
	 * The reader must sit before a JSON object, and the constructor consumes all of it. Malformed
	 * or unexpected token types raise IOException, or an IllegalStateException from JsonReader.
	 * When retreiveConfig is false, the devices array is skipped as a whole.
	 */
	public UpdateFile(JsonReader reader, boolean retreiveConfig, Context con) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("company_id")) {
				companyId = reader.nextString();
			} else if (name.equals("company_password")) {
				companyPassword = reader.nextString();
			} else if (name.equals("comms_url")) {
				setCommsUrl(reader.nextString());
			} else if (name.equals("devices") && reader.peek() != JsonToken.NULL && retreiveConfig) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					Device d = new Device();
					while (reader.hasNext()){
						String fName = reader.nextName();
						if (fName.equals("serial_no")) {
							d.setSerialNo(reader.nextString());
						} else if (fName.equals("unit_id")) {
							d.setUnitId(reader.nextString());
						} else if (fName.equals("next_ticket")) {
							d.setNextTicket(reader.nextString());
						} else if (fName.equals("max_ticket")) {
							d.setMaxTicket(reader.nextString());
						} else if (fName.equals("next_warning")) {
							d.setNextWarning(reader.nextString());
						} else if (fName.equals("max_warning")) {
							d.setMaxWarning(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					// Only take the config of the entry matching this device
					if (d.getSerialNo().equals(DeviceInfo.SERIAL(con))){
						setDevice(d);
					}
				}
				reader.endArray();
			} else if (name.equals("apps") && reader.peek() != JsonToken.NULL) {
				// A fresh list is made each time the key is seen, so a repeated apps key replaces
				// the earlier list.
				appUpdates = new ArrayList<AppUpdate>();
				reader.beginArray();
				while (reader.hasNext()) {
					AppUpdate upd = new AppUpdate();
					reader.beginObject();
					while (reader.hasNext()) {
						String fName = reader.nextName();
						if (fName.equals("package")) {
							upd.setPackageName(reader.nextString());
						} else if (fName.equals("name")) {
							upd.setAppName(reader.nextString());
						} else if (fName.equals("version_code")) {
							upd.setNewVersionCode(reader.nextInt());
						} else if (fName.equals("version_name")) {
							upd.setNewVersionName(reader.nextString());
						} else if (fName.equals("urgent_below")) {
							upd.setUrgentBelow(reader.nextInt());
						} else if (fName.equals("url")) {
							upd.setUrl(reader.nextString());
						} else if (fName.equals("filename")) {
							upd.setFileName(reader.nextString());
						} else if (fName.equals("description")) {
							upd.setDescription(reader.nextString());
						} else if (fName.equals("uninstall_below")) {
							upd.setUninstallBelow(reader.nextInt());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					// Entries are added in document order, whether or not every field was present.
					appUpdates.add(upd);
				}
				reader.endArray();
			} else if (name.equals("files") && reader.peek() != JsonToken.NULL) {
				// Like apps, a repeated files key replaces the earlier list.
				fileUpdates = new ArrayList<FileUpdate>();
				reader.beginArray();
				while (reader.hasNext()) {
					FileUpdate fupd = new FileUpdate();
					reader.beginObject();
					while (reader.hasNext()) {
						String fName = reader.nextName();
						if (fName.equals("filename")) {
							fupd.setFileName(reader.nextString());
						} else if (fName.equals("url")) {
							fupd.setUrl(reader.nextString());
						} else if (fName.equals("version")) {
							fupd.setNewVersionNumber(reader.nextInt());
						} else if (fName.equals("location")) {
							fupd.setLocation(reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					fileUpdates.add(fupd);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
	}
	/**
	 * Copies only the per-device values and not the serial. It overwrites every earlier value,
	 * including one set through the public setters before parsing finished.
	 */
	private void setDevice(Device d) {
		unitId = d.getUnitId();
		nextTicket = d.getNextTicket();
		nextWarning = d.getNextWarning();
		maxTicket = d.getMaxTicket();
		maxWarning = d.getMaxWarning();
		
	}

	public ArrayList<AppUpdate> getAppUpdates() {
		return appUpdates;
	}

	public ArrayList<FileUpdate> getFileUpdates() {
		return fileUpdates;
	}

	public String getUnitId() {
		return unitId;
	}

	public String getCommsUrl() {
		return commsUrl;
	}

	public void setCommsUrl(String commsUrl) {
		this.commsUrl = commsUrl;
	}



}
