/*
 * Renders through the local server context: templates come from a temporary folder, the user comes
 * from WebServerContext.getUser(null), and mail goes to an in-process GreenMail server. One test
 * checks a PDF render and the error codes given to invalid requests. The other checks mailto
 * destinations, and how a format list after the address and the bundle option change the
 * attachments.
 */
package com.lanrarix.web.service.common;

import static com.lanrarix.TestDocx.docx;
import static com.lanrarix.TestDocx.p;
import static com.lanrarix.TestDocx.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.lanrarix.TestDocx;
import com.lanrarix.TestServices;
import com.lanrarix.template.population.DataProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderServiceLocalTest {

    private static GreenMail mail;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("tpl").toFile();
        // The template must exist in dir before the context is set up on that path, because
        // renders look up t.docx there.
        docx(dir, "t.docx", p("Hello <<name>>"));
        System.setProperty("template.store.location", Files.createTempDirectory("store").toString());
        // The << and >> delimiters match the <<name>> placeholder written into the template.
        WebServerContext.setLocalServerContext(dir.getPath(), null, "<<", ">>", false, true, false, "");
        UrlImageParallelDownloader.init(2, 4, 60, 5000);
        mail = TestServices.startMail();
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    static RenderResult render(String json) {
        DataProviderBuilder b = new DataProviderBuilder();
        b.addJSONString(json);
        // Passing null to getUser yields the local context's user, which is the session used for
        // every render in this class.
        return RenderService.render(WebServerContext.getUser(null), new ServiceRenderRequest(b.getDataProvider()), "u1");
    }

    /**
     * Unlike the cloud test, this does not release the result. It returns the four characters at
     * offsets 6 to 9 of the long message, or "ok".
     */
    private static String code(String json) {
        RenderResult r = render(json);
        return r.hasError() ? r.getLongMessage().substring(6, 10) : "ok";
    }

    @Test
    public void rendersAndRefusesWhatCannotBeDone() throws Exception {
        RenderResult r = render("{\"templateName\":\"t.docx\",\"outputName\":\"out.pdf\",\"data\":{\"name\":\"Ann\"}}");
        assertEquals(1, r.getPageCount());
        assertEquals("out.pdf", r.getOutputName());
        // The extracted PDF text shows the name from the data substituted into the placeholder.
        assertTrue(pdfText(Files.readAllBytes(r.getResultFile().toPath()), null).contains("Hello Ann"));
        RenderResult.release(r);

        // An unknown format in a list gives 1003, and an ftp storeTo gives 1004. An output name
        // without an extension and a template that does not exist both give 1002.
        assertEquals("1003", code("{\"templateName\":\"t.docx\",\"outputFormat\":\"pdf,xyz\"}"));
        assertEquals("1004", code("{\"templateName\":\"t.docx\",\"outputFormat\":\"pdf\",\"storeTo\":\"ftp://x\"}"));
        assertEquals("1002", code("{\"templateName\":\"t.docx\",\"outputName\":\"out\"}"));
        assertEquals("1002", code("{\"templateName\":\"none.docx\",\"outputName\":\"out.docx\"}"));
    }

    /**
     * Resetting the inbox first makes the single-message check apply to this request alone.
     */
    private static MimeMessage mailed(String json) throws Exception {
        mail.reset();
        assertEquals("ok", code(json));
        assertEquals(1, mail.getReceivedMessages().length);
        return mail.getReceivedMessages()[0];
    }

    /**
     * The loop starts at part 1 because part 0 is taken as the message body, and it returns the
     * file names of the remaining parts, separated by spaces.
     */
    private static String attachments(MimeMessage message) throws Exception {
        Multipart parts = (Multipart) message.getContent();
        StringBuilder names = new StringBuilder();
        for (int i = 1; i < parts.getCount(); i++) {
            names.append(parts.getBodyPart(i).getFileName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void emailsTheDocumentOrTheBundle() throws Exception {
        String base = "{\"templateName\":\"t.docx\",\"outputName\":\"r.docx\",\"streamResultInResponse\":\"false\","
                + "\"mailSubject\":\"Your letter\",\"data\":{\"name\":\"Bo\"},";
        // The "(pdf)" after the address converts the r.docx output, so the only attachment is
        // r.pdf.
        MimeMessage m = mailed(base + "\"storeTo\":\"mailto:a@x.example(pdf)\"}");
        assertEquals("a@x.example", m.getAllRecipients()[0].toString());
        assertEquals("Your letter", m.getSubject());
        assertEquals("r.pdf", attachments(m));

        // bundle(pdf,docx) attaches a single r.zip, and the zip is checked to contain r.pdf.
        m = mailed(base + "\"storeTo\":\"mailto:b@x.example;bundle(pdf,docx)\"}");
        assertEquals("r.zip", attachments(m));
        Multipart parts = (Multipart) m.getContent();
        assertNotNull(TestDocx.entry(new ByteArrayInputStream(parts.getBodyPart(1).getInputStream().readAllBytes()), "r.pdf"));

        // With bundle listed first and mailNoZipAttachments set, the two formats arrive as
        // separate attachments in pdf, docx order.
        m = mailed(base + "\"storeTo\":\"bundle(pdf,docx);mailto:b@x.example\",\"mailNoZipAttachments\":\"true\"}");
        assertEquals("r.pdf r.docx", attachments(m));
    }
}
