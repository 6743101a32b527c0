/*
 * Reads a render request from its parameters and turns them into what a render needs: the checks
 * for the calling user, the conversion instruction, the output destinations and the template data.
 * validate should run first, because it records the user that getTemplateSource reads. It rejects
 * an invalid user, unknown formats, malformed storeTo directives, and e-mail delivery when the
 * server has e-mail turned off. The instruction and the destination list are built once under the
 * object's lock and then reused.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.connector.config.SourceContext;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.web.service.common.destination.BundleDestination;
import com.lanrarix.web.service.common.destination.EmailDestination;
import com.lanrarix.web.service.common.destination.OutputDestination;
import com.lanrarix.web.service.rest.render.RenderRestfulService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A render request read from its parameters (see RenderParams), with "data" the values the
 * template is populated from.
 */
public class ServiceRenderRequest {

    /**
     * A storeTo directive is either "mailto:" followed by comma-separated recipients, or "bundle",
     * optionally followed by a list of formats in parentheses. Group 1 is the whole mailto part,
     * group 2 the recipients and group 4 the formats. Example: "mailto:a,b (pdf;docx)" gives group
     * 2 "a,b " with a trailing space, trimmed later, and group 4 "pdf;docx".
     */
    private static final Pattern DIRECTIVE = Pattern.compile("\\s*(mailto:([^()]+)|bundle)\\s*(\\(([^()]*)\\))?\\s*");

    private final DataProvider params;
    private ApiSession user;
    private ConversionInstruction instruction;
    private List<OutputDestination> destinations;

    public ServiceRenderRequest(DataProvider params) {
        this.params = params;
    }

    private String get(String name) {
        return params.getString(name);
    }

    private boolean isTrue(String name) {
        String v = get(name);
        // Accepts "true" or "yes" in any case, or "1". Anything else, including a missing value,
        // is false.
        return v != null && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"));
    }

    /**
     * Checks what the request asks for, for the user it runs as.
     *
     * @return null when the request can be carried out, else the error
     */
    public RenderError validate(ApiSession user) {
        this.user = user;
        // Checks run in order and the first failure is returned. Every error is a client error
        // with its own code: 1000 user, 1003 format, 1004 storeTo, 1005 e-mail.
        if (!user.isValid()) {
            return new RenderError(null, user.getInvalidReason(), "1000", true, getRequestId());
        }
        if (get("outputFormat") != null) {
            for (String name : get("outputFormat").split("[,;]")) {
                if (ConversionFormat.forName(name) == null) {
                    return new RenderError(null, "Unknown output format [" + name.trim() + "]", "1003", true, getRequestId());
                }
            }
        }
        if (get("storeTo") != null) {
            for (String directive : get("storeTo").split(";")) {
                // Blank pieces between semicolons are skipped, as getDestinations does.
                if (!directive.trim().isEmpty() && parse(directive) == null) {
                    return new RenderError(null, "Malformed storeTo directive [" + directive.trim() + "]", "1004", true,
                            getRequestId());
                }
            }
        }
        // getEmailRecipients builds and caches the destination list here, so later getDestinations
        // calls return this same list.
        if (getEmailRecipients() != null && !WebServerContext.isEmailEnabled()) {
            return new RenderError(null, "Email is not enabled on this server", "1005", true, getRequestId());
        }
        return null;
    }

    private static List<ConversionFormat> formats(String names) {
        List<ConversionFormat> formats = new ArrayList<ConversionFormat>();
        // Names may be separated by commas or semicolons. Blank pieces are skipped, and an unknown
        // name becomes a null entry.
        for (String name : names.split("[,;]")) {
            if (!name.trim().isEmpty()) {
                formats.add(ConversionFormat.forName(name));
            }
        }
        return formats;
    }

    private static OutputDestination parse(String directive) {
        Matcher m = DIRECTIVE.matcher(directive);
        if (!m.matches()) {
            return null;
        }
        // "bundle" with no parentheses gives null formats. "bundle()" gives an empty list and is
        // rejected, as is any list with an unknown name.
        List<ConversionFormat> formats = m.group(4) == null ? null : formats(m.group(4));
        if (formats != null && (formats.isEmpty() || formats.contains(null))) {
            return null;
        }
        // Group 2 is null only for the bundle form.
        if (m.group(2) == null) {
            return new BundleDestination(formats);
        }
        return new EmailDestination(m.group(1), m.group(2).split(","), formats);
    }

    public String getAccessKey() {
        return get("accessKey");
    }

    /**
     * Reads the same parameter as getAccessKey.
     */
    public String getApiKey() {
        return get("accessKey");
    }

    public String getTemplateName() {
        return get("templateName");
    }

    public String getOutputName() {
        return get("outputName");
    }

    public String getRequestId() {
        return get("requestId");
    }

    public String getCallerReference() {
        return get("billingKey");
    }

    public String getMailSubject() {
        return get("mailSubject");
    }

    public String getMailBodyHtml() {
        return get("mailBodyHtml");
    }

    public String getMailBodyText() {
        return get("mailBodyText");
    }

    public boolean isMailNoZipAttachments() {
        return isTrue("mailNoZipAttachments");
    }

    public boolean isCompressSingleFormat() {
        return isTrue("compressSingleFormat");
    }

    public String getSourceType() {
        return isTrue("isSystemTemplate") ? "system" : "user";
    }

    public boolean isDraft() {
        return isTrue("devMode");
    }

