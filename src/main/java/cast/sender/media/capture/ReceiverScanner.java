package cast.sender.media.capture;

/**
 * Holds the listener that receives the receiver names found by each scan.
 */
public interface ReceiverScanner {
    interface ReceiverNamesListener {
        /**
         * Called once per scan, with all the names that scan found in one array.
         */
        void onReceiverNames(String[] names);
    }
}
