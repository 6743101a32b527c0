package com.lanrarix.billing.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.TestDatabase;
import com.lanrarix.TestServices;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.platform.account.UsageRecorder;
import com.lanrarix.usage.UsageStatistics;
import com.lanrarix.web.service.init.PlanLimitContainer;

import java.sql.SQLException;
import java.time.LocalDate;

import javax.ejb.embeddable.EJBContainer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlanLimitUpdaterTest {

    private static EJBContainer container;
    private static PlanLimitUpdater updater;
    private static final LocalDate NOW = LocalDate.now();

    @BeforeClass
    public static void startContainer() throws Exception {
        container = PlanLimitContainer.start();
        updater = TestServices.planLimitUpdater(container.getContext());
    }

    @AfterClass
    public static void stopContainer() {
        container.close();
    }

    @Before
    public void rows() throws Exception {
        TestDatabase.reset();
        TestDatabase.execute("insert into payment_plans (id, email_dest_type, document_hard_limit, document_soft_limit, "
                + "page_hard_limit, page_soft_limit, email_hard_limit, email_soft_limit) values (1, 'ANY', 100, 50, -1, -1, -1, -1)");
        long day = 24L * 60 * 60 * 1000;
        long[][] users = {{1, 150}, {2, 60}, {3, 45}, {4, 50}, {5, 0}, {6, 0}, {7, 0}};
        for (long[] u : users) {
            Long endDate = u[0] == 6 ? Long.valueOf(System.currentTimeMillis() + day) : u[0] == 7 ? Long.valueOf(System.currentTimeMillis() + 30 * day) : null;
            TestDatabase.execute("insert into user_payment_plans (user_id, payment_plan_id, end_date) values (?, 1, ?)", u[0], endDate);
            TestDatabase.execute("insert into user_stats values (?, 'COUNT_DOCUMENTS', ?, ?, ?)", u[0], NOW.getYear(), NOW.getMonthValue(), u[1]);
        }
        TestDatabase.execute("insert into user_stats values (5, 'COUNT_PAGES', ?, ?, 1000000)", NOW.getYear(), NOW.getMonthValue());
        TestDatabase.execute("insert into user_stats values (4, 'COUNT_DOCUMENTS', 2000, 1, 1000)");
    }

    private static long flag(long userId, String column) throws Exception {
        return TestDatabase.count("select " + column + " from user_payment_plans where user_id = ?", userId);
    }

    @Test
    public void stampsPlansPastTheirLimits() throws Exception {
        TestDatabase.execute("update user_payment_plans set document_soft_limit_warned = 123 where user_id = 2");
        updater.scheduledUpdate();

        assertNotEquals(0, flag(1, "document_hard_limit_reached"));
        assertEquals(0, flag(1, "document_soft_limit_reached"));
        assertEquals(0, flag(1, "document_soft_limit_warned"));
        assertNotEquals(0, flag(2, "document_soft_limit_reached"));
        assertEquals(123, flag(2, "document_soft_limit_warned"));
        assertEquals(0, flag(3, "document_soft_limit_reached"));
        assertNotEquals(0, flag(3, "document_soft_limit_warned"));
        assertEquals(0, flag(4, "document_soft_limit_reached"));
        assertNotEquals(0, flag(4, "document_soft_limit_warned"));
        assertEquals(0, flag(5, "page_hard_limit_reached"));
        assertNotEquals(0, flag(6, "end_date_warned"));
        assertEquals(0, flag(7, "end_date_warned"));

        long first = flag(1, "document_hard_limit_reached");
        Thread.sleep(5);
        updater.scheduledUpdate();
        assertEquals(first, flag(1, "document_hard_limit_reached"));
    }

    @Test
    public void aFailingStatementRollsEveryUpdateBack() throws Exception {
        TestDatabase.execute("alter table user_payment_plans drop column email_soft_limit_warned");
        updater.scheduledUpdate();
        assertEquals(0, flag(1, "document_hard_limit_reached"));
        assertEquals(0, flag(6, "end_date_warned"));

        // called through the container's reference, the update runs in the container's transaction too
        try {
            updater.updateLimitFlags(System.currentTimeMillis(), NOW.getYear(), NOW.getMonthValue(), 7L * 24 * 60 * 60 * 1000, 0.8f);
            fail("expected the failing statement's error");
        } catch (SQLException expected) {
        }
        assertEquals(0, flag(1, "document_hard_limit_reached"));
        assertEquals(0, flag(6, "end_date_warned"));
    }

    @Test
    public void recordedUsageMakesThePlanRefuse() throws Exception {
        assertFalse(ProductPlanLookup.forUser(5).isDocumentLimitExceeded());
        ApiSession user = new ApiSession("a", "b", 5L, "a@x.example", -1L, null, "k5", true, null, null, false, null,
                true, false, null, null, null, false, null, false, false, null, null, null, null, null, null);
        new UsageRecorder().record(user, 3, 101);
        UsageStatistics.flush();
        assertEquals(101, UsageStatistics.getUsage(5, "COUNT_DOCUMENTS"));
        updater.scheduledUpdate();
        assertTrue(ProductPlanLookup.forUser(5).isDocumentLimitExceeded());
        assertFalse(ProductPlanLookup.forUser(5).isPageLimitExceeded());
    }
}
