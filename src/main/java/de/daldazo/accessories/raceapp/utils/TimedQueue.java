/*
 * Keeps timestamped float samples in arrival order and drops those older than a fixed time window,
 * so getMax and getMin report the extremes of recent values. Only add(Float) stamps the current
 * time and runs cleanup first. add(long, float) appends a caller-supplied timestamp without
 * pruning.
 */
package de.daldazo.accessories.raceapp.utils;

import java.util.ArrayDeque;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

class TimedQueue extends ArrayDeque<TimedQueue.QueueValue> {
    private final long invalidationTime;

    public TimedQueue(long invalidateTime) {
        this.invalidationTime = invalidateTime;
    }

    public void add(long ts, float value) {
        final QueueValue qv = new QueueValue();
        qv.ts = ts;
        qv.value = value;
        add(qv);
    }

    public boolean add(Float value) {
        cleanup();
        if (value == null)
            return false;
        final QueueValue qv = new QueueValue();
        qv.ts = System.currentTimeMillis();
        qv.value = value;
        return super.add(qv);
    }

    /**
     * A sample survives while ts >= now - invalidationTime. With a 5000 ms window at now = 10000,
     * ts 4999 is removed and ts 5000 is kept.
     */
    void cleanup() {
        final long now = System.currentTimeMillis();
        final Iterator<QueueValue> iter = iterator();
        while (iter.hasNext()) {
            final QueueValue qv = iter.next();
            if (qv.ts < now - invalidationTime)
                iter.remove();
        }
    }

    /**
     * Returns negative infinity for an empty queue. If the iterator reports a concurrent change,
     * the maximum found so far is returned; getMin behaves the same with positive infinity.
     */
    public float getMax() {
        float val = Float.NEGATIVE_INFINITY;
        try {
            for (final Iterator<QueueValue> iter = iterator(); iter.hasNext(); ) {
                final QueueValue qv = iter.next();
                if (qv.value > val)
                    val = qv.value;
            }
        } catch (ConcurrentModificationException e) {}
        return val;
    }

    public float getMin() {
        float val = Float.POSITIVE_INFINITY;
        try {
            for (final Iterator<QueueValue> iter = iterator(); iter.hasNext(); ) {
                final QueueValue qv = iter.next();
                if (qv.value < val)
                    val = qv.value;
            }
        } catch (ConcurrentModificationException e) {}
        return val;
    }

    public long getInvalidationTime() {
        return invalidationTime;
    }

    public class QueueValue {
        public float value;
        public long ts;
    }
}
