/*
 * A unit of work and the device constraints it needs; each constraint check reads one of these
 * fields.
 */
package model;

public class WorkSpec {
    public enum NetworkType {
        NOT_REQUIRED, CONNECTED, UNMETERED, NOT_ROAMING, METERED
    }

    public final String id;
    /**
     * NOT_REQUIRED, the default, is tracked by none of the network checks.
     */
    public NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
    public boolean requiresCharging;
    public boolean requiresBatteryNotLow;
    public boolean requiresStorageNotLow;

    public WorkSpec(String id) {
        this.id = id;
    }
}
