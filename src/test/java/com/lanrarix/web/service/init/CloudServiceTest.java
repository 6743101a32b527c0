/*
 * Drives the render server over HTTP against a reset database, an S3 proxy and a test mail server.
 * start seeds one payment plan shared by users 5 and 6 and uploads each user's own copy of t.docx
 * under a user-id prefix in the templates bucket. It then starts the server on a free port. The
 * tests post JSON render requests and check the monthly user_stats rows, the capture file and mail
 * that follow a render, and a refusal once usage passes the plan's page limit.
 */
package com.lanrarix.web.service.init;

import static com.lanrarix.TestDocx.docx;
import static com.lanrarix.TestDocx.p;
import static com.lanrarix.TestDocx.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.lanrarix.TestDatabase;
import com.lanrarix.TestS3Proxy;
import com.lanrarix.TestServices;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.usage.UsageStatistics;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.naming.InitialContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudServiceTest {

    private static Server server;
    private static GreenMail mail;
    private static URI uri;
    /**
     * Taken once, so seeded user_stats rows and the stat lookups use the same year and month.
     */
    private static final LocalDate NOW = LocalDate.now();

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.reset();
        // Plan 1 accepts any email destination; page_hard_limit 3 is the value
        // aPlanTheJobStampedRefuses pushes past.
        TestDatabase.execute("insert into payment_plans (id, email_dest_type, page_hard_limit, document_hard_limit, "
                + "document_soft_limit, page_soft_limit, email_hard_limit, email_soft_limit) values (1, 'ANY', 3, -1, -1, -1, -1, -1)");
        // Users 5 and 6 get access keys k5 and k6, and both are tied to plan 1.
        for (int user = 5; user <= 6; user++) {
            TestDatabase.execute("insert into users (id, first_name, access_key) values (?, 'U', ?)", user, "k" + user);
            TestDatabase.execute("insert into user_payment_plans (user_id, payment_plan_id) values (?, 1)", user);
        }
        TestS3Proxy.start();
        File dir = Files.createTempDirectory("tpl").toFile();
        for (int user = 5; user <= 6; user++) {
            // Each upload goes under "<user id>/t.docx", so k5 and k6 each render their own copy
            // of the template.
            S3Helper.uploadFile("templates", user + "/t.docx", docx(dir, "t.docx", p("Hello <<name>>")), false, false);
        }
        mail = TestServices.startMail();
        // The store location must be set before RenderServer.start.
        System.setProperty("template.store.location", Files.createTempDirectory("store").toString());
        // Port 0 lets the system pick a free port; the real one is read back from the first
        // connector to build the URI.
        server = RenderServer.start(0);
        uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/render");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        mail.stop();
        TestS3Proxy.stop();
    }

    /**
     * Builds the JSON body by string concatenation, so accessKey and requestId must not contain
     * quotes or backslashes.
     */
    private static HttpResponse<byte[]> render(String accessKey, String requestId) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"accessKey\":\"" + accessKey + "\",\"templateName\":\"t.docx\","
                        + "\"outputName\":\"t.pdf\",\"requestId\":\"" + requestId + "\",\"data\":{\"name\":\"Cloud\"}}")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Sums value for this user and stat in the current month; coalesce turns "no rows" into 0
     * rather than null.
     */
    private static long stat(long user, String stat) throws Exception {
        return TestDatabase.count("select coalesce(sum(value), 0) from user_stats where user_id = ? and stat = ? and year = ? "
                + "and month = ?", user, stat, NOW.getYear(), NOW.getMonthValue());
    }

    @Test
    public void rendersFromS3CountsAndCaptures() throws Exception {
        HttpResponse<byte[]> r = render("k5", "dm_capture_data-1");
        // The response body is the assertion message, so a failed render shows the server's error
        // text.
        assertEquals(new String(r.body()), 200, r.statusCode());
        assertTrue(pdfText(r.body(), null).contains("Hello Cloud"));
        // Counts are flushed first so the user_stats queries below see this render.
        UsageStatistics.flush();
        assertEquals(1, stat(5, "COUNT_DOCUMENTS"));
        assertEquals(1, stat(5, "COUNT_PAGES"));
        assertEquals(1, stat(5, "JSON_RENDERS"));
        // The per-key stat name carries the access key after a colon, here "API_KEY_RENDERS:k5".
        assertEquals(1, stat(5, "API_KEY_RENDERS:k5"));
        assertEquals(1, stat(5, "DATA_SIZE_COUNT"));

        // Exactly one capture is expected, named "render.<user id>.<...>.json", so the name ties
        // it to user 5.
        String[] captures = new File(TestS3Proxy.baseDir, "captures").list();
        assertEquals(1, captures.length);
        assertTrue(captures[0], captures[0].startsWith("render.5.") && captures[0].endsWith(".json"));
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("support@acme.example", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    public void aPlanTheJobStampedRefuses() throws Exception {
        // Seeds 4 pages for user 6 this month, one over the plan's hard limit of 3. The scheduled
        // update must run after this insert to see that usage, and only then is k6's next render
        // refused with 400.
        TestDatabase.execute("insert into user_stats values (6, 'COUNT_PAGES', ?, ?, 4)", NOW.getYear(), NOW.getMonthValue());
        TestServices.planLimitUpdater(new InitialContext()).scheduledUpdate();
        HttpResponse<byte[]> r = render("k6", "r6");
        assertEquals(400, r.statusCode());
        assertTrue(new JSONObject(new String(r.body())).getString("shortMsg").startsWith("Page Limit Exceeded"));
    }
}
