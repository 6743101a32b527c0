/*
 * Seeds two user rows into a freshly reset test database and checks how UserDirectory turns them
 * into ApiSession objects, looked up by access key and by id. Row 1 is a disabled primary account,
 * and row 2 is a sub-account linked back to it with a resource whitelist. The test also checks
 * what comes back for an access key with no row.
 */
package com.lanrarix.platform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrarix.TestDatabase;

import org.junit.Test;

public class UserDirectoryTest {

    @Test
    public void findsAccountsByKeyAndId() throws Exception {
        // The reset has to run first so that ids 1 and 2 are free and no earlier rows are visible
        // to the lookups.
        TestDatabase.reset();
        TestDatabase.execute("insert into users (id, first_name, last_name, email, access_key, enabled, "
                + "disabled_reason, capture_enabled) values (1, 'Ann', 'Lee', 'ann@x.example', 'k1', 0, 'unpaid', 1)");
        // This row sets no name columns, so its display name is only reachable through primary_id,
        // which points at Ann's row.
        TestDatabase.execute("insert into users (id, access_key, sub_account, primary_id, external_image_urls_allowed, "
                + "resource_whitelist) values (2, 'k2', 1, 1, 1, 'http://img.example/')");

        ApiSession ann = UserDirectory.lookupUser("k1");
        assertTrue(ann.isValid());
        assertEquals(1, ann.getUserId());
        assertEquals("Ann Lee", ann.getDisplayName());
        assertEquals("ann@x.example", ann.getUserEmail());
        assertFalse(ann.isEnabled());
        assertEquals("unpaid", ann.getDisabledReason());
        assertTrue(ann.isCaptureEnabled());

        ApiSession sub = UserDirectory.findByAccessKey("k2");
        assertTrue(sub.isSubAccount());
        assertEquals("Ann Lee", UserDirectory.lookupUserById(sub.getPrimaryId()).getDisplayName());
        // The match against the whitelist ignores case and accepts a percent-encoded path, but the
        // same URL is refused once the first flag is false.
        assertTrue(sub.isResourcePermitted("HTTP://IMG.EXAMPLE/a%20b.png", true, true));
        assertFalse(sub.isResourcePermitted("HTTP://IMG.EXAMPLE/a.png", false, true));
        assertFalse(sub.isResourcePermitted("http://other.example/a.png", true, true));

        // An unknown key gives two different results: findByAccessKey returns null, while
        // lookupUser returns an invalid session that carries a reason.
        assertNull(UserDirectory.findByAccessKey("nobody"));
        ApiSession unknown = UserDirectory.lookupUser("nobody");
        assertFalse(unknown.isValid());
        assertEquals("Invalid accessKey", unknown.getInvalidReason());
    }
}
