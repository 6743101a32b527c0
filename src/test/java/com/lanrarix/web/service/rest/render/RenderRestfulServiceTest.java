/*
 * Starts the render server in-process, with a temp template directory and the access key "key"
 * given through system properties, and posts real HTTP requests to /render. The requests come as
 * JSON, JSON with a Base64 result, XML, URL-encoded forms and hand-built multipart bodies, and
 * each must render the same template. Bad parameters, keys and malformed data must give the
 * expected 400 messages, and the blocked-caller and secure-connection rules must give 403. Of six
 * concurrent renders, three must succeed and three get 503.
 */
package com.lanrarix.web.service.rest.render;

import static com.lanrarix.TestDocx.docx;
import static com.lanrarix.TestDocx.p;
import static com.lanrarix.TestDocx.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrarix.web.service.init.RenderServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderRestfulServiceTest {

    /**
     * Holds the shared JSON members without braces, so each test wraps them in "{...}" and appends
     * data or extra members.
     */
    private static final String DOC = "\"accessKey\":\"key\",\"templateName\":\"t.docx\",\"outputName\":\"t.pdf\",\"requestId\":\"r1\"";
    private static Server server;
    private static URI uri;
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("tpl").toFile();
        docx(dir, "t.docx", p("Hello <<name>>"));
        // These properties are set before RenderServer.start; sourcePaths points at the directory
        // holding t.docx.
        System.setProperty("template.sourcePaths", dir.getPath());
        System.setProperty("template.store.location", Files.createTempDirectory("store").toString());
        System.setProperty("server.accessKey", "key");
        server = RenderServer.start(0);
        uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/render");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<byte[]> post(String type, String body) throws Exception {
        // Every request sends User-Agent "tester", the caller name that service.blockedCallers
        // lists in errorAnswers.
        return http.send(HttpRequest.newBuilder(uri).header("Content-Type", type).header("User-Agent", "tester")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Asserts success, a one-page render and the server header, then returns the PDF's text for
     * content checks.
     */
    private static String pdf(HttpResponse<byte[]> r) throws Exception {
        assertEquals(new String(r.body()), 200, r.statusCode());
        assertEquals("1", r.headers().firstValue("X-Lanrarix-PagesRendered").get());
        assertEquals("Tornado", r.headers().firstValue("X-Lanrarix-Server").get());
        return pdfText(r.body(), null);
    }

    /**
     * Takes alternating names and values and URL-encodes only the values; an odd count fails on
     * pairs[i + 1]. For example, form("a", "x y") gives "a=x+y".
     */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    @Test
    public void rendersThroughEachEntryPoint() throws Exception {
        HttpResponse<byte[]> json = post("application/json", "{" + DOC + ",\"data\":{\"name\":\"Json\"}}");
        assertTrue(pdf(json).contains("Hello Json"));
        assertEquals("r1", json.headers().firstValue("X-Lanrarix-RequestId").get());
        // The attachment file name comes from outputName.
        assertEquals("attachment; filename=\"t.pdf\"", json.headers().firstValue("Content-Disposition").get());

        // With streamResultInResponse set to base64, the answer is JSON carrying the PDF in
        // resultFile rather than raw bytes.
        HttpResponse<byte[]> base64 = post("application/json",
                "{" + DOC + ",\"streamResultInResponse\":\"base64\",\"data\":{\"name\":\"B64\"}}");
        JSONObject answer = new JSONObject(new String(base64.body()));
        assertTrue(answer.getBoolean("succeeded"));
        assertTrue(pdfText(Base64.getDecoder().decode(answer.getString("resultFile")), null).contains("Hello B64"));

        // The XML form puts parameters in attributes and the fields under <data>, and uses
        // outputFormat instead of outputName.
        assertTrue(pdf(post("application/xml", "<render accessKey=\"key\" templateName=\"t.docx\" outputFormat=\"pdf\">"
                + "<data><name>Xml</name></data></render>")).contains("Hello Xml"));
        assertTrue(pdf(post("application/x-www-form-urlencoded", form("accessKey", "key", "templateName", "t.docx",
                "outputName", "f.pdf", "data", "<data><name>Form</name></data>"))).contains("Hello Form"));

        // The multipart body puts "--boundary" before each part, then a Content-Disposition
        // header, a blank line and the value. It ends with "--boundary--"; the data part here is
        // JSON.
        String boundary = "b0undary";
        StringBuilder multipart = new StringBuilder();
        String[] fields = {"accessKey", "key", "templateName", "t.docx", "outputFormat", "pdf", "data", "{\"name\":\"Multi\"}"};
        for (int i = 0; i < fields.length; i += 2) {
            multipart.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        multipart.append("--").append(boundary).append("--\r\n");
        assertTrue(pdf(post("multipart/form-data; boundary=" + boundary, multipart.toString())).contains("Hello Multi"));
    }

    /**
     * For JSON content types the shortMsg is returned; for others the raw body text is returned.
     */
    private static String refused(int status, String type, String body) throws Exception {
        HttpResponse<byte[]> r = post(type, body);
        assertEquals(new String(r.body()), status, r.statusCode());
        String text = new String(r.body());
        return type.contains("json") ? new JSONObject(text).getString("shortMsg") : text;
    }

    @Test
    public void errorAnswers() throws Exception {
        String json = "application/json";
        assertTrue(refused(400, json, "{" + DOC + ",\"colour\":\"red\"}").startsWith("Unknown render parameter: \"colour\""));
        // The form error body holds backslash-escaped quotes, so its text is JSON returned as is
        // by refused.
        assertTrue(refused(400, "application/x-www-form-urlencoded", form("accessKey", "key", "colour", "red"))
                .contains("Unknown render parameter: \\\"colour\\\""));
        assertEquals("You must specify templateName", refused(400, json, "{\"accessKey\":\"key\"}"));
        // A wrong key comes back with the prefix "Bad request for render:".
        assertEquals("Bad request for render:Invalid accessKey", refused(400, json, "{\"accessKey\":\"nope\",\"templateName\":\"t.docx\"}"));
        assertTrue(refused(400, "application/x-www-form-urlencoded", form("accessKey", "nope", "templateName", "t.docx",
                "outputName", "f.pdf", "data", "<data><name>Eve</name></data>")).contains("Invalid accessKey"));
        // A missing colon gives a format error, while the unterminated body on the next line gives
        // a truncation error instead.
        assertTrue(refused(400, json, "{\"accessKey\" \"key\"}").startsWith("JSON data format is invalid"));
        assertTrue(refused(400, json, "{" + DOC + ",\"data\":{\"name\":\"x").startsWith("JSON data truncated"));
        assertTrue(refused(400, "application/xml", "<render accessKey=\"key\"><data></render>").contains("XML data format is invalid"));
        // Omitting data leaves the template's <<name>> unfilled, which is refused naming the
        // field.
        assertTrue(refused(400, json, "{" + DOC + "}").contains("No data for field [name]"));

        // These properties take effect on the running server, and each is cleared right after its
        // check so other tests are not refused.
        System.setProperty("service.blockedCallers", "someone,tester");
        assertEquals("Request refused", refused(403, json, "{" + DOC + "}"));
        System.clearProperty("service.blockedCallers");
        System.setProperty("service.requireSecure", "true");
        assertEquals("A secure connection is required", refused(403, json, "{" + DOC + "}"));
        System.clearProperty("service.requireSecure");
    }

    @Test
    public void rendersInFlightAreLimited() throws Exception {
        List<CompletableFuture<HttpResponse<byte[]>>> calls = new ArrayList<CompletableFuture<HttpResponse<byte[]>>>();
        // Six requests are sent asynchronously so they are in flight together.
        for (int i = 0; i < 6; i++) {
            calls.add(http.sendAsync(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{" + DOC + ",\"data\":{\"name\":\"n\"}}")).build(),
                    HttpResponse.BodyHandlers.ofByteArray()));
        }
        int ok = 0;
        int busy = 0;
        for (CompletableFuture<HttpResponse<byte[]>> call : calls) {
            int status = call.get().statusCode();
            ok += status == 200 ? 1 : 0;
            busy += status == 503 ? 1 : 0;
        }
        // Exactly three renders are expected to run at once, with the rest refused as busy, which
        // relies on all six arriving before the first three finish.
        assertEquals(3, ok);
        assertEquals(3, busy);
    }
}
