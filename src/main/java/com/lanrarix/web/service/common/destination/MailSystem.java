package com.lanrarix.web.service.common.destination;

import com.lanrarix.usage.UsageMetrics;
import com.lanrarix.usage.UsageStatistics;
import com.lanrarix.web.service.common.WebServerContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mail over SMTP. Settings: mail.smtp.host (default localhost), mail.smtp.port (default 25),
 * mail.from (default noreply@localhost).
 */
public class MailSystem {

    /**
     * Sends one message to the recipients. A body that starts with '<' is sent as HTML. In cloud
     * mode the message counts towards the user's e-mails.
     *
     * @param attachments the files to attach, or null
     * @param userId      the user the message is sent for
     */
    public static void sendMessage(String[] to, String subject, String body, List<File> attachments, Long userId)
            throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(System.getProperty("mail.from", "noreply@localhost")));
        for (String recipient : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient.trim()));
        }
        message.setSubject(subject == null ? "" : subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        String content = body == null ? "" : body;
        text.setContent(content, content.trim().startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        multipart.addBodyPart(text);
        if (attachments != null) {
            for (File file : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                try {
                    part.attachFile(file);
                } catch (IOException e) {
                    throw new MessagingException("Unable to attach " + file.getName(), e);
                }
                multipart.addBodyPart(part);
            }
        }
        message.setContent(multipart);
        Transport.send(message);
        if (WebServerContext.isCloud() && userId != null) {
            UsageStatistics.increment(userId, UsageMetrics.COUNT_EMAILS, 1);
        }
    }
}
