package nz.co.norrivio.updater;

/**
 * Models an update, including various information required to successfully push the update
 *
 */
public interface Update {
    /**
     * Version (file or app) is behind latest version
     */
    boolean isUpdateRequired();

    /**
     * Returns the current version number found on the device, 0 if absent
     */
    int getCurrentVersionCode();

    /**
     * Returns the user-facing current version string, eg "v1.1"
     */
    String getCurrentVersionString();

    /**
     * Shown after "Available: " in the expanded row.
     */
    String getNewVersionString();

    String getName();

    /**
     * May return null, and the adapter then hides the description.
     */
    String getDescription();
}
