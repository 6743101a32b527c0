/*
 * Checks how ProductPlanLookup turns rows in payment_plans and user_payment_plans into ProductPlan
 * flags, quotas and recipient checks. The test resets the test database, seeds three plans with
 * the email destination types NONE, SELF and ANY, links each to one user, then reads each user's
 * plan back through the lookup.
 */
package com.lanrarix.billing.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrarix.TestDatabase;

import org.junit.Test;

public class ProductPlanLookupTest {

    @Test
    public void stampsAndEmailRulesRefuse() throws Exception {
        // Reset first so rows from other tests cannot collide with the fixed ids inserted below.
        TestDatabase.reset();
        // Plan 1 has a document limit of 100, which getQuota must return; plan 3 leaves the limit
        // column unset.
        TestDatabase.execute("insert into payment_plans (id, email_dest_type, document_hard_limit) values (1, 'NONE', 100)");
        TestDatabase.execute("insert into payment_plans (id, email_dest_type, document_hard_limit) values (2, 'SELF', -1)");
        TestDatabase.execute("insert into payment_plans (id, email_dest_type) values (3, 'ANY')");
        // A nonzero page_hard_limit_reached value is enough for isPageLimitExceeded to report
        // true, while the document flag stays false.
        TestDatabase.execute("insert into user_payment_plans (user_id, payment_plan_id, page_hard_limit_reached) values (1, 1, 5)");
        TestDatabase.execute("insert into user_payment_plans (user_id, payment_plan_id, document_hard_limit_reached, "
                + "email_hard_limit_reached) values (2, 2, 5, 5)");
        TestDatabase.execute("insert into user_payment_plans (user_id, payment_plan_id) values (3, 3)");

        ProductPlan none = ProductPlanLookup.forUser(1);
        assertTrue(none.isPageLimitExceeded());
        assertFalse(none.isDocumentLimitExceeded());
        assertTrue(none.isEmailForbidden());
        assertEquals(100, none.getQuota());

        ProductPlan self = ProductPlanLookup.findPlan(2);
        assertFalse(self.isPageLimitExceeded());
        assertTrue(self.isDocumentLimitExceeded());
        assertTrue(self.isEmailLimitExceeded());
        assertFalse(self.isEmailForbidden());
        // Recipients are compared with the sender ignoring case, and null means accepted; adding a
        // second address yields a non-null refusal.
        assertNull(self.checkRecipients("me@x.example", new String[] {"ME@x.example"}));
        assertNotNull(self.checkRecipients("me@x.example", new String[] {"me@x.example", "you@x.example"}));

        ProductPlan any = ProductPlanLookup.forUser(3);
        assertFalse(any.isPageLimitExceeded() || any.isDocumentLimitExceeded() || any.isEmailLimitExceeded());
        assertNull(any.checkRecipients("me@x.example", new String[] {"you@x.example"}));

        // User 4 has no user_payment_plans row, so the lookup yields null rather than a default
        // plan.
        assertNull(ProductPlanLookup.forUser(4));
    }
}
