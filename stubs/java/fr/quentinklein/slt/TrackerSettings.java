/*
 * Stand-in for fr.quentinklein.slt.TrackerSettings (SimpleLocationTracker 1.x), written for this
 * project: the library is not served by the registries. Which providers LocationTracker listens
 * to, how often, and after how long without a fix it reports a timeout. Defaults as in the library.
 */
package fr.quentinklein.slt;

public class TrackerSettings {

    boolean useGPS = true;
    boolean useNetwork = true;
    boolean usePassive = true;
    long timeBetweenUpdates = 5 * 60 * 1000;
    float metersBetweenUpdates = 100;
    int timeout = -1;

    public TrackerSettings setUseGPS(boolean useGPS) {
        this.useGPS = useGPS;
        return this;
    }

    public TrackerSettings setUseNetwork(boolean useNetwork) {
        this.useNetwork = useNetwork;
        return this;
    }

    public TrackerSettings setUsePassive(boolean usePassive) {
        this.usePassive = usePassive;
        return this;
    }

    /** Milliseconds between updates; 1 or more. */
    public TrackerSettings setTimeBetweenUpdates(long timeBetweenUpdates) {
        if (timeBetweenUpdates > 0) this.timeBetweenUpdates = timeBetweenUpdates;
        return this;
    }

    /** Milliseconds without a fix before onTimeout; 0 or less: never. */
    public TrackerSettings setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
