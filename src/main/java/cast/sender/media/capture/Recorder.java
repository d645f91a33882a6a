package cast.sender.media.capture;

import java.nio.ByteBuffer;

/**
 * Common start/stop contract for the capture sources.
 */
public interface Recorder {
    // receives recorded or encoded data
    interface BufferListener {
        void onBuffer(ByteBuffer data);
    }

    /**
     * start may return before capture begins, because permission or setup can be asynchronous.
     */
    void start();
    void stop();
}
