package com.lanrarix.platform.account;

import com.lanrarix.usage.UsageMetrics;
import com.lanrarix.usage.UsageStatistics;

/**
 * Adds a render's pages and documents to the figures that the plan limits are checked against.
 */
public class UsageRecorder {

    public void record(ApiSession user, long pages, long documents) {
        UsageStatistics.increment(user.getUserId(), UsageMetrics.COUNT_PAGES, pages);
        UsageStatistics.increment(user.getUserId(), UsageMetrics.COUNT_DOCUMENTS, documents);
    }
}
