/*
 * Builds 64-bit ids from the current millisecond, two 5-bit ids and a 12-bit per-millisecond
 * counter. nextId is synchronized, so the counter and last timestamp change under one lock.
 */
package app.util;

public class IdGenerator {
    private long datacenterId;
    private long machineId;
    private long sequence = 0;
    private long lastTimestamp = -1;

    public IdGenerator(long datacenterId, long machineId) {
        // 0 to 31 fits five bits, matching the 5-bit gap between shifts 17 and 12 and the 22-bit
        // timestamp shift.
        if (datacenterId > 31 || datacenterId < 0) {
            throw new IllegalArgumentException("datacenterId can't be greater than MAX_DATACENTER_NUM or less than 0");
        }
        if (machineId > 31 || machineId < 0) {
            throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
        }
        this.datacenterId = datacenterId;
        this.machineId = machineId;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private long waitNextMillis() {
        long timestamp = now();
        while (timestamp <= lastTimestamp) {
            timestamp = now();
        }
        return timestamp;
    }

    public synchronized long nextId() {
        long timestamp = now();
        if (timestamp < lastTimestamp) {
            throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
        }

        if (lastTimestamp == timestamp) {
            // 当前毫秒内，则+1
            sequence = (sequence + 1) & 0xfffL;
            // After 4096 ids in one millisecond the counter wraps to 0, and the call spins until
            // the clock moves on.
            if (sequence == 0) {
                // 当前毫秒内计数满了，则等待下一毫秒
                timestamp = waitNextMillis();
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = timestamp;
        // Layout example: with datacenterId 1, machineId 2 and sequence 3, the low 22 bits are
        // 131072 + 8192 + 3 = 139267, and the elapsed milliseconds fill the upper bits.
        long id = ((timestamp - 1480166465631L)
                << 22)
                | (datacenterId << 17)
                | (machineId << 12)
                | sequence;
        return id;
    }
}
