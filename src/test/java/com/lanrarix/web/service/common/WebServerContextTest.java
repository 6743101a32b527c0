/*
 * Checks the local-server setup of WebServerContext: template source paths, access-key checking,
 * and error auditing. The path list is split on semicolons, with the empty entry dropped and
 * backslashes turned into slashes. A request passes with any key while the configured key is
 * empty, and only the current key passes once one is set.
 */
package com.lanrarix.web.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrarix.TestDatabase;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;
import com.lanrarix.web.service.rest.RestResponse;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class WebServerContextTest {

    @Test
    public void localServerKeyGuardsTheService() {
        // The last argument is the access key; while it is empty, getUser accepts any key, as
        // "anything" shows below.
        WebServerContext.setLocalServerContext("/a;;c:\\t", "/store", "<<", ">>", false, true, false, "");
        assertFalse(WebServerContext.isCloud());
        assertEquals("[/a, c:/t]", java.util.Arrays.toString(WebServerContext.getTemplateSourcePaths()));
        assertTrue(WebServerContext.getUser("anything").isValid());

        WebServerContext.setLocalServerContext("/a", "/store", "<<", ">>", false, true, false, "secret");
        assertTrue(WebServerContext.getUser("secret").isValid());
        ApiSession wrong = WebServerContext.getUser("guess");
        assertFalse(wrong.isValid());
        assertEquals("Invalid accessKey", wrong.getInvalidReason());

        // updateAccessKey replaces the configured key outright, so the earlier key "secret" is
        // rejected from then on.
        WebServerContext.updateAccessKey("other");
        assertTrue(WebServerContext.getUser("other").isValid());
        assertFalse(WebServerContext.getUser("secret").isValid());
    }

    @Test
    public void errorsAreNotAuditedInLocalMode() throws Exception {
        WebServerContext.setLocalServerContext("/a", "/store", "<<", ">>", false, true, false, "");
        TestDatabase.reset();
        TestDatabase.execute("insert into users (id, access_key) values (7, 'key7')");
        // User 7 exists and the status is an error, yet under the local context set above no row
        // reaches the audit table.
        new RestResponse().setStatus(Response.Status.BAD_REQUEST).recordErrorByAccessKey("key7", AuditArea.RENDER, "u");
        assertEquals(0, TestDatabase.count("select count(*) from audit"));
    }
}
