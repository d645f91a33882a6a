/*
 * Counts packets and bytes passed to record. Once more than a second has passed since the last
 * update, it turns the counts gathered since then into per-second rates, keeping both the latest
 * and the highest rate. Both SpeedCounters update in the same branch, so they always cover the
 * same span; toString shows byte figures in kB by dividing by 1000.
 */
package cast.sender.media.capture;

public class DataFlowStats {
    public SpeedCounter packetStats = new SpeedCounter();
    public SpeedCounter dataStats = new SpeedCounter();
    public long startTime = -1;
    public long lastTime = -1;

    public DataFlowStats() {

    }

    public DataFlowStats record(int size) {
        long currentTime = System.currentTimeMillis();

        if (startTime == -1) {
            startTime = currentTime;
        }
        if (lastTime == -1) {
            lastTime = currentTime;
        }
        long duration = currentTime - lastTime;
        packetStats.accumulated += 1;
        packetStats.total += 1;
        dataStats.accumulated += size;
        dataStats.total += size;

        // For example, 250 packets of 1200 bytes over 1250 ms give 200 packets/s and 240000 B/s,
        // shown as 240.0 kB/s. The first call only sets the times, because its duration is 0.
        if (duration > 1000) {
            packetStats.update(duration);
            dataStats.update(duration);

            lastTime = currentTime;
        }
        return this;
    }

    @Override
    public String toString() {
        return "DataFlow: \n" +
                "mPacketTotalNum = " + packetStats.total +
                ", mPacketMaxSpeed = " + packetStats.maxSpeed +
                ", mPacketLastSpeed = " + packetStats.lastSpeed + '\n' +
                "mDataTotalSize = " + dataStats.total / 1000.0f + "(kB)" +
                ", maxSpeed = " + dataStats.maxSpeed / 1000.0f + "(kB/s)" +
                ", lastSpeed = " + dataStats.lastSpeed / 1000.0f + "(kB/s).\n";
    }

    public class SpeedCounter {
        public long accumulated;
        public long total;
        public float maxSpeed;
        public float lastSpeed;
        public SpeedCounter() {
        }

        public void update(long duration) {
            lastSpeed = accumulated / (duration / 1000.0f);
            accumulated = 0;
            if (lastSpeed > maxSpeed) {
                maxSpeed = lastSpeed;
            }
        }
    }
}
