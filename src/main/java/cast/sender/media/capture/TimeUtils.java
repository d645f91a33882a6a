/*
 * Times an action in nanoseconds with System.nanoTime and formats such a span in milliseconds, so
 * 2500000 gives 2.5ms.
 */
package cast.sender.media.capture;

public class TimeUtils {
    public interface Action {
        void run();
    }
    public static long measure(Action action) {
        long start = System.nanoTime();
        action.run();
        long end = System.nanoTime();
        return end - start;
    }
    public static String formatElapsed(long duration) {
        return " time spent " + duration / 1000_000.0 + "ms";
    }
}
