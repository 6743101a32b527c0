/*
 * Exercises three counter types through the same add, commit, reset and getTotal calls. The
 * assertions show how each type combines added values with a base value, and when a reset is
 * allowed to change the total.
 */
package com.lanrarix.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountersTest {

    @Test
    public void basicCounterReplacesAndRebasesOnlyWhenNothingIsPending() {
        BasicCounter c = new BasicCounter();
        c.add(5);
        c.add(3);
        // add replaces the pending value instead of summing it, so 5 followed by 3 leaves 3.
        assertEquals(3, c.getTotal());
        assertTrue(c.hasPending());
        c.reset(10);
        assertEquals(10, c.getBaseValue());
        // While a value is pending, reset only moves the base value, so the total stays at 3.
        // After commit, the same reset(10) makes the total 10.
        assertEquals(3, c.getTotal());
        c.commit();
        assertFalse(c.hasPending());
        c.reset(10);
        assertEquals(10, c.getTotal());
    }

    @Test
    public void minimumCounterKeepsTheLowestValue() {
        MinimumCounter c = new MinimumCounter();
        c.reset(5);
        assertFalse(c.hasPending());
        c.reset(9);
        // reset keeps the lower value, so 5 then 9 leaves 5. An added 7 above the base is not
        // pending, but 3 is below it and becomes both the total and the pending value.
        assertEquals(5, c.getBaseValue());
        c.add(7);
        assertFalse(c.hasPending());
        c.add(3);
        assertEquals(3, c.getTotal());
        assertTrue(c.hasPending());
        c.commit();
        assertFalse(c.hasPending());
    }

    @Test
    public void synchronizedCounterAddsBaseCommittedAndPending() {
        SynchronizedCounter c = new SynchronizedCounter();
        c.reset(100);
        c.add(20);
        c.commit();
        c.add(5);
        // The total is the sum 100 base + 20 committed + 5 pending = 125. reset(200) then drops
        // the base and the committed 20 but keeps the pending 5, which gives 205.
        assertEquals(125, c.getTotal());
        assertEquals(5, c.getPending());
        c.reset(200);
        assertEquals(205, c.getTotal());
        assertTrue(c.hasPending());
    }
}
