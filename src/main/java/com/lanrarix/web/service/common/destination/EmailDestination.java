/*
 * Sends the documents made for a mailto: directive to its recipients in one message through
 * MailSystem, and records a confirmation for each successful send. DestinationWriter.write checks
 * isEmail and isAttachBundle and, when a bundle was written before this e-mail, hands it the
 * bundle's zip (or the bundle's documents) instead of its own formats.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.web.service.common.RenderError;
import com.lanrarix.web.service.common.RenderMessage;
import com.lanrarix.web.service.common.ServiceRenderRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

/**
 * An e-mail of the documents (or of the bundle before it) to the recipients of a mailto:
 * directive.
 */
public class EmailDestination extends OutputDestination {

    private final String[] recipients;
    private final List<RenderMessage> messages = new ArrayList<RenderMessage>();
    private boolean attachBundle;

    public EmailDestination(String directive, String[] recipients, List<ConversionFormat> formats) {
        super(directive, formats);
        this.recipients = recipients;
    }

    public String[] getRecipients() {
        return recipients;
    }

    @Override
    public boolean isEmail() {
        return true;
    }

    public boolean isAttachBundle() {
        return attachBundle;
    }

    /**
     * @param attachBundle whether a bundle precedes this e-mail, whose zip is attached
     */
    public void setAttachBundle(boolean attachBundle) {
        this.attachBundle = attachBundle;
    }

    @Override
    public RenderError deliver(List<File> content, ServiceRenderRequest request, ApiSession user,
            List<RenderMessage> responseMessages) {
        try {
            // The HTML body is used when set, else the text body; MailSystem then picks the
            // content type by whether the body starts with '<', not by which one was chosen.
            MailSystem.sendMessage(recipients, request.getMailSubject(),
                    request.getMailBodyHtml() != null ? request.getMailBodyHtml() : request.getMailBodyText(), content,
                    user.getUserId());
            // The confirmation goes to this destination's own list, which getMessages returns, and
            // grows by one entry with each successful delivery.
            messages.add(new RenderMessage("Emailed to " + String.join(",", recipients)));
            return null;
        } catch (MessagingException e) {
            // A send failure comes back as a RenderError with code 3003 instead of being thrown,
            // and no confirmation is added in that case.
            return new RenderError(e, "Unable to send email: " + e.getMessage(), "3003", true, request.getRequestId());
        }
    }

    @Override
    public List<RenderMessage> getMessages() {
        return messages;
    }
}
