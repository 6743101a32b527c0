/*
 * Runs complete renders as cloud users 5 to 7, with templates held in an S3 proxy and users and
 * payment plans in the test database. The tests check usage counters, refusals based on plan
 * limits, and blocking of a template whose conversion timed out. start builds all shared state
 * once, and every test renders through code, which reduces the result to "ok" or a four-character
 * error code.
 */
package com.lanrarix.web.service.common;

import static com.lanrarix.TestDocx.docx;
import static com.lanrarix.TestDocx.p;
import static org.junit.Assert.assertEquals;

import com.lanrarix.TestDatabase;
import com.lanrarix.TestS3Proxy;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.platform.account.UserDirectory;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.usage.UsageStatistics;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderServiceCloudTest {

    /**
     * The fragment is spliced in straight after a request's opening brace, which is why it ends
     * with a comma.
     */
    private static final String INTERNAL = "\"requestId\":\"r dm_docx-template-internal=true\",";

    @BeforeClass
    public static void start() throws Exception {
        // The template store is pointed at a new empty directory, so templates cached by earlier
        // runs cannot be served.
        System.setProperty("template.store.location", Files.createTempDirectory("store").toString());
        TestS3Proxy.start();
        TestDatabase.reset();
        // Plan 1 has email destination type ANY and plan 2 has NONE. All three users start on plan
        // 1, and planLimitsRefuse moves user 6 to plan 2.
        TestDatabase.execute("insert into payment_plans (id, email_dest_type) values (1, 'ANY'), (2, 'NONE')");
        for (int user = 5; user <= 7; user++) {
            TestDatabase.execute("insert into users (id, email, access_key) values (?, 'u@x.example', ?)", user, "k" + user);
            TestDatabase.execute("insert into user_payment_plans (user_id, payment_plan_id) values (?, 1)", user);
        }
        File dir = Files.createTempDirectory("tpl").toFile();
        // Object keys start with the user id, and the block check later finds table.docx under the
        // path /7/table.docx.
        S3Helper.uploadFile("templates", "5/t.docx", docx(dir, "t.docx", p("Hello <<name>>")), false, false);
        S3Helper.uploadFile("templates", "6/t.docx", docx(dir, "t.docx", p("Hello <<name>>")), false, false);
        // This template holds a table row marked cantSplit with a vertically merged cell, which is
        // the case the timeout test expects to be blocked; plain.docx has neither.
        S3Helper.uploadFile("templates", "7/table.docx", docx(dir, "table.docx", "<w:tbl><w:tr><w:trPr><w:cantSplit/>"
                + "</w:trPr><w:tc><w:tcPr><w:vMerge w:val=\"restart\"/></w:tcPr>" + p("x") + "</w:tc></w:tr></w:tbl>" + p("")), false, false);
        S3Helper.uploadFile("templates", "7/plain.docx", docx(dir, "plain.docx", p("y")), false, false);
        UrlImageParallelDownloader.init(2, 4, 60, 5000);
    }

    @AfterClass
    public static void stop() throws Exception {
        TestS3Proxy.stop();
    }

    /**
     * Renders as the user found by access key "k" + user and releases the result. It then returns
     * the four characters at offsets 6 to 9 of the long message, which are compared against codes
     * such as 1002.
     */
    private static String code(int user, String json) {
        DataProviderBuilder b = new DataProviderBuilder();
        b.addJSONString(json);
        RenderResult r = RenderService.render(UserDirectory.lookupUser("k" + user), new ServiceRenderRequest(b.getDataProvider()), "u");
        RenderResult.release(r);
        return r.hasError() ? r.getLongMessage().substring(6, 10) : "ok";
    }

    @Test
    public void rendersAreCounted() throws Exception {
        assertEquals("ok", code(5, "{" + INTERNAL + "\"accessKey\":\"k5\",\"templateName\":\"t.docx\",\"outputName\":\"a.pdf\",\"data\":{\"name\":\"A\"}}"));
        // The one-page render of t.docx counts one page, one document, one successful render and
        // one render under key k5.
        assertEquals(1, UsageStatistics.getUsage(5, "COUNT_PAGES"));
        assertEquals(1, UsageStatistics.getUsage(5, "COUNT_DOCUMENTS"));
        assertEquals(1, UsageStatistics.getUsage(5, "SUCCESSFUL_RENDERS"));
        assertEquals(1, UsageStatistics.getUsage(5, "API_KEY_RENDERS:k5"));

        // A missing template gives 1002 and counts as an error and a failed attempt, while
        // COUNT_DOCUMENTS stays at 1.
        assertEquals("1002", code(5, "{\"templateName\":\"missing.docx\",\"outputName\":\"a.pdf\"}"));
        assertEquals(1, UsageStatistics.getUsage(5, "ERRORS"));
        assertEquals(1, UsageStatistics.getUsage(5, "FAILED_RENDER_ATTEMPTS"));
        assertEquals(1, UsageStatistics.getUsage(5, "COUNT_DOCUMENTS"));
    }

    @Test
    public void planLimitsRefuse() throws Exception {
        String mail = "{\"templateName\":\"t.docx\",\"outputName\":\"a.docx\",\"storeTo\":\"mailto:u@x.example\"}";
        // A reached hard page limit refuses with 4000. Once that flag is cleared, plan 2's NONE
        // email type refuses the mailto destination with 4001, and a request without storeTo still
        // renders.
        TestDatabase.execute("update user_payment_plans set page_hard_limit_reached = 1 where user_id = 6");
        assertEquals("4000", code(6, mail));
        TestDatabase.execute("update user_payment_plans set page_hard_limit_reached = 0, payment_plan_id = 2 where user_id = 6");
        assertEquals("4001", code(6, mail));
        assertEquals("ok", code(6, "{" + INTERNAL + "\"templateName\":\"t.docx\",\"outputName\":\"a.docx\",\"devMode\":\"true\"}"));
    }

    @Test
    public void timedOutTemplatesWithMergedNonBreakingRowsAreBlocked() throws Exception {
        String table = "{" + INTERNAL + "\"templateName\":\"table.docx\",\"outputName\":\"a.pdf\"}";
        // A 200 ms converter limit makes both conversions fail with 3001. Only table.docx gets a
        // block row and an audit entry, and the next request for it is refused with 4002 even
        // after the limit property has been cleared.
        System.setProperty("converter.timeoutMillis", "200");
        assertEquals("3001", code(7, "{" + INTERNAL + "\"templateName\":\"plain.docx\",\"outputName\":\"a.pdf\"}"));
        assertEquals(0, TestDatabase.count("select count(*) from template_blocks"));
        assertEquals("3001", code(7, table));
        System.clearProperty("converter.timeoutMillis");
        assertEquals(1, TestDatabase.count("select count(*) from template_blocks where user_id = 7 and path = '/7/table.docx'"));
        assertEquals(1, TestDatabase.count("select count(*) from audit where user_id = 7 and short_msg like '%has been blocked'"));
        assertEquals("4002", code(7, table));
    }
}
