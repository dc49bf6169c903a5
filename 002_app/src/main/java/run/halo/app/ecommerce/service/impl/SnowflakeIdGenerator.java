package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snowflake algorithm-inspired ID generator producing time-ordered numeric IDs.
 *
 * <p>Generates 64-bit long values composed of:
 * <ul>
 *   <li>41-bit timestamp delta (milliseconds since custom EPOCH)</li>
 *   <li>10-bit worker ID (fixed)</li>
 *   <li>12-bit sequence (0-4095, per-millisecond counter)</li>
 * </ul>
 *
 * <p>Bit layout (64 bits total, sign bit is always 0 for positive values):
 * <pre>
 * | 1 bit (sign=0) | 41 bits (timestamp delta) | 10 bits (workerId) | 12 bits (sequence) |
 * </pre>
 *
 * <p>Thread safety: uses {@link AtomicLong} with packed state (timestamp in high bits,
 * sequence in low bits) and CAS loop for lock-free correctness.
 */
public class SnowflakeIdGenerator {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeIdGenerator.class);

    /**
     * Custom EPOCH: 2026-01-01T00:00:00Z in milliseconds.
     * All timestamps are stored as deltas from this point.
     */
    static final long EPOCH = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();

    /** Fixed worker ID. */
    static final long WORKER_ID = 1L;

    /** Worker ID bits. */
    static final long WORKER_ID_BITS = 10L;

    /** Sequence bits (12 bits): max 4096 sequence values per millisecond. */
    static final long SEQUENCE_BITS = 12L;

    /** Maximum sequence value (2^12 - 1). */
    static final long MAX_SEQUENCE = (1L << SEQUENCE_BITS) - 1;

    /** Worker ID shift (one position right of sequence). */
    static final long WORKER_ID_SHIFT = SEQUENCE_BITS;

    /** Timestamp shift (left-most position, sign bit stays 0). */
    static final long TIMESTAMP_SHIFT = WORKER_ID_BITS + SEQUENCE_BITS;

    /** Maximum acceptable backward clock drift in milliseconds. */
    static final long MAX_CLOCK_DRIFT_MS = 100L;

    /**
     * Packed state: high bits = lastTs << 12, low bits = sequence.
     * CAS on single AtomicLong is atomic — no torn (lastTs, sequence) pairs possible.
     */
    private final AtomicLong state;

    public SnowflakeIdGenerator() {
        // state starts at lastTs = -1L, sequence = 0
        this.state = new AtomicLong(encode(-1L, 0L));
    }

    /**
     * Generate the next unique Snowflake ID.
     *
     * @return a long ID
     * @throws IllegalStateException if clock moves backwards beyond MAX_CLOCK_DRIFT_MS
     */
    public long nextId() {
        while (true) {
            long ts = System.currentTimeMillis();
            long currentState = state.get();
            long lastTs = decodeLastTs(currentState);

            if (ts < lastTs) {
                // Clock moved backwards
                long drift = lastTs - ts;
                if (drift > MAX_CLOCK_DRIFT_MS) {
                    throw new IllegalStateException(
                        "Clock moved backwards by " + drift + "ms, refusing to generate ID"
                    );
                }
                // Clock drift is small — wait for clock to catch up
                log.warn("Clock drift detected ({}ms), spinning...", drift);
                Thread.onSpinWait();
                continue;
            }

            long seq;
            long nextState;
            if (ts > lastTs) {
                // New millisecond — reset sequence
                seq = 0L;
                nextState = encode(ts, seq);
            } else {
                // Same millisecond — increment sequence
                seq = decodeSequence(currentState) + 1;
                if (seq > MAX_SEQUENCE) {
                    // Sequence exhausted for this millisecond — spin
                    Thread.onSpinWait();
                    continue;
                }
                nextState = encode(ts, seq);
            }

            // CAS: atomicize (lastTs, sequence) pair
            if (state.compareAndSet(currentState, nextState)) {
                return compose(ts, seq);
            }
            // CAS failed — another thread won, retry
        }
    }

    /**
     * Extract the absolute timestamp (epoch millis) from a Snowflake ID.
     *
     * @param id the Snowflake ID
     * @return absolute epoch milliseconds
     */
    public long extractTimestamp(long id) {
        return (id >> TIMESTAMP_SHIFT) + EPOCH;
    }

    /**
     * Encode (lastTs, sequence) into a single long for lock-free CAS.
     */
    private static long encode(long lastTs, long seq) {
        return (lastTs << SEQUENCE_BITS) | seq;
    }

    /**
     * Decode lastTs from packed state.
     */
    private static long decodeLastTs(long state) {
        return state >> SEQUENCE_BITS;
    }

    /**
     * Decode sequence from packed state.
     */
    private static long decodeSequence(long state) {
        return state & ((1L << SEQUENCE_BITS) - 1);
    }

    /**
     * Compose the 64-bit Snowflake ID from timestamp delta, workerId, and sequence.
     */
    private long compose(long timestamp, long seq) {
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
            | (WORKER_ID << WORKER_ID_SHIFT)
            | seq;
    }
}
