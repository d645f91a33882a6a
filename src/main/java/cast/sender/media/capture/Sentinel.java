package cast.sender.media.capture;

/**
 * Holds the listener that receives the receiver names found by each scan.
 */
public interface Sentinel {
    interface SentinelListener {
        void onReceiverNames(String[] names);
    }
}
