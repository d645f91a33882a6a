package cast.sender.media.capture;

/**
 * Holds only an empty listener interface.
 */
public interface Sentinel {
    interface SentinelListener {
    }
}
