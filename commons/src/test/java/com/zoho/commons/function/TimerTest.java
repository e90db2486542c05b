/*
 * Checks two small utilities in one test. The set-once holder refuses reads before it is set and
 * refuses a second initialize, and its lazy initialize returns the first instance every time.
 * Timer wraps a callable, passes its result through and reports elapsed milliseconds after stop.
 */
package com.zoho.commons.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.commons.Singleton;
import com.zoho.commons.SingletonEncapsulate;

import org.junit.Test;

/** The set-once singleton holder and the Timer. */
public class TimerTest {

    /**
     * An empty class is enough here, because the holder only needs some Singleton type.
     */
    static class One implements Singleton {
    }

    @Test
    public void holderIsSetOnceAndTimerMeasures() throws Exception {
        SingletonEncapsulate<One> holder = SingletonEncapsulate.newInstance();
        try {
            // Reading before any value is set throws IllegalStateException.
            holder.getIfInitialized();
            fail();
        } catch (IllegalStateException expected) {
        }
        One one = holder.initializeIfNotAndGet(One::new);
        // The second supplier is not used; the holder keeps returning the first instance.
        assertSame(one, holder.initializeIfNotAndGet(One::new));
        try {
            // An explicit initialize after a value is set is refused.
            holder.initialize(new One());
            fail();
        } catch (IllegalStateException expected) {
        }

        Timer timer = new Timer().restart();
        assertEquals("done", timer.timeCallable(() -> {
            Thread.sleep(20);
            return "done";
        }));
        // The callable slept at least 20 ms between restart and stop, so the measured time is at
        // least 20.
        assertTrue(timer.stop().getTimeMillis() >= 20);
    }
}
