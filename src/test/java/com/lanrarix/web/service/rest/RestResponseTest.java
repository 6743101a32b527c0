/*
 * Checks how RestResponse turns status, messages, request id, user details and extra headers into
 * JSON, XML and HTML answers. It also checks how writeResultFile writes an answer with a file's
 * bytes spliced in as Base64, and that recordErrorByAccessKey writes an audit row only for an
 * error status.
 */
package com.lanrarix.web.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrarix.TestDatabase;
import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;
import com.lanrarix.web.service.common.WebServerContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.Test;

public class RestResponseTest {

    @Test
    public void answersJsonXmlAndHtml() {
        JsonBuilder details = new JsonBuilder();
        // "a<b" checks escaping: it stays raw inside JSON but must appear as "a&lt;b" in the HTML
        // table.
        details.getAttributes().put("name", "a<b");
        RestResponse ok = new RestResponse().setStatus(Response.Status.OK).setLongMsg("done").setRequestId("r1")
                .setUserDetails(details).setHeaders(new String[][] {{"X-Extra", "1"}});

        Response json = ok.buildResponse();
        JSONObject body = new JSONObject((String) json.getEntity());
        assertTrue(body.getBoolean("succeeded"));
        assertEquals("done", body.getString("longMsg"));
        // A short message that was never set is left out of the JSON rather than written as null.
        assertFalse(body.has("shortMsg"));
        assertEquals("a<b", body.getJSONObject("userDetails").getString("name"));
        // The request id and each pair given to setHeaders become response headers, next to the
        // server header carrying the friendly host name.
        assertEquals("r1", json.getMetadata().getFirst("requestId"));
        assertEquals("1", json.getMetadata().getFirst("X-Extra"));
        assertEquals(WebServerContext.getHostnameFriendly(), json.getMetadata().getFirst(RestResponse.SERVER_HEADER));

        String xml = (String) new RestResponse().setStatus(Response.Status.ACCEPTED).setShortMsg("x\"y")
                .buildXmlResponse().getEntity();
        // ACCEPTED yields succeeded="false", and the quote in the short message is escaped as
        // &quot; inside the attribute.
        assertTrue(xml, xml.contains("<response succeeded=\"false\" shortMsg=\"x&quot;y\" ></response>"));

        String html = (String) ok.buildResponse(MediaType.TEXT_HTML_TYPE).getEntity();
        assertTrue(html.contains("<tr><td>succeeded</td><td>true</td></tr>"));
        assertTrue(html.contains("a&lt;b"));
    }

    @Test
    public void writeResultFileSplicesBase64() throws Exception {
        File doc = File.createTempFile("doc", ".bin");
        File out = File.createTempFile("out", ".rsp");
        Files.write(doc.toPath(), "document bytes".getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.getEncoder().encodeToString("document bytes".getBytes(StandardCharsets.UTF_8));

        // writeResultFile reads doc and writes the complete answer into out, replacing its
        // contents on each call.
        new RestResponse().setStatus(Response.Status.OK).setRequestId("r2")
                .writeResultFile(MediaType.APPLICATION_JSON_TYPE, out, doc);
        JSONObject json = new JSONObject(Files.readString(out.toPath()));
        assertEquals(encoded, json.getString("resultFile"));
        assertEquals("r2", json.getString("requestId"));

        new RestResponse().setStatus(Response.Status.OK).writeResultFile(MediaType.APPLICATION_XML_TYPE, out, doc);
        // In XML the Base64 text is the last element, closing straight into the </response> tag.
        assertTrue(Files.readString(out.toPath()).endsWith("<resultFile>" + encoded + "</resultFile></response>"));
    }

    @Test
    public void errorsAreAuditedByAccessKeyInCloudMode() throws Exception {
        TestDatabase.reset();
        TestDatabase.execute("insert into users (id, access_key) values (7, 'key7')");

        // An error status writes one audit row. The row carries the user id looked up from key7,
        // the short message, request id, unique id and area, with is_error set.
        new RestResponse().setStatus(Response.Status.BAD_REQUEST).setShortMsg("bad").setRequestId("r3")
                .recordErrorByAccessKey("key7", AuditArea.RENDER, "u3");
        // An OK status records nothing, which the total count of 1 below confirms.
        new RestResponse().setStatus(Response.Status.OK).recordErrorByAccessKey("key7", AuditArea.RENDER, "u4");

        assertEquals(1, TestDatabase.count("select count(*) from audit where user_id = 7 and short_msg = 'bad' "
                + "and is_error = 1 and request_id = 'r3' and unique_id = 'u3' and area = 'RENDER'"));
        assertEquals(1, TestDatabase.count("select count(*) from audit"));
    }
}
