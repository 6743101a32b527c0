/*
 * Drives UsageStatistics for user 9 with increment, add, record and setTimestamp, then flushes and
 * reads the current month's rows in user_stats. The assertions show how each kind of call combines
 * repeated values. They also show that a flush adds pending amounts onto a figure that was changed
 * in the database after the last flush.
 */
package com.lanrarix.usage;

import static org.junit.Assert.assertEquals;

import com.lanrarix.TestDatabase;

import java.time.LocalDate;

import org.junit.Test;

public class UsageStatisticsTest {

    /**
     * Reads the stored value for user 9 and the given stat in the current year and month, using
     * count to return that single column.
     */
    private static long stored(String stat) throws Exception {
        LocalDate now = LocalDate.now();
        return TestDatabase.count("select value from user_stats where user_id = 9 and stat = ? and year = ? and month = ?",
                stat, now.getYear(), now.getMonthValue());
    }

    @Test
    public void flushWritesThisMonthsFigures() throws Exception {
        TestDatabase.reset();
        UsageStatistics.increment(9, "RENDERS", 2);
        UsageStatistics.add(9, "RENDERS", 3);
        UsageStatistics.record(9, "DURATION", 40);
        UsageStatistics.record(9, "DURATION", 30);
        UsageStatistics.record(9, "DURATION", 50);
        UsageStatistics.setTimestamp(9, "LAST", 100);
        UsageStatistics.setTimestamp(9, "LAST", 70);
        UsageStatistics.increment(9, UsageMetrics.SUCCESS_DURATION_LAST, 40);
        UsageStatistics.increment(9, UsageMetrics.SUCCESS_DURATION_LAST, 25);
        UsageStatistics.flush();
        // RENDERS sums to 2+3=5, and DURATION keeps the lowest of 40, 30 and 50. LAST keeps the
        // last value written (70, not the larger 100). The two increments of SUCCESS_DURATION_LAST
        // leave the later 25 rather than a sum.
        assertEquals(25, stored(UsageMetrics.SUCCESS_DURATION_LAST));
        assertEquals(5, stored("RENDERS"));
        assertEquals(30, stored("DURATION"));
        assertEquals(70, stored("LAST"));

        // another host added to the stored figure; pending is added on top of it
        TestDatabase.execute("update user_stats set value = value + 10 where stat = 'RENDERS'");
        UsageStatistics.increment(9, "RENDERS", 1);
        // The expected 16 is the stored 5, plus the 10 written directly to the table, plus the
        // pending 1.
        assertEquals(16, UsageStatistics.getUsage(9, "RENDERS"));
        UsageStatistics.flush();
        // After the flush the row holds 16, so the pending 1 was added to the changed figure once,
        // not on top of 5.
        assertEquals(16, stored("RENDERS"));

        UsageStatistics.record(9, "DURATION", 35);
        UsageStatistics.record(9, "DURATION", 20);
        UsageStatistics.setTimestamp(9, "LAST", 200);
        UsageStatistics.flush();
        // DURATION keeps the minimum 20 even though it was stored as 30 before, LAST takes 200,
        // and RENDERS stays at 16 because nothing for it was pending.
        assertEquals(20, stored("DURATION"));
        assertEquals(200, stored("LAST"));
        assertEquals(16, stored("RENDERS"));
    }
}
