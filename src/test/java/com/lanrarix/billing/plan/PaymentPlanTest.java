package com.lanrarix.billing.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.TestDatabase;
import com.lanrarix.service.data.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.Test;

public class PaymentPlanTest {

    private static PaymentPlan load(long id) throws Exception {
        try (Connection con = Database.getConnection();
             ResultSet rs = con.createStatement().executeQuery("select * from payment_plans where id = " + id)) {
            rs.next();
            return new PaymentPlan(rs);
        }
    }

    @Test
    public void buildsFromAPaymentPlansRow() throws Exception {
        TestDatabase.reset();
        TestDatabase.execute("insert into payment_plans (id, code, end_date, page_hard_limit, email_dest_type, "
                + "access_key_hidden, user_selectable, store_to_external_s3_enabled, branding_name) "
                + "values (1, 'P1', 1000, 50, 'SELF', 2, 1, 2, '')");
        TestDatabase.execute("insert into payment_plans (id, email_dest_type, branding_name, branding_contact_details) "
                + "values (2, 'ANY', '  ', 'call us')");
        TestDatabase.execute("insert into payment_plans (id, email_dest_type) values (3, 'any')");

        PaymentPlan plan = load(1);
        assertEquals("P1", plan.getPlanCode());
        assertNull(plan.getStartDate());
        assertEquals(new Date(1000), plan.getEndDate());
        assertEquals(0, plan.getDocumentHardLimit());
        assertEquals(50, plan.getPageHardLimit());
        assertEquals(EmailDestType.SELF, plan.getEmailDestType());
        assertFalse(plan.isAccessKeyHidden());
        assertTrue(plan.isUserSelectable());
        assertFalse(plan.isActivationUrlDelimDisabled());
        assertTrue(plan.isStoreToExternalS3Enabled());
        assertEquals("Example Document Platform", plan.getBrandingNameOrDefault());
        assertEquals("http://www.vendor.example", plan.getBrandingUrlOrDefault());

        PaymentPlan branded = load(2);
        assertEquals("  ", branded.getBrandingNameOrDefault());
        assertEquals("call us", branded.getBrandingUrlOrDefault());
        assertEquals("Example Document Platform", PaymentPlan.brandingNameOrDefault(null));

        try {
            load(3);
            fail("email_dest_type must be an exact constant name");
        } catch (IllegalArgumentException expected) {
        }
    }
}
