/*
 * Shows EventObject's retry schedule: a new batch is due at once (1), is not due right after
 * report() (0), and gives -1 once reported five times. An empty batch has empty text.
 */
package com.brilavan.kafka.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventObjectTest {
    @Test
    public void reportIsDueAtOnceThenAfterItsBackoffAndDroppedAfterFiveAttempts() {
        EventObject batch = new EventObject();
        assertEquals(1, batch.checkReportEnable());
        batch.report();
        assertEquals(0, batch.checkReportEnable());
        for (int i = 0; i < 4; i++) {
            batch.report();
        }
        assertEquals(-1, batch.checkReportEnable());
    }

    @Test
    public void emptyBatchHasNoText() {
        assertEquals("", new EventObject().toString());
    }
}