    /**
     * devMode turns on draft output, tolerance of missing images and error reporting together.
     */
    public boolean isAllowMissingImages() {
        return isTrue("devMode");
    }

    public boolean isReportErrors() {
        return isTrue("devMode");
    }

    public Boolean getProcessStylesInText() {
        // Returns null when the parameter is absent, so the caller can tell absent apart from
        // false.
        return get("stylesInText") == null ? null : isTrue("stylesInText");
    }

    public boolean isStreamBack() {
        // Streaming stays on unless the value is "false"; an absent value or "base64" keeps it on,
        // and "base64" also turns on isBase64.
        return !"false".equalsIgnoreCase(get("streamResultInResponse"));
    }

    public boolean isBase64() {
        return "base64".equalsIgnoreCase(get("streamResultInResponse"));
    }

    /**
     * @return "json" or "xml", as the data was given
     */
    public String getDataFormat() {
        // Both casts require MemoryDataProvider. The top-level format is used when set; otherwise
        // the format of the data part is used.
        MemoryDataProvider top = (MemoryDataProvider) params;
        return top.getDataFormat() != null ? top.getDataFormat() : ((MemoryDataProvider) getDataProvider()).getDataFormat();
    }

    /**
     * @return the values the template is populated from
     */
    public DataProvider getDataProvider() {
        List<DataProvider> data = ((MemoryDataProvider) params).getDataProviders("data");
        // Only the first "data" entry is used; with none, an empty provider is returned.
        return data.isEmpty() ? new MemoryDataProvider() : data.get(0);
    }

    private boolean requestIdMarks(String marker) {
        // True when the request ID contains the marker followed directly by "true"; a missing
        // request ID gives false.
        return getRequestId() != null && getRequestId().contains(marker + "true");
    }

    public boolean isAllowTemplatePaddedFields() {
        return requestIdMarks(RenderRestfulService.FIELD_REQUEST_ID_ALLOW_TEMPLATE_PADDED_FIELDS);
    }

    public boolean isForceDocxTemplateInternal() {
        return requestIdMarks(RenderRestfulService.FIELD_REQUEST_ID_FORCE_DOCX_TEMPLATE_INTERNAL);
    }

    /**
     * @return the cloud template: a shared one, or one of the user validate was given
     */
    public SourceContext getTemplateSource() {
        // Uses the user recorded by validate; before validate that user is null.
        return new SourceContext(isTrue("isSystemTemplate") ? "system" : String.valueOf(user.getUserId()), getTemplateName());
    }

    public TemplateIdentifier getLocalTemplateIdentifier() {
        return new TemplateIdentifier(getTemplateName());
    }

    /**
     * @return the formats (outputFormat, else outputName's extension) and PDF options; the same
     *         instruction on every call
     */
    public synchronized ConversionInstruction getConversionInstruction() {
        if (instruction == null) {
            instruction = new ConversionInstruction();
            List<ConversionFormat> formats = new ArrayList<ConversionFormat>();
            String name = getOutputName();
            // outputFormat takes precedence over the extension of outputName.
            if (get("outputFormat") != null) {
                formats = formats(get("outputFormat"));
            } else if (name != null && name.contains(".")) {
                // Example: outputName "report.final.pdf" gives the format name "pdf", taken after
                // the last dot. A name without a dot adds no format.
                formats.add(ConversionFormat.forName(name.substring(name.lastIndexOf('.') + 1)));
            }
            formats.remove(null);
            instruction.setConversionFormats(formats.toArray(new ConversionFormat[0]));
            instruction.setPdfPassword(get("passwordProtect"));
            instruction.setPdfWatermark(get("pdfWatermark"));
            instruction.setPdfArchiveMode(isTrue("pdfArchiveMode"));
            instruction.setPdfTagged(isTrue("pdfTagged"));
        }
        return instruction;
    }

    /**
     * @return the storeTo destinations, and the answer itself when the result is streamed back;
     *         the same destinations on every call
     */
    public synchronized List<OutputDestination> getDestinations() {
        if (destinations == null) {
            destinations = new ArrayList<OutputDestination>();
            if (get("storeTo") != null) {
                for (String directive : get("storeTo").split(";")) {
                    if (!directive.trim().isEmpty()) {
                        // parse returns null for a malformed directive, and that null is added to
                        // the list; getEmailRecipients skips such entries.
                        destinations.add(parse(directive));
                    }
                }
            }
            if (isStreamBack()) {
                // The response destination comes last, after all storeTo destinations.
                destinations.add(new OutputDestination("response", null));
            }
        }
        return destinations;
    }

    /**
     * @return the e-mail recipients of the storeTo directives, or null when there are none
     */
    public String[] getEmailRecipients() {
        List<String> recipients = new ArrayList<String>();
        for (OutputDestination d : getDestinations()) {
            if (d != null && d.isEmail()) {
                for (String r : ((EmailDestination) d).getRecipients()) {
                    recipients.add(r.trim());
                }
            }
        }
        // Each recipient is trimmed; with no e-mail destinations the result is null, not an empty
        // array.
        return recipients.isEmpty() ? null : recipients.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return "ServiceRenderRequest [templateName=" + getTemplateName() + ", outputName=" + getOutputName()
                + ", outputFormat=" + get("outputFormat") + ", storeTo=" + get("storeTo") + ", requestId=" + getRequestId()
                + ", devMode=" + get("devMode") + "]";
    }
}
