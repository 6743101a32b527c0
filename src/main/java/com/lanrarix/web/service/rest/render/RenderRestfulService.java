/*
 * Handles render requests posted as JSON, XML, URL-encoded forms or multipart forms, and turns
 * each into one render run. The form entry points detect whether the data is JSON or XML, fill
 * gaps from optional provider data and reject unknown parameter names. Then renderForm repeats the
 * access checks, records usage, nests the parsed data under "data" and builds a
 * ServiceRenderRequest. The JSON and XML entry points parse the whole body instead. Every path
 * ends in render, which consults the shared static renderCache before renderExecute runs the
 * render and returns a status response or a file streamed after the method returns.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.platform.account.UserDirectory;
import com.lanrarix.platform.account.audit.AuditEntry;
import com.lanrarix.platform.account.audit.AuditRecorder;
import com.lanrarix.billing.plan.ProductPlan;
import com.lanrarix.billing.plan.ProductPlanLookup;
import com.lanrarix.usage.UsageMetrics;
import com.lanrarix.usage.UsageStatistics;
import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.JSONUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.RenderDataBuilder;
import com.lanrarix.web.service.common.RenderError;
import com.lanrarix.web.service.common.RenderParams;
import com.lanrarix.web.service.common.RenderResult;
import com.lanrarix.web.service.common.RenderService;
import com.lanrarix.web.service.common.ServiceRenderRequest;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.MailSystem;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.Audited;
import com.lanrarix.web.service.rest.AreaLookup;
import com.lanrarix.web.service.rest.AuthChecker;
import com.lanrarix.web.service.rest.RestHelper;
import com.lanrarix.web.service.rest.RestResponse;
import com.lanrarix.web.service.rest.ResponseBuilder;
import com.lanrarix.web.service.rest.render.cache.RenderCache;
import com.lanrarix.web.service.rest.render.provider.ProviderDataException;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Renders documents via a RESTful interface.
 * <p>
 * Can accept data via XML or JSON.
 *
 */

@Path("/render")
@Audited(area = AuditEntry.AuditArea.RENDER)
public class RenderRestfulService {

    /**
     * Audit area resolved once from this class and passed to every error record and audit entry
     * written here, so all failures are filed under the same area.
     */
    protected static final AuditEntry.AuditArea APPLICATION_AREA = AreaLookup.forClass(RenderRestfulService.class);

    private static final Logger logger = LogManager.getLogger(RenderRestfulService.class);

    /**
     * Byte size of the copy buffer that the streaming output allocates each time it writes a
     * result file to the response.
     */
    public static final int BUFFER_SIZE = 8192;

    public static final String FIELD_USERNAME = "user";

    public static final String FIELD_TEMPLATE_NAME_QUOTED = "\"templateName\"";

    public static final String FIELD_OUTPUT_NAME_QUOTED = "\"outputName\"";

    public static final String FIELD_OUTPUT_FORMAT_QUOTED = "\"outputFormat\"";

    public static final String FIELD_SOURCE_ID_QUOTED = "\"sourceId\"";

    public static final String FIELD_TAGS_QUOTED = "\"tags\"";

    /**
     * Header names sent with each render response; renderExecute pairs the first two with the
     * request id and the page count.
     */
    public static final String FIELD_HEADER_X_LANRARIX_REQUEST_ID = "X-Lanrarix-RequestId";

    public static final String FIELD_HEADER_X_LANRARIX_PAGES_RENDERED = "X-Lanrarix-PagesRendered";

    /**
     * Added only when the data provider asks for error reporting; the value is the document error
     * count as a decimal string.
     */
    public static final String FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED = "X-Lanrarix-Document-Errors-Detected";

    /**
     * A requestId that starts with this prefix makes captureRequestConfigured return true in the
     * cloud even when neither the user nor the override asks for capture.
     */
    private static final String CAPTURE_PREFIX = "dm_capture_data";

    public static final String FIELD_REQUEST_ID_FORCE_DOCX_TEMPLATE_INTERNAL = "dm_docx-template-internal=";

    public static final String FIELD_REQUEST_ID_ALLOW_TEMPLATE_PADDED_FIELDS = "dm_template-allow-padding=";

    /**
     * Property key read with a default of true; when it is true, storeCapture emails the
     * configured recipients after each upload.
     */
    private static final String NOTIFY_ADMIN_KEY = "render.dataCapture.notifyAdmin";

    /**
     * Property key for the comma-separated list of recipients that receive capture notices.
     */
    public static final String PREF_ADMIN_NOTIFY_EMAIL = "render.dataCapture.notifyAdminEmail";

    /**
     * Written into ignoreUnknownParams when provider data is present, so that
     * validateUnexpectedParams treats the flag as set.
     */
    private static final String TRUE_VALUE = "true";

    /**
     * Static, so all instances and concurrent requests share one cache; render pairs each begin
     * with an end in a finally block.
     */
    private static final RenderCache renderCache = new RenderCache();

    /**
     * Picks which per-format counter captureClientInfoAndStats increments, alongside the general
     * render counter.
     */
    private static enum RequestKind {JSON, XML, MULTIPART, ENCODED_FORM};


    /**
     * Entry point for the HTML/encoded-form render instruction
     *
     * @param accessKey           users authentication key
     * @param templateName        path to template in template repository
     * @param outputName          requested name of output
     * @param storeTo             store back destination
     * @param data                json or xml data for render
     * @param outputFormat        format of result
     * @param isSystemTemplate    is the template a system template
     * @param compressSingleFormat zip if there's only one format?
     * @param billingKey          a string used to uniquely identify the request in billing
     * @param devMode             is this a dev mode request?
     * @param requestId           a human readable string used to identify correspondance with logs
     * @param mailSubject         subject for mail command
     * @param mailBodyHtml        contents of mail html body
     * @param mailBodyText        contents of mail text body
     * @param mailNoZipAttachments override attachment zip processing
     * @param sourceId            source id for outbound mail
     * @param stylesInText        merge styles in HTML part?
     * @param passwordProtect     password to open the PDF with
     * @param pdfArchiveMode      if false allow PDF generated that cannot be edited
     * @param pdfWatermark        watermark to place on all pages
     * @param pdfTagged           is the output to be in tagged PDF
     * @param ignoreUnknownParams param names found but not recognised do not trigger a request failure
     * @param tags                tags to apply to the render
     * @param streamResultInResponse should the render result be streamed back in the response
     * @param request             the http servlet request that the render is created from
     * @param headers             the header values of the render
     * @param providerForm        the complete form of the request
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response render(@FormParam("accessKey") String accessKey,
                           @FormParam("templateName") String templateName,
                           @FormParam("outputName") String outputName,
                           @FormParam("storeTo") String storeTo,
                           @FormParam("data") String data,
                           @FormParam("outputFormat") String outputFormat,
                           @FormParam("isSystemTemplate") String isSystemTemplate,
                           @FormParam("compressSingleFormat") String compressSingleFormat,
                           @FormParam("billingKey") String billingKey,
                           @FormParam("devMode") String devMode,
                           @FormParam("requestId") String requestId,
                           @FormParam("mailSubject") String mailSubject,
                           @FormParam("mailBodyHtml") String mailBodyHtml,
                           @FormParam("mailBodyText") String mailBodyText,
                           @FormParam("mailNoZipAttachments") String mailNoZipAttachments,
                           @FormParam("sourceId") String sourceId,
                           @FormParam("stylesInText") String stylesInText,
                           @FormParam("passwordProtect") String passwordProtect,
                           @FormParam("pdfArchiveMode") String pdfArchiveMode,
                           @FormParam("pdfWatermark") String pdfWatermark,
                           @FormParam("pdfTagged") String pdfTagged,
                           @FormParam("ignoreUnknownParams") String ignoreUnknownParams,
                           @FormParam("tags") String tags,
                           @FormParam("streamResultInResponse") String streamResultInResponse,
                           @Context HttpServletRequest request,
                           @Context HttpHeaders headers,
                           MultivaluedMap<String, String> providerForm) {

        // passwordProtect is logged only as null or "****", so the password text never reaches the
        // log; the other values are logged as received.
        logger.info("UrlEncoded Form Render [accessKey=" + accessKey
                + ", compressSingleFormat=" + compressSingleFormat
                + ", devMode=" + devMode
                + ", outputFormat=" + outputFormat
                + ", isSystemTemplate=" + isSystemTemplate
                + ", mailBodyHtml=" + mailBodyHtml
                + ", mailBodyText=" + mailBodyText
                + ", mailNoZipAttachments=" + mailNoZipAttachments
                + ", mailSubject=" + mailSubject
                + ", outputName=" + outputName
                + ", requestId=" + requestId
                + ", storeToString=" + storeTo
                + ", templateName=" + templateName
                + ", sourceId=" + sourceId
                + ", stylesInText=" + stylesInText
                + ", passwordProtectString=" + (passwordProtect == null ? null : "****")
                + " pdfArchiveMode=" + pdfArchiveMode
                + ", pdfWatermark=" + pdfWatermark
                + ", pdfTagged=" + pdfTagged
                + ", ignoreUnknownParams=" + ignoreUnknownParams
                + ", tags=" + tags
                + ", streamResultInResponse=" + streamResultInResponse
                + "]");

        // The raw data is logged only when the logPayload boolean property is set, because it can
        // be large and hold user content.
        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            logger.info("payload:" + data);
        }

        // Stays null unless an override of extractProviderSpecificData returns provider data;
        // every fallback below checks for null first.
        ProviderSpecificData providerSpecificData = null;
        try {
            providerSpecificData = extractProviderSpecificData(providerForm);
            if (providerSpecificData != null) {
                // Provider forms may carry field names that RenderParams does not know, so
                // validateUnexpectedParams is told to skip its name check for them.
                ignoreUnknownParams = TRUE_VALUE; // force this on
                // An access key posted in the form wins; the provider's key is used only when the
                // posted one is null or empty.
                if (StringUtilities.isEmpty(accessKey)) {
                    accessKey = providerSpecificData.getAccessKey();
                    logger.info("accessKey provided by provider specific data:" + accessKey);
                }
            }
        } catch (ProviderDataException e) {
            // No render id exists yet at this point, so usage and the error record use this fixed
            // key string and the audit entry gets a null id.
            String tempAccessKey = "dummyUserAccessKey";
            captureClientInfoAndStats(tempAccessKey, headers, request, data, RequestKind.ENCODED_FORM, providerSpecificData);
            String message = "Extraction of form data failed:" + e.getMessage();
            logger.warn(message);
            // Extraction failures always answer in JSON, because the data has not been examined
            // yet to choose between JSON and XML.
            return ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                    .setShortMsg(message)
                    .setRequestId(requestId)
                    .recordErrorByAccessKey(tempAccessKey, APPLICATION_AREA, null)
                    .buildResponse(MediaType.APPLICATION_JSON_TYPE);
        }

        // detect if is json or xml
        boolean isJSON = true;
        // The first character that is not whitespace decides the format. "  <doc/>" gives '<', so
        // isJSON becomes false. "{...}" keeps it true. Null or all-whitespace data leaves the
        // default of true.
        if (data != null) {
            for (int i = 0, n = data.length(); i < n; i++) {
                char c = data.charAt(i);
                if (!Character.isWhitespace(c)) {
                    isJSON = !(c == '<');
                    break;
                }
            }
        }

        // Later steps use these cleaned copies; renderForm cleans them again because values that
        // reach it can come from the provider fallback.
        String _accessKey = RestHelper.cleanValue(accessKey);
        String _requestId = RestHelper.cleanValue(requestId);

        // The render id is built from the cleaned key, and the same id follows the request into
        // error records, capture uploads and the render.
        String urid = getUniqueRenderId(_accessKey);

        // providerForm holds every posted field name, including names with no matching @FormParam,
        // so unknown names can be rejected here before any rendering starts.
        if (providerForm != null) {
            Collection<String> names = providerForm.keySet();
            RenderError paramError = validateUnexpectedParams(names, _requestId, isJSON, ignoreUnknownParams);
            if (paramError != null) {
                // Usage is recorded even for rejected requests, and the reply uses the format just
                // detected from the data.
                captureClientInfoAndStats(_accessKey, headers, request, data, RequestKind.ENCODED_FORM, providerSpecificData);
                logger.info("url-encoded render failed:" + paramError.getShortMessage());
                return ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                        .setShortMsg(paramError.getShortMessage())
                        .setRequestId(_requestId)
                        .recordErrorByAccessKey(_accessKey, APPLICATION_AREA, urid)
                        .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            }
        }

        // Each value passes through formDataToParam, so a field absent from the form falls back to
        // the provider field of the same name. The access key is passed directly because it was
        // already resolved above.
        return renderForm(_accessKey,
                formDataToParam(templateName, providerSpecificData, "templateName"),
                formDataToParam(outputName, providerSpecificData, "outputName"),
                formDataToParam(storeTo, providerSpecificData, "storeTo"),
                formDataToParam(data, providerSpecificData, "data"),
                formDataToParam(outputFormat, providerSpecificData, "outputFormat"),
                formDataToParam(isSystemTemplate, providerSpecificData, "isSystemTemplate"),
                formDataToParam(compressSingleFormat, providerSpecificData, "compressSingleFormat"),
                formDataToParam(billingKey, providerSpecificData, "billingKey"),
                formDataToParam(devMode, providerSpecificData, "devMode"),
                formDataToParam(_requestId, providerSpecificData, "requestId"),
                formDataToParam(mailSubject, providerSpecificData, "mailSubject"),
                formDataToParam(mailBodyHtml, providerSpecificData, "mailBodyHtml"),
                formDataToParam(mailBodyText, providerSpecificData, "mailBodyText"),
                formDataToParam(mailNoZipAttachments, providerSpecificData, "mailNoZipAttachments"),
                formDataToParam(sourceId, providerSpecificData, "sourceId"),
                formDataToParam(stylesInText, providerSpecificData, "stylesInText"),
                formDataToParam(passwordProtect, providerSpecificData, "passwordProtect"),
                formDataToParam(pdfArchiveMode, providerSpecificData, "pdfArchiveMode"),
                formDataToParam(pdfWatermark, providerSpecificData, "pdfWatermark"),
                formDataToParam(pdfTagged, providerSpecificData, "pdfTagged"),
                formDataToParam(ignoreUnknownParams, providerSpecificData, "ignoreUnknownParams"),
                formDataToParam(tags, providerSpecificData, "tags"),
                formDataToParam(streamResultInResponse, providerSpecificData, "streamResultInResponse"),
                providerSpecificData,
                isJSON,
                urid,
                RequestKind.ENCODED_FORM,
                headers,
                request);
    }

    /**
     * Entry point for the render instruction in multiform format
     *
     * @param accessKey           users authentication key
     * @param templateName        path to template in template repository
     * @param outputName          requested name of output
     * @param storeTo             store back destination
     * @param data                json or xml data for render
     * @param outputFormat        format of result
     * @param isSystemTemplate    is the template a system template
     * @param compressSingleFormat zip if there's only one format?
     * @param billingKey          a string used to uniquely identify the request in billing
     * @param devMode             is this a dev mode request?
     * @param requestId           a human readable string used to identify correspondance with logs
     * @param mailSubject         subject for mail command
     * @param mailBodyHtml        contents of mail html body
     * @param mailBodyText        contents of mail text body
     * @param mailNoZipAttachments override attachment zip processing
     * @param sourceId            source id for outbound mail
     * @param stylesInText        merge styles in HTML part?
     * @param passwordProtect     password to open the PDF with
     * @param pdfArchiveMode      if false allow PDF generated that cannot be edited
     * @param pdfWatermark        watermark to place on all pages
     * @param pdfTagged           is the output to be in tagged PDF
     * @param ignoreUnknownParams param names found but not recognised do not trigger a request failure
     * @param tags                tags to apply to the render
     * @param streamResultInResponse should the render result be returned in the response
     * @param request             the http servlet request that the render is created from
     * @param headers             the header values of the render
     * @param part                the complete multipart form of the request
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response render(@FormDataParam("accessKey") String accessKey,
                           @FormDataParam("templateName") String templateName,
                           @FormDataParam("outputName") String outputName,
                           @FormDataParam("storeTo") String storeTo,
                           @FormDataParam("data") String data,
                           @FormDataParam("outputFormat") String outputFormat,
                           @FormDataParam("isSystemTemplate") String isSystemTemplate,
                           @FormDataParam("compressSingleFormat") String compressSingleFormat,
                           @FormDataParam("billingKey") String billingKey,
                           @FormDataParam("devMode") String devMode,
                           @FormDataParam("requestId") String requestId,
                           @FormDataParam("mailSubject") String mailSubject,
                           @FormDataParam("mailBodyHtml") String mailBodyHtml,
                           @FormDataParam("mailBodyText") String mailBodyText,
                           @FormDataParam("mailNoZipAttachments") String mailNoZipAttachments,
                           @FormDataParam("sourceId") String sourceId,
                           @FormDataParam("stylesInText") String stylesInText,
                           @FormDataParam("passwordProtect") String passwordProtect,
                           @FormDataParam("pdfArchiveMode") String pdfArchiveMode,
                           @FormDataParam("pdfWatermark") String pdfWatermark,
                           @FormDataParam("pdfTagged") String pdfTagged,
                           @FormDataParam("ignoreUnknownParams") String ignoreUnknownParams,
                           @FormDataParam("tags") String tags,
                           @FormDataParam("streamResultInResponse") String streamResultInResponse,
                           FormDataMultiPart part,
                           @Context HttpHeaders headers,
                           @Context HttpServletRequest request) {

        logger.info("Multipart Render [accessKey=" + accessKey
                + ", compressSingleFormat=" + compressSingleFormat
                + ", devMode=" + devMode
                + ", outputFormat=" + outputFormat
                + ", isSystemTemplate=" + isSystemTemplate
                + ", mailBodyHtml=" + mailBodyHtml
                + ", mailBodyText=" + mailBodyText
                + ", mailNoZipAttachments=" + mailNoZipAttachments
                + ", mailSubject=" + mailSubject
                + ", outputName=" + outputName
                + ", requestId=" + requestId
                + ", storeToString=" + storeTo
                + ", templateName=" + templateName
                + ", sourceId=" + sourceId
                + ", stylesInText=" + stylesInText
                + ", passwordProtectString=" + (passwordProtect == null ? null : "****")
                + " pdfArchiveMode=" + pdfArchiveMode
                + ", pdfWatermark=" + pdfWatermark
                + ", pdfTagged=" + pdfTagged
                + ", ignoreUnknownParams=" + ignoreUnknownParams
                + ", tags=" + tags
                + ", streamResultInResponse=" + streamResultInResponse
                + "]");

        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            logger.info("payload:" + data);
        }

        // This overload declares no checked exception, so unlike the URL-encoded path there is no
        // extraction-failure reply here.
        ProviderSpecificData providerSpecificData = extractProviderSpecificData(part);
        if (providerSpecificData != null) {
            ignoreUnknownParams = TRUE_VALUE; // force this on
            if (StringUtilities.isEmpty(accessKey)) {
                accessKey = providerSpecificData.getAccessKey();
                logger.info("accessKey provided by provider specific data:" + accessKey);
            }
        }

        // detect if data is json or xml
        boolean isJSON = true;
        // Same detection as the URL-encoded path: the first non-whitespace character is '<' for
        // XML; anything else, or no data at all, is treated as JSON.
        if (data != null) {
            for (int i = 0, n = data.length(); i < n; i++) {
                char c = data.charAt(i);
                if (!Character.isWhitespace(c)) {
                    isJSON = !(c == '<');
                    break;
                }
            }
        }

        String _accessKey = RestHelper.cleanValue(accessKey);
        String _requestId = RestHelper.cleanValue(requestId);
        // Built after cleaning so the render id has the same form as in the URL-encoded path.
        String urid = getUniqueRenderId(_accessKey);
        // getFields can be null, and then the name check is skipped entirely rather than failing.
        if (part != null && part.getFields() != null) {
            Collection<String> names = part.getFields().keySet();
            // Part field names include every form part, so a misspelt part name such as
            // "templatName" is rejected here unless ignoreUnknownParams is truthy or provider data
            // forced it on.
            RenderError paramError = validateUnexpectedParams(names, _requestId, isJSON, ignoreUnknownParams);
            if (paramError != null) {
                captureClientInfoAndStats(_accessKey, headers, request, data, RequestKind.MULTIPART, providerSpecificData);
                logger.info("multipart render failed:" + paramError.getShortMessage());
                return ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                        .setShortMsg(paramError.getShortMessage())
                        .setRequestId(_requestId)
                        .recordErrorByAccessKey(_accessKey, APPLICATION_AREA, urid)
                        .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            }
        }

        // Every value except the access key can come from the provider fallback when the part
        // itself is absent.
        return renderForm(_accessKey,
                formDataToParam(templateName, providerSpecificData, "templateName"),
                formDataToParam(outputName, providerSpecificData, "outputName"),
                formDataToParam(storeTo, providerSpecificData, "storeTo"),
                formDataToParam(data, providerSpecificData, "data"),
                formDataToParam(outputFormat, providerSpecificData, "outputFormat"),
                formDataToParam(isSystemTemplate, providerSpecificData, "isSystemTemplate"),
                formDataToParam(compressSingleFormat, providerSpecificData, "compressSingleFormat"),
                formDataToParam(billingKey, providerSpecificData, "billingKey"),
                formDataToParam(devMode, providerSpecificData, "devMode"),
                formDataToParam(_requestId, providerSpecificData, "requestId"),
                formDataToParam(mailSubject, providerSpecificData, "mailSubject"),
                formDataToParam(mailBodyHtml, providerSpecificData, "mailBodyHtml"),
                formDataToParam(mailBodyText, providerSpecificData, "mailBodyText"),
                formDataToParam(mailNoZipAttachments, providerSpecificData, "mailNoZipAttachments"),
                formDataToParam(sourceId, providerSpecificData, "sourceId"),
                formDataToParam(stylesInText, providerSpecificData, "stylesInText"),
                formDataToParam(passwordProtect, providerSpecificData, "passwordProtect"),
                formDataToParam(pdfArchiveMode, providerSpecificData, "pdfArchiveMode"),
                formDataToParam(pdfWatermark, providerSpecificData, "pdfWatermark"),
                formDataToParam(pdfTagged, providerSpecificData, "pdfTagged"),
                formDataToParam(ignoreUnknownParams, providerSpecificData, "ignoreUnknownParams"),
                formDataToParam(tags, providerSpecificData, "tags"),
                formDataToParam(streamResultInResponse, providerSpecificData, "streamResultInResponse"),
                providerSpecificData,
                isJSON,
                urid,
                RequestKind.MULTIPART,
                headers,
                request);
    }

    /**
     * A posted value always wins, even an empty one. With value null and provider fields
     * {"templateName":"a.docx"}, the call for "templateName" returns "a.docx". With no provider
     * data, null stays null.
     */
    private static String formDataToParam(String value, ProviderSpecificData psd, String name) {
        if (psd == null || value != null) {
            return value;
        }
        return psd.getFields().get(name);
    }

    /**
     * Common handling of the form based render instructions
     *
     * @param accessKey           users authentication key
     * @param templateName        path to template in template repository
     * @param outputName          requested name of output
     * @param storeTo             store back destination
     * @param data                json or xml data for render
     * @param outputFormat        format of result
     * @param isSystemTemplate    is the template a system template
     * @param compressSingleFormat zip if there's only one format?
     * @param billingKey          a string used to uniquely identify the request in billing
     * @param devMode             is this a dev mode request?
     * @param requestId           a human readable string used to identify correspondance with logs
     * @param mailSubject         subject for mail command
     * @param mailBodyHtml        contents of mail html body
     * @param mailBodyText        contents of mail text body
     * @param mailNoZipAttachments override attachment zip processing
     * @param sourceId            the id of the source of the render
     * @param stylesInText        merge styles in text-type output
     * @param passwordProtect     password to open the PDF with
     * @param pdfArchiveMode      if false allow PDF generated that cannot be edited
     * @param pdfWatermark        watermark to place on all pages
     * @param pdfTagged           is the output to be in tagged PDF
     * @param ignoreUnknownParams param names found but not recognised do not trigger a request failure
     * @param tags                tags to apply to the render
     * @param streamResultInResponse should the render result be returned in the response
     * @param psd                 provider specific data (or null)
     * @param isJSON              is the data format json or xml?
     * @param urid                the unique render id
     * @param kind                the kind of request
     * @param headers             the http request headers
     * @param request             the http request
     */
    private Response renderForm(String accessKey,
                                String templateName,
                                String outputName,
                                String storeTo,
                                String data,
                                String outputFormat,
                                String isSystemTemplate,
                                String compressSingleFormat,
                                String billingKey,
                                String devMode,
                                String requestId,
                                String mailSubject,
                                String mailBodyHtml,
                                String mailBodyText,
                                String mailNoZipAttachments,
                                String sourceId,
                                String stylesInText,
                                String passwordProtect,
                                String pdfArchiveMode,
                                String pdfWatermark,
                                String pdfTagged,
                                String ignoreUnknownParams,
                                String tags,
                                String streamResultInResponse,
                                ProviderSpecificData psd,
                                boolean isJSON,
                                String urid,
                                RequestKind kind,
                                @Context HttpHeaders headers,
                                @Context HttpServletRequest request) {

        // requestId may have come from the provider fields without cleaning, so both keys are
        // cleaned again here.
        String _accessKey = RestHelper.cleanValue(accessKey);
        String _requestId = RestHelper.cleanValue(requestId);

        // Checked before anything is counted or captured, so blocked callers leave no usage
        // statistics behind.
        if (AuthChecker.isBlocked(headers, APPLICATION_AREA, logger)) {
            return ResponseBuilder.errorResponse(isJSON, _accessKey, APPLICATION_AREA, headers);
        }

        // Insecure requests are still counted in usage before being rejected, unlike blocked ones.
        if (RestHelper.isInsecureRequest(request)) {
            logger.warn("Non secure request render (form) rejected");
            captureClientInfoAndStats(_accessKey, headers, request, data, kind, psd);
            return ResponseBuilder.errorResponse(isJSON, _accessKey, APPLICATION_AREA);
        }

        logger.info("RenderForm instruction uid=[" + urid + "]");
        // Usage is counted here, before user or template validation, so requests that fail those
        // checks are still counted.
        captureClientInfoAndStats(_accessKey, headers, request, data, kind, psd);

        // capture data for user if so configured
        if (captureRequestConfigured(_accessKey, _requestId)) {
            captureRequest(urid, WebServerContext.getHostnameFriendly(), data, _accessKey, templateName, outputName,
                    storeTo, outputFormat, isSystemTemplate, compressSingleFormat, billingKey, devMode, _requestId,
                    mailSubject, mailBodyHtml, mailBodyText, mailNoZipAttachments, sourceId, stylesInText, passwordProtect,
                    pdfArchiveMode, pdfWatermark, pdfTagged, ignoreUnknownParams, tags, streamResultInResponse, psd);
        }

        ApiSession user;
        // Only the cloud path validates the account and can reject it; the local path takes
        // whatever session WebServerContext returns for the key.
        if (WebServerContext.isCloud()) {
            Response response = validateUser(_accessKey, _requestId, isJSON, urid);
            if (response != null) {
                return response;
            }
            user = UserDirectory.lookupUser(_accessKey);
        } else {
            user = WebServerContext.getUser(_accessKey);
        }

        String _templateName = RestHelper.cleanValue(templateName);

        // The template name is checked after cleaning, so a value that cleaning empties is
        // rejected the same way as a missing one.
        Response response = validateTemplateName(_templateName, _accessKey, _requestId, isJSON, urid);
        if (response != null) {
            return response;
        }

        // The mail subject and bodies, sourceId, passwordProtect and tags are not cleaned and are
        // passed on exactly as received.
        String _outputName = RestHelper.cleanValue(outputName);
        String _storeTo = RestHelper.cleanValue(storeTo);
        String _outputFormat = RestHelper.cleanValue(outputFormat);
        String _isSystemTemplate = RestHelper.cleanValue(isSystemTemplate);
        String _compressSingleFormat = RestHelper.cleanValue(compressSingleFormat);
        String _billingKey = RestHelper.cleanValue(billingKey);
        String _devMode = RestHelper.cleanValue(devMode);
        String _mailNoZipAttachments = RestHelper.cleanValue(mailNoZipAttachments);
        String _stylesInText = RestHelper.cleanValue(stylesInText);
        String _pdfArchiveMode = RestHelper.cleanValue(pdfArchiveMode);
        String _pdfWatermark = RestHelper.cleanValue(pdfWatermark);
        String _pdfTagged = RestHelper.cleanValue(pdfTagged);
        String _streamResult = RestHelper.cleanValue(streamResultInResponse);

        // build form params into a data provider
        DataProviderBuilder dpb = new DataProviderBuilder();
        // The keys use the same names as the form fields, giving the render request one flat set
        // of parameters.
        dpb.add("accessKey", _accessKey);
        dpb.add("templateName", _templateName);
        dpb.add("outputName", _outputName);
        dpb.add("storeTo", _storeTo);
        dpb.add("outputFormat", _outputFormat);
        dpb.add("isSystemTemplate", _isSystemTemplate);
        dpb.add("compressSingleFormat", _compressSingleFormat);
        dpb.add("billingKey", _billingKey);
        dpb.add("devMode", _devMode);
        dpb.add("requestId", _requestId);
        dpb.add("mailSubject", mailSubject);
        dpb.add("mailBodyHtml", mailBodyHtml);
        dpb.add("mailBodyText", mailBodyText);
        dpb.add("mailNoZipAttachments", _mailNoZipAttachments);
        dpb.add("sourceId", sourceId);
        dpb.add("stylesInText", _stylesInText);
        dpb.add("passwordProtect", passwordProtect);
        dpb.add("pdfArchiveMode", _pdfArchiveMode);
        dpb.add("pdfWatermark", _pdfWatermark);
        dpb.add("pdfTagged", _pdfTagged);
        // don't add ignoreUnknownParams
        dpb.add("tags", tags);
        dpb.add("streamResultInResponse", _streamResult);

        // our json/xml has to be handled separately
        RenderInstruction instruction;
        // The JSON or XML data goes into its own builder so its keys stay apart from the form
        // parameters until the whole builder is nested under "data".
        RenderDataBuilder dataBuilder = new RenderDataBuilder();
        if (isJSON) {
            // addJSONData and addXMLData return null on success and an instruction carrying the
            // error on failure; they get the cleaned requestId so errors are reported with the
            // caller's id.
            instruction = addJSONData(dataBuilder, data, _requestId);
        } else {
            instruction = addXMLData(dataBuilder, data, _requestId);
        }

        // Provider fields are copied into the data builder alongside the parsed data, even if
        // parsing failed, before the error check below.
        Map<String, String> cds = (psd == null) ? null : psd.getFields();
        if (cds != null) {
            Set<String> keys = cds.keySet();
            for (String key : keys) {
                dataBuilder.add(key, cds.get(key));
            }
        }

        // A non-null instruction here only ever means a parse failure; a client error becomes 400
        // and anything else 500.
        if (instruction != null) {
            RenderResult renderResult = instruction.getError();
            logger.error(renderResult.getShortMessage(), renderResult.getThrowable());
            Response.Status status =
                    renderResult.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            RestResponse restResponse = ResponseBuilder.forStatus(status)
                    .setShortMsg(renderResult.getShortMessage())
                    .setRequestId(_requestId);
            restResponse.recordErrorByAccessKey(_accessKey, APPLICATION_AREA, urid);
            return restResponse.buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        }
        // The parsed data is nested under "data" in the form provider instead of being merged into
        // the top level.
        dpb.add(dataBuilder.getDataProvider(), "data");

        ServiceRenderRequest srr = new ServiceRenderRequest(dpb.getDataProvider());

        // The instruction has no error and carries the cleaned requestId; render then consults the
        // cache and runs the render.
        instruction = new RenderInstruction(srr, null, _requestId);
        return render(instruction, isJSON, user, urid, psd);
    }

    /**
     * Entry point for the JSON render instruction
     *
     * @param body    the json of the request
     * @param headers the http headers
     * @param request the http servlet request
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response renderJSON(String body,
                               @Context HttpHeaders headers,
                               @Context HttpServletRequest request) throws Exception {
        // The JSON endpoint logs no fields up front, because none have been parsed yet.
        logger.info("JSON Render");
        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            logger.info("payload:" + body);
        }

        // Used in place of a real access key until the body has been parsed, for usage, audit
        // records and the preliminary render id.
        final String tempAccessKey = "dummyUserAccessKey";
        if (AuthChecker.isBlocked(headers, APPLICATION_AREA, logger)) {
            // Read straight from the raw body only to file the blocked reply under the caller's
            // key; missing or empty falls back to the fixed key.
            String accessKey = RestHelper.readField(body, "accessKey");
            if (StringUtilities.isEmpty(accessKey)) {
                accessKey = tempAccessKey;
            }
            return ResponseBuilder.errorResponse(true, accessKey, APPLICATION_AREA, headers);
        }

        // A preliminary id for errors raised before parsing; it is rebuilt from the real key once
        // the instruction is valid.
        String urid = getUniqueRenderId(tempAccessKey);

        if (RestHelper.isInsecureRequest(request)) {
            logger.warn("Non secure request render(JSON) rejected");
            captureClientInfoAndStats(tempAccessKey, headers, request, body, RequestKind.JSON, null);
            return ResponseBuilder.errorResponse(true, tempAccessKey, APPLICATION_AREA);
        }

        // The returned instruction is never null; it holds either a data provider or an error.
        RenderInstruction instruction = extractJSONInstruction(body);
        RenderResult renderResult = instruction.getError();
        if (renderResult != null) {
            logger.error(renderResult.getShortMessage(), renderResult.getThrowable());
            Response.Status status =
                    renderResult.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            RestResponse restResponse = ResponseBuilder.forStatus(status)
                    .setShortMsg(renderResult.getShortMessage())
                    .setRequestId(instruction.getRequestId());

            // On a parse or parameter error, the key is read from the raw body when present so
            // usage and the error record go to that account.
            String accessKey = RestHelper.readFieldOrNull(body, "accessKey");
            if (!StringUtilities.isEmpty(accessKey)) {
                captureClientInfoAndStats(accessKey, headers, request, body, RequestKind.JSON, null);
                restResponse.recordErrorByAccessKey(accessKey, APPLICATION_AREA, urid);
            }
            else {
                captureClientInfoAndStats(tempAccessKey, headers, request, body, RequestKind.JSON, null);
                restResponse.recordErrorByAccessKey(tempAccessKey, APPLICATION_AREA, urid);
            }
            // The default buildResponse is used here, whereas the XML endpoint calls
            // buildXmlResponse.
            return restResponse.buildResponse();
        }
        // The render id is rebuilt from the parsed key so logs and audit records carry its back
        // half, not that of the fixed key.
        String accessKey = instruction.getDataProvider().getAccessKey();
        urid = getUniqueRenderId(accessKey);
        logger.info("JSON Render instruction=[" + instruction.getDataProvider() + "] uid=[" + urid + "]");
        // Counted once for a valid parse; each error branch above counts on its own before
        // returning.
        captureClientInfoAndStats(accessKey, headers, request, body, RequestKind.JSON, null);

        // capture data for user if so configured
        if (captureRequestConfigured(accessKey, instruction.getRequestId())) {
            // Capture stores the raw body unchanged, unlike the form path, which rebuilds a JSON
            // text from its fields.
            captureJSONRequest(accessKey, urid, WebServerContext.getHostnameFriendly(), body);
        }

        // The user is checked before the template name, so a request failing both reports only the
        // user problem.
        Response response = validateUserAndTemplate(instruction.getDataProvider().getAccessKey(),
                instruction.getDataProvider().getTemplateName(),
                instruction.getRequestId(),
                true,
                urid);
        if (response != null) {
            return response;
        }

        // The session is looked up again after validation succeeded, in the same way as
        // validateUser does, to hand it to the render.
        ApiSession user;
        if (WebServerContext.isCloud()) {
            user = UserDirectory.lookupUser(instruction.getDataProvider().getAccessKey());
        } else {
            user = WebServerContext.getUser(accessKey);
        }

        return render(instruction, true, user, urid, null);
    }


    /**
     * Entry point for the XML render instruction
     *
     * @param body    the xml of the request
     * @param headers httpheaders for the request
     * @param request the http servlet request for the request
     */
    @POST
    @Consumes(MediaType.APPLICATION_XML)
    public Response renderXML(String body, @Context HttpHeaders headers, @Context HttpServletRequest request)
            throws Exception {
        // Mirrors renderJSON step for step; only the parser, the field reader and the reply format
        // differ.
        logger.info("XML Render");
        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            logger.info("payload:" + body);
        }

        final String tempAccessKey = "dummyUserAccessKey";
        if (AuthChecker.isBlocked(headers, APPLICATION_AREA, logger)) {
            // Used only to file the blocked reply under the caller's key when the body names one.
            String accessKey = RestHelper.readField(body, "accessKey");
            if (StringUtilities.isEmpty(accessKey)) {
                accessKey = tempAccessKey;
            }
            return ResponseBuilder.errorResponse(false, accessKey, APPLICATION_AREA, headers);
        }

        // Preliminary id made from the fixed key, rebuilt once the XML has been parsed.
        String urid = getUniqueRenderId(tempAccessKey);

        if (RestHelper.isInsecureRequest(request)) {
            logger.warn("Non secure request render(XML) rejected");
            captureClientInfoAndStats(tempAccessKey, headers, request, body, RequestKind.XML, null);
            return ResponseBuilder.errorResponse(false, tempAccessKey, APPLICATION_AREA);
        }

        // Never null: it holds a data provider on success or an error from parsing or parameter
        // validation.
        RenderInstruction instruction = extractXMLInstruction(body);
        RenderResult renderResult = instruction.getError();
        if (renderResult != null) {
            logger.error(renderResult.getShortMessage(), renderResult.getThrowable());
            Response.Status status =
                    renderResult.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            RestResponse restResponse = ResponseBuilder.forStatus(status)
                    .setShortMsg(renderResult.getShortMessage())
                    .setRequestId(instruction.getRequestId());

            // The key is read with the XML field reader so errors are recorded against the account
            // named in the body, if any.
            String accessKey = RestHelper.readXmlField(body, "accessKey");
            if (!StringUtilities.isEmpty(accessKey)) {
                captureClientInfoAndStats(accessKey, headers, request, body, RequestKind.XML, null);
                restResponse.recordErrorByAccessKey(accessKey, APPLICATION_AREA, urid);
            }
            else {
                captureClientInfoAndStats(tempAccessKey, headers, request, body, RequestKind.XML, null);
                restResponse.recordErrorByAccessKey(tempAccessKey, APPLICATION_AREA, urid);
            }

            // Errors from this endpoint are built as XML, to match the request format.
            return restResponse.buildXmlResponse();
        }
        String accessKey = instruction.getDataProvider().getAccessKey();
        // Rebuilt from the parsed key for logs, capture and audit records.
        urid = getUniqueRenderId(accessKey);
        logger.info("XML Render instruction=[" + instruction.getDataProvider() + "] uid=[" + urid + "]");
        captureClientInfoAndStats(accessKey, headers, request, body, RequestKind.XML, null);

        // capture data for user if so configured
        if (captureRequestConfigured(accessKey, instruction.getRequestId())) {
            // The raw XML body is uploaded with the "xml" extension.
            captureXMLRequest(accessKey, urid, WebServerContext.getHostnameFriendly(), body);
        }

        // false selects XML for any rejection built by the validators.
        Response response = validateUserAndTemplate(instruction.getDataProvider().getAccessKey(),
                instruction.getDataProvider().getTemplateName(),
                instruction.getRequestId(),
                false,
                urid);
        if (response != null) {
            return response;
        }

        ApiSession user;
        if (WebServerContext.isCloud()) {
            user = UserDirectory.lookupUser(instruction.getDataProvider().getAccessKey());
        } else {
            user = WebServerContext.getUser(accessKey);
        }

        // Provider data is never present for raw XML bodies, so null is passed to the cache and
        // the render.
        return render(instruction, false, user, urid, null);
    }

    /**
     * Verify that the supplied user is valid
     *
     * @param accessKey the access key supplied
     */
    private static Response validateUser(String accessKey, String requestId, boolean isJSON, String uniqueId) {
        // Stays null when every check passes; callers treat null as valid and any non-null value
        // as the reply to send.
        Response response = null;

        ApiSession user;
        // Looks up the session the same way the entry points do, so local mode validates against
        // the local session.
        if (WebServerContext.isCloud()) {
            user = UserDirectory.lookupUser(accessKey);
        } else {
            user = WebServerContext.getUser(accessKey);
        }
        // Checks run in order: invalid, then disabled, then sub-account rules; only the first two
        // are exclusive of each other.
        if (!user.isValid()) {
            String longMessage = "Bad request for render. accessKey=\"" + accessKey + "\":"
                    + user.getInvalidReason();
            String shortMessage = "Bad request for render:" + user.getInvalidReason();
            logger.info(longMessage);
            response = ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                    .setShortMsg(shortMessage)
                    .setRequestId(requestId)
                    .recordError(user.getId(), APPLICATION_AREA, uniqueId)
                    .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        } else if (!user.isEnabled()) {
            String longMessage = "Account for accessKey=\"" + accessKey + "\" is disabled";
            String shortMessage = "Account is disabled";
            // When a disabled reason exists it is added to both messages, so the client sees why
            // the account is disabled.
            if (user.getDisabledReason() != null) {
                longMessage = longMessage + ".  Reason:" + user.getDisabledReason();
                shortMessage = shortMessage + ".  Reason:" + user.getDisabledReason();
            }
            logger.info(longMessage);
            response = ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                    .setShortMsg(shortMessage)
                    .setRequestId(requestId)
                    .recordError(user.getId(), APPLICATION_AREA, uniqueId)
                    .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        } else if (user.isSubAccount()) {
            // For a sub-account, the primary account's enabled state also decides, and its
            // disabled reason is the one reported.
            ApiSession primary = UserDirectory.lookupUserById(user.getPrimaryId());
            if (!primary.isEnabled()) {
                String longMessage = "Account for accessKey=\"" + accessKey
                        + "\" is disabled because the primary account is disabled";
                String shortMessage = "Account is disabled because the primary account is disabled";
                if (primary.getDisabledReason() != null) {
                    longMessage = longMessage + ".  Reason:" + primary.getDisabledReason();
                    shortMessage = shortMessage + ".  Reason:" + primary.getDisabledReason();
                }
                logger.info(longMessage);
                response = ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                        .setShortMsg(shortMessage)
                        .setRequestId(requestId)
                        .recordError(user.getId(), APPLICATION_AREA, uniqueId)
                        .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            }
            // The hard quota check is on by default and is reached only for sub-accounts.
            if (ServiceProperties.getBoolean("account.dev.hardLimit.active", true)) {
                ProductPlan plan = ProductPlanLookup.findPlan(user.getId());
                if (plan != null) {
                    long quota = plan.getQuota();
                    // A plan quota of zero or less disables the check. With quota 100, usage 100
                    // passes and usage 101 is rejected, because the test is strictly greater than.
                    if (quota > 0 && UsageStatistics.getUsage(user.getId(), UsageMetrics.RENDER_QUOTA) > quota) {
                        String longMessage = "DEV Account for accessKey=\"" + accessKey
                                + "\" has exceeded its quota.";
                        logger.info(longMessage);
                        response = ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                                .setShortMsg("DEV Account has exceeded its quota.")
                                .setRequestId(requestId)
                                .recordError(user.getId(), APPLICATION_AREA, uniqueId)
                                .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
                    }
                }
            }
        }

        return response;
    }

    private static Response validateTemplateName(String templateName, String accessKey, String requestId,
                                                 boolean isJSON, String uniqueId) {
        Response response = null;

        // Only null and the empty string are rejected; anything else, including a name that does
        // not exist, passes to the render.
        if (templateName == null || "".equals(templateName)) {
            logger.info("Bad request for render. accessKey=\""
                    + accessKey + "\":"
                    + "You must specify templateName");
            response = ResponseBuilder.forStatus(Response.Status.BAD_REQUEST)
                    .setShortMsg("You must specify templateName")
                    .setRequestId(requestId)
                    .recordErrorByAccessKey(accessKey, APPLICATION_AREA, uniqueId)
                    .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        }

        return response;
    }

    /**
     * Verify that the supplied user and template details are valid
     *
     * @param accessKey    the access key supplied
     * @param templateName the name of the template in the repository
     * @param requestId    the user's requestid
     * @param isJSON       is this a JSON render request
     */
    private static Response validateUserAndTemplate(String accessKey, String templateName,
                                                    String requestId, boolean isJSON, String uniqueId) {
        // Short-circuits, so template problems are only reported once the user is valid.
        Response response = validateUser(accessKey, requestId, isJSON, uniqueId);
        if (response != null) {
            return response;
        }

        response = validateTemplateName(templateName, accessKey, requestId, isJSON, uniqueId);
        if (response != null) {
            return response;
        }
        return null;
    }

    /**
     * Renders the document
     *
     * @param instruction the instruction obtained from the input data
     * @param isJSON      whether the input format was JSON
     */
    private Response render(RenderInstruction instruction, boolean isJSON, ApiSession user, String urid,
                            ProviderSpecificData psd) {
        // begin may return null or a slot; a slot that already holds a response means that reply
        // is returned without rendering again.
        RenderCacheSlot cacheSlot = renderCache.begin(instruction, isJSON, user, urid, psd,
                WebServerContext.getHostnameFriendly());
        try {
            if (cacheSlot != null && cacheSlot.getResponse() != null) {
                return cacheSlot.getResponse();
            }
            return renderExecute(instruction, isJSON, user, urid, psd);
        }
        finally {
            // Runs on every exit, including when a cached reply is returned, and before a streamed
            // entity is written, since JAX-RS writes it after this method returns.
            renderCache.end(cacheSlot);
        }
    }

    private Response renderExecute(RenderInstruction instruction, boolean isJSON, ApiSession user, String urid,
            ProviderSpecificData psd) {
        // Start time for both the logged render duration and the later streaming duration.
        long start = System.currentTimeMillis();

        // Renders with the already resolved session; the result can hold an error, a status result
        // or a result file to stream back.
        RenderResult result = RenderService.render(user, instruction.getDataProvider(), urid);
        // Header name and value pairs, added to success streams here and passed to toResponse for
        // error and status replies.
        String[][] headers = {
                {FIELD_HEADER_X_LANRARIX_REQUEST_ID, instruction.getRequestId()},
                {FIELD_HEADER_X_LANRARIX_PAGES_RENDERED, String.valueOf(result.getPageCount())}
        };

        // we had an error
        if (result.hasError()) {
            // A missing template is logged as a warning with no stack trace, since it reflects the
            // request; other failures are logged as errors with their cause.
            if (result.getThrowable() instanceof TemplateNotFoundException) {
                logger.warn("Render complete requestId=[" + result.getRequestId() + "] uid=[" + urid + "] "
                        + result.getShortMessage(), null);
            } else {
                logger.error("Render complete requestId=[" + result.getRequestId() + "] uid=[" + urid + "] "
                        + result.getShortMessage(), result.getThrowable());
            }
            return result.toResponse(isJSON, user.getId(), APPLICATION_AREA, urid, headers);
        }

        // no error, not streaming back
        if (!instruction.getDataProvider().isStreamBack()) {
            long end = System.currentTimeMillis();
            logger.info("Render complete requestId=[" + result.getRequestId() + "] uid=[" + urid + "] duration="
                    + (end - start) + " ms - no stream back requested");
            if (psd != null && psd.getResponseHandler() != null) {
                Response preparedResult = psd.getResponseHandler().handle(result, instruction, user, urid);
                // A handler that returns null falls back to the standard status reply.
                if (preparedResult != null) {
                    return preparedResult;
                }
            }
            return result.toResponse(isJSON, user.getId(), APPLICATION_AREA, urid, headers);
        }

        // The base64 choice also fixes the reply's media type and whether a file download header
        // is sent.
        boolean returnAsBase64 = instruction.getDataProvider().isBase64();
        final File resultFile;
        if (returnAsBase64) {
            logger.info("Returning base64 encoded render result");

            File base64Encoded = null;
            try {
                // The base64 wrapper is written to its own temp file, with the request id and long
                // message, in JSON or XML to match the request.
                base64Encoded = FileUtilities.createTempFile("dmr", ".rsp");
                ResponseBuilder.forStatus(Response.Status.OK)
                        .setRequestId(instruction.getRequestId())
                        .setLongMsg(result.getLongMessage())
                        .writeResultFile(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE,
                                base64Encoded,
                                result.getResultFile());
            } catch (IOException e) {
                String message = "An error occurred base64 encoding the result to return";
                logger.error(message, e);
                // On failure the wrapper file is deleted and the result released here, since no
                // streamer exists yet to do it.
                FileUtilities.delete(base64Encoded);
                RenderResult.release(result);
                return ResponseBuilder.forStatus(Response.Status.INTERNAL_SERVER_ERROR)
                        .setShortMsg(message)
                        .setRequestId(instruction.getRequestId())
                        .recordErrorByAccessKey(instruction.getDataProvider().getAccessKey(), APPLICATION_AREA, urid)
                        .buildResponse(isJSON ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            }

            resultFile = base64Encoded;
        } else {
            resultFile = result.getResultFile();
        }

        // Runs later, when the container writes the reply, so the file must stay in place until
        // then.
        StreamingOutput streamer = new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws FileNotFoundException, IOException {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(resultFile);
                    // Copies the result file to the client through a new buffer of BUFFER_SIZE
                    // bytes on each write.
                    FileUtilities.streamOut(fis, outputStream, new byte[BUFFER_SIZE]);
                    long end = System.currentTimeMillis();
                    // This duration counts from the render's start through the end of streaming,
                    // so it includes the client transfer.
                    logger.info("Render streaming complete requestId=[" + result.getRequestId() + "] uid=["
                            + urid + "] duration (including stream)="
                            + (end - start) + " ms size=" + resultFile.length());
                } catch (IOException e) {
                    String message = "An error occurred streaming back the result";
                    logger.error(message, e);
                    // A failed transfer is audited against the user with the request and render
                    // ids, then rethrown to the container.
                    final AuditEntry auditEntry = AuditEntry.create(user.getId(), message, APPLICATION_AREA);
                    auditEntry.setRequestId(instruction.getRequestId());
                    auditEntry.setUniqueId(urid);
                    auditEntry.setDetail(e.getClass() + ":" + e.getMessage());
                    AuditRecorder.record(auditEntry);
                    throw e;
                } finally {
                    // Whether the copy succeeds or fails, the stream is closed, the result
                    // released and the streamed file deleted; in the base64 case that file is the
                    // wrapper.
                    FileUtilities.close(fis);
                    RenderResult.release(result);
                    FileUtilities.delete(resultFile);
                }
            }
        };

        long end = System.currentTimeMillis();

        // Logged before streaming begins, so this duration covers only the render.
        logger.info("Render complete requestId=[" + result.getRequestId() + "] uid=[" + urid + "] duration="
                + (end - start) + " ms - streaming back result");
        String mimeType;

        if (returnAsBase64) {
            // Base64 replies use the request's own media type; raw results are sent as binary.
            mimeType = isJSON ? "application/json" : "application/xml";
        } else {
            mimeType = "application/octet-stream";
        }

        // The "ok" entity is replaced at once by the streamer, which provides the real body.
        Response.ResponseBuilder builder = Response.ok("ok").entity(streamer).type(mimeType);

        RestResponse.addServerHeader(builder);
        // Headers from the result are added before the request-id and page-count pairs.
        result.addHeaders(builder);
        // add the response specific headers
        for (int i = 0; i < headers.length; i++) {
            builder.header(headers[i][0], headers[i][1]);
        }

        // The error-count header is sent only when the data provider asks for error reporting.
        if (instruction.getDataProvider().isReportErrors()) {
            builder.header(FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED,
                    String.valueOf(result.getDocumentErrorCount()));
        }

        if (!returnAsBase64) {
            // Raw results are sent as a download named after the result's output name, e.g.
            // filename="report.pdf".
            builder.header("Content-Disposition", "attachment; filename=\"" + result.getOutputName() + "\"");
            builder.header("Content-Type", mimeType);
        }

        return builder.build();
    }

    /**
     * Populate instruction details from the JSON in the service request
     *
     * @param jsonString the raw json from the request
     * @return a populated RenderInstruction
     */
    private static RenderInstruction extractJSONInstruction(String jsonString) {

        RenderInstruction instruction;

        RenderDataBuilder dataBuilder = new RenderDataBuilder();

        // add the json data
        instruction = addJSONData(dataBuilder, jsonString, null);
        // A parse failure returns at once, before parameter validation.
        if (instruction != null) {
            return instruction;
        }

        // get the data available in the data provider at this point
        Set<String> renderDataKeys = getKeysFromData(dataBuilder);
        // The request id read from the parsed data is used for any parameter error reply.
        String requestId = dataBuilder.getDataProvider().getString("requestId");

        // The ignoreUnknownParams value is read from the same parsed body that is being checked.
        RenderError error = validateUnexpectedParams(renderDataKeys, requestId, true, dataBuilder.getDataProvider().getString("ignoreUnknownParams"));
        if (error != null) {
            return new RenderInstruction(null, error, requestId);
        }

        // no instruction so create one
        ServiceRenderRequest dataProvider = new ServiceRenderRequest(dataBuilder.getDataProvider());
        // The returned instruction takes its request id from the built request.
        return new RenderInstruction(dataProvider, null, dataProvider.getRequestId());
    }

    private static RenderInstruction addJSONData(DataProviderBuilder dataProviderBuilder, String jsonString, String requestId) {
        // Stays null on success, so callers tell success from failure by a null check.
        RenderInstruction instruction = null;
        try {
            dataProviderBuilder.addJSONString(jsonString);
        } catch (JSONException e) {
            String fragmentNote = "JSON data format is invalid";
            // A truncated body gets a distinct message, so an incomplete upload is not reported as
            // malformed JSON.
            if (JSONUtilities.isJSONTruncated(jsonString)) {
                fragmentNote = "JSON data truncated";
            }
            // The parser's message is appended after a colon when there is one, e.g. "JSON data
            // truncated:" followed by it.
            String message = fragmentNote + ((e.getMessage() == null) ? "" : ":" + e.getMessage());
            // The passed requestId wins; otherwise it is read from the raw text, so the error can
            // still echo the caller's id.
            String sanitizedId = requestId!=null? requestId : RestHelper.readFieldOrNull(jsonString, "requestId");
            // Marked as a client error, so callers answer 400; the instruction has no data
            // provider.
            instruction = new RenderInstruction(null,
                    new RenderError(e, message,
                            "2000", true, sanitizedId), sanitizedId);
            logger.info("Bad JSON in request.");
        }
        return instruction;
    }

    private static Set<String> getKeysFromData(DataProviderBuilder dataBuilder) {
        Set<String> renderDataKeys = null;
        // Only a MemoryDataProvider exposes its string keys; any other provider yields null, which
        // turns off the unknown-name check.
        if (dataBuilder.getDataProvider() instanceof MemoryDataProvider) {
            renderDataKeys = ((MemoryDataProvider) dataBuilder.getDataProvider()).getStringKeys();
        }
        return renderDataKeys;
    }

    /**
     * Populate instruction details from the XML in the service request
     *
     * @param xmlString the raw XML from the request
     * @return a populated RenderInstruction
     */
    private static RenderInstruction extractXMLInstruction(String xmlString) {

        RenderInstruction instruction;

        RenderDataBuilder dataBuilder = new RenderDataBuilder();

        // add the xml data
        instruction = addXMLData(dataBuilder, xmlString, null);
        // Parse failures return before any parameter check.
        if (instruction != null) {
            return instruction;
        }

        // get the data available in the data provider at this point
        Set<String> renderDataKeys = getKeysFromData(dataBuilder);
        // The request id comes from the parsed XML, for use in a parameter error reply.
        String requestId = dataBuilder.getDataProvider().getString("requestId");

        // false makes any parameter error reply in XML.
        RenderError error = validateUnexpectedParams(renderDataKeys, requestId, false, dataBuilder.getDataProvider().getString("ignoreUnknownParams"));
        if (error != null) {
            return new RenderInstruction(null, error, requestId);
        }

        // no instruction so create one
        ServiceRenderRequest dataProvider = new ServiceRenderRequest(dataBuilder.getDataProvider());
        return new RenderInstruction(dataProvider, null, dataProvider.getRequestId());
    }

    /**
     * Null XML adds nothing and returns null, as if parsing had succeeded with no data.
     */
    private static RenderInstruction addXMLData(DataProviderBuilder dataBuilder, String xmlString, String requestId) {
        RenderInstruction instruction = null;
        if (xmlString != null) {
            try {
                // The text is encoded as UTF-8 before parsing, whatever the request's declared
                // charset.
                dataBuilder.addXMLStream(new ByteArrayInputStream(xmlString.getBytes("utf-8")), null, false);
            } catch (IOException e) {
                // I/O failures are marked as server errors, so the caller answers 500.
                String message = "Unable to process XML data " + ((e.getMessage() == null) ? "" : ":" + e.getMessage());
                String sanitizedId = requestId!=null? requestId : RestHelper.readXmlField(xmlString, "requestId");
                instruction = new RenderInstruction(null,
                        new RenderError(e, message,
                                "3000", false, sanitizedId),
                        sanitizedId);
                // The whole failing body is logged between markers, whatever its size.
                logger.info("Bad XML start:\n" + xmlString + "\nBad XML end");

            } catch (SAXException e) {
                // Malformed XML is a client error, so the caller answers 400.
                String message = "XML data format is invalid " + ((e.getMessage() == null) ? "" : ":" + e.getMessage());
                String sanitizedId = requestId!=null? requestId : RestHelper.readXmlField(xmlString, "requestId");
                instruction = new RenderInstruction(null,
                        new RenderError(e, message,
                                "2000", true, sanitizedId),
                        sanitizedId);
                logger.info("Bad XML start:\n" + xmlString + "\nBad XML end");

            } catch (ParserConfigurationException e) {
                // Parser setup failures are marked as server errors, with their own code.
                String message = "Unable to process XML data " + ((e.getMessage() == null) ? "" : ":" + e.getMessage());
                String sanitizedId = requestId!=null? requestId : RestHelper.readXmlField(xmlString, "requestId");
                instruction = new RenderInstruction(null,
                        new RenderError(e, message,
                                "3001", false, sanitizedId),
                        sanitizedId);
                logger.info("Bad XML start:\n" + xmlString + "\nBad XML end");
            }
        }
        return instruction;
    }

    /**
     * Currently verified render instruction details
     */
    public static class RenderInstruction {

        /**
         * Null whenever error is set; callers check error first.
         */
        protected final ServiceRenderRequest dataProvider;

        /**
         * Null for an instruction that is ready to render.
         */
        protected final RenderResult error;

        /**
         * Kept separately because an error instruction has no data provider to read the request id
         * from.
         */
        protected final String requestId;

        /**
         * Pass a data provider with a null error, or a null data provider with an error.
         */
        public RenderInstruction(ServiceRenderRequest dataProvider, RenderResult error, String requestId) {
            this.dataProvider = dataProvider;
            this.error = error;
            this.requestId = requestId;
        }

        public ServiceRenderRequest getDataProvider() {
            return dataProvider;
        }

        public RenderResult getError() {
            return error;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    private static RenderError validateUnexpectedParams(Collection<String> names, String requestId, boolean isJSON, String ignoreUnknownParamsString) {
        // A truthy ignore flag skips the whole check, even when names is null.
        if (RestHelper.isTruthy(ignoreUnknownParamsString)) {
            return null;
        }
        // A null set of names is treated as nothing to check.
        if (names != null) {
            for (String name : names) {
                // Stops at the first unknown name, so a request with several unknown names reports
                // only one.
                if (!RenderParams.isKnown(name)) {
                    // Example message: Unknown render parameter: "foo". Valid params:["a", "b"],
                    // listing every known name in the order RenderParams.names returns them.
                    StringBuilder message = new StringBuilder();
                    message.append("Unknown render parameter: ");
                    message.append('\"').append(name).append('\"').append(". ");
                    message.append("Valid params:[");
                    boolean needsSeparator = false;
                    Set<String> paramNames = RenderParams.names();
                    for (String paramName : paramNames) {
                        if (needsSeparator) {
                            message.append(", ");
                        } else {
                            needsSeparator = true;
                        }
                        message.append('\"').append( paramName ).append('\"');
                    }
                    message.append(']');
                    // Always a client error, so callers answer 400.
                    return new RenderError(null, message.toString(), "1001", true, requestId);
                }
            }
        }
        return null;
    }


    /**
     * @return a randomly generated render id that should have a low chance of collision
     * <p>
     * includes the back half of the provided access key
     */
    protected static String getUniqueRenderId(String accessKey) {
        // Key "abcdef" at a given millisecond gives "def_<millis>_<random>", where the random part
        // is a double from 0 up to 10000 in decimal text; a null key gives a prefix of "null".
        return getBackHalfOfAccessKey(accessKey) + "_" + System.currentTimeMillis() + "_" + (Math.random() * 10000.0);
    }

    private static String getBackHalfOfAccessKey(String accessKey) {
        if (accessKey == null) {
            return null;
        }
        // Integer division rounds down, so a 7-character key "abcdefg" keeps "defg".
        return accessKey.substring(accessKey.length() / 2);
    }

    private boolean captureRequestConfigured(String _accessKey, String requestId) {
        // Capture happens only in the cloud, and then if the override asks for it, the requestId
        // starts with the capture prefix (e.g. "dm_capture_data-1"), or the account has capture
        // enabled.
        return WebServerContext.isCloud() && ( isCaptureRequested() || (requestId != null && requestId.startsWith(CAPTURE_PREFIX)) || isCaptureSetForUser(_accessKey));
    }

    private boolean isCaptureSetForUser(String accessKey) {
        String _accessKey = RestHelper.cleanValue(accessKey);
        // An unknown account never enables capture; a found account decides by its own capture
        // flag.
        ApiSession account = UserDirectory.lookupUser(_accessKey);
        if (account == null) {
            return false;
        }
        return account.isCaptureEnabled();
    }

    /**
     * Subclasses can override this to force capture of every cloud request.
     */
    protected boolean isCaptureRequested() {
        // override point to capture request set with a flag
        return false;
    }

    private void captureRequest(String urid,
                                String hostname,
                                String data,
                                String accessKey,
                                String templateName,
                                String outputName,
                                String storeTo,
                                String outputFormat,
                                String isSystemTemplate,
                                String compressSingleFormat,
                                String billingKey,
                                String devMode,
                                String requestId,
                                String mailSubject,
                                String mailBodyHtml,
                                String mailBodyText,
                                String mailNoZipAttachments,
                                String sourceId,
                                String stylesInText,
                                String passwordProtect,
                                String pdfArchiveMode,
                                String pdfWatermark,
                                String pdfTagged,
                                String ignoreUnknownParams,
                                String tags,
                                String streamResultInResponse,
                                ProviderSpecificData psd) {

        // Rebuilds the request as JSON text, field by field; each value is wrapped in quotes with
        // only its double quotes escaped.
        StringBuilder capturedRequest = new StringBuilder();
        capturedRequest.append('{');
        capturedRequest.append('"').append("accessKey").append("\":\"").append(escapeQuotes(accessKey)).append("\",");
        capturedRequest.append('"').append("templateName").append("\":\"").append(escapeQuotes(templateName)).append("\",");
        capturedRequest.append('"').append("outputName").append("\":\"").append(escapeQuotes(outputName)).append("\",");
        capturedRequest.append('"').append("storeTo").append("\":\"").append(escapeQuotes(storeTo)).append("\",");
        // The JSON or XML data is stored as one quoted string value, not as nested structure.
        capturedRequest.append('"').append("data").append("\":\"").append(escapeQuotes(data)).append("\",");
        capturedRequest.append('"').append("outputFormat").append("\":\"").append(escapeQuotes(outputFormat)).append("\",");
        capturedRequest.append('"').append("isSystemTemplate").append("\":\"").append(escapeQuotes(isSystemTemplate)).append("\",");
        capturedRequest.append('"').append("compressSingleFormat").append("\":\"").append(escapeQuotes(compressSingleFormat)).append("\",");
        capturedRequest.append('"').append("billingKey").append("\":\"").append(escapeQuotes(billingKey)).append("\",");
        capturedRequest.append('"').append("devMode").append("\":\"").append(escapeQuotes(devMode)).append("\",");
        capturedRequest.append('"').append("requestId").append("\":\"").append(escapeQuotes(requestId)).append("\",");

        capturedRequest.append('"').append("mailSubject").append("\":\"").append(escapeQuotes(mailSubject)).append("\",");
        capturedRequest.append('"').append("mailBodyHtml").append("\":\"").append(escapeQuotes(mailBodyHtml)).append("\",");
        capturedRequest.append('"').append("mailBodyText").append("\":\"").append(escapeQuotes(mailBodyText)).append("\",");
        capturedRequest.append('"').append("mailNoZipAttachments").append("\":\"").append(escapeQuotes(mailNoZipAttachments)).append("\",");

        capturedRequest.append('"').append("sourceId").append("\":\"").append(escapeQuotes(sourceId)).append("\",");
        capturedRequest.append('"').append("stylesInText").append("\":\"").append(escapeQuotes(stylesInText)).append("\",");
        // Unlike the log line, the capture holds the password in plain text.
        capturedRequest.append('"').append("passwordProtect").append("\":\"").append(escapeQuotes(passwordProtect)).append("\",");
        capturedRequest.append('"').append("pdfArchiveMode").append("\":\"").append(escapeQuotes(pdfArchiveMode)).append("\",");
        capturedRequest.append('"').append("pdfWatermark").append("\":\"").append(escapeQuotes(pdfWatermark)).append("\",");
        capturedRequest.append('"').append("pdfTagged").append("\":\"").append(escapeQuotes(pdfTagged)).append("\",");
        capturedRequest.append('"').append("ignoreUnknownParams").append("\":\"").append(escapeQuotes(ignoreUnknownParams)).append("\",");
        capturedRequest.append('"').append("tags").append("\":\"").append(escapeQuotes(tags)).append("\",");
        capturedRequest.append('"').append("streamResultInResponse").append("\":\"").append(escapeQuotes(streamResultInResponse)).append("\",");

        // Provider data is added as a nested object with its provider id and every field it
        // carries.
        if (psd != null) {
            capturedRequest.append('"').append("providerSpecificData").append("\":{");
            capturedRequest.append("\"providerId\":\"").append(escapeQuotes(psd.getProviderId())).append("\",");
            Map<String, String> fields = psd.getFields();
            if (fields != null) {
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    capturedRequest.append('"').append(entry.getKey()).append("\":\"").append(escapeQuotes(entry.getValue())).append("\",");
                }
            }
            capturedRequest.append("}");
        }

        capturedRequest.append('}');
        // The capture goes through the same upload as JSON and XML bodies, with its own extension.
        storeCapture(RestHelper.cleanValue(accessKey), urid, hostname, capturedRequest.toString(), "text.json");
    }

    private static String escapeQuotes(String value) {
        if (value == null) {
            // Null is returned unchanged; StringBuilder.append then writes the text "null" inside
            // the quotes.
            return null;
        }
        // Only double quotes are escaped: a"b becomes a\"b; backslashes and control characters are
        // left as they are.
        return value.replace("\"", "\\\"");
    }

    private void captureJSONRequest(String accessKey, String urid, String hostname, String jsonString) {
        // The raw JSON body is stored unchanged.
        storeCapture(accessKey, urid, hostname, jsonString, "json");
    }

    private void captureXMLRequest(String accessKey, String urid, String hostname, String xmlString) {
        // The raw XML body is stored unchanged.
        storeCapture(accessKey, urid, hostname, xmlString, "xml");
    }

    private static void storeCapture(String accessKey, String uniqueId, String hostname, String data, String fileExtension) {
        ApiSession user = UserDirectory.lookupUser(accessKey);
        // Captures from an invalid account are filed under user id 1.
        long userId = user.isValid() ? user.getId() : 1;
        logger.info("capturing data for userId=" + userId + " urid=[" + uniqueId + "]");

        File jsonFile = null;
        try {
            // The data goes to a temp file first, because the upload works from a file.
            jsonFile = FileUtilities.createTempFile("dmcapture", ".txt");
            FileUtilities.storeToFile(new StringReader(data), jsonFile, data.length());
            // The object key joins the user id, render id and extension, e.g.
            // "render.42.def_<millis>_<random>.json" for user 42.
            S3Helper.uploadFile(ServiceProperties.getCaptureBucket(), "render." + userId + "." + uniqueId + "." + fileExtension, jsonFile, true, false);

            // Notification is on unless the property turns it off; the message names the user and
            // render id so staff can find the upload.
            if (ServiceProperties.getBoolean(NOTIFY_ADMIN_KEY, true)) {
                // basic email the support team
                String[] recipientEmails = ServiceProperties.getStringSplit(PREF_ADMIN_NOTIFY_EMAIL, "support@acme.example", ",");
                String username = "unknown";
                if (user.isValid()) {
                    username = userId + " (" + user.getDisplayName() + ")";
                }

                MailSystem.sendMessage(recipientEmails,
                        "Acme User Created Data Capture",
                        "Hello Support.\n\nUser " + username + " created a data capture which has been stored in the S3 capture bucket.\n\nUnique Identifier: [" + uniqueId + "]\n\nRegards,\nAcme Cloud Services",
                        null, 1L);
            }
        } catch (Exception e) {
            logger.error("Unable to capture data for uid=[" + uniqueId + "]", e);
            if (jsonFile != null) {
                FileUtilities.delete(jsonFile);
            }
        }
    }

    /**
     * Records usage statistics for the transaction that are relevant to monitoring and billing
     */
    private static void captureClientInfoAndStats(String accessKey, HttpHeaders headers, HttpServletRequest request, String data,
                                                  RequestKind kind, ProviderSpecificData providerData) {
        // Usage is recorded only in the cloud; local installations skip all counting.
        if (!WebServerContext.isCloud()) {
            return;
        }
        // Counted in characters of the data string, and zero for null data.
        long dataSize = data == null ? 0 : data.length();
        // A missing or non-numeric Content-Length counts as zero instead of failing the request.
        long contentLength = getLong("content-length", request.getHeader("content-length"));
        Long rawSize = RestHelper.headerLong(headers, "X-Lanrarix-Payload-Size");
        logger.info("render data size:" + dataSize + ", request raw size:" + rawSize + ", request stated size:" + contentLength);
        ApiSession user = UserDirectory.lookupUser(accessKey);
        // Requests from invalid or unknown keys, including the fixed key used before parsing, are
        // counted under user id 1.
        long userId = user.isValid() ? user.getId() : 1L;
        UsageStatistics.increment(userId, UsageMetrics.RENDERS, 1L);
        switch (kind) {
            case JSON:
                UsageStatistics.increment(userId, UsageMetrics.JSON_RENDERS, 1L);
                break;
            case XML:
                UsageStatistics.increment(userId, UsageMetrics.XML_RENDERS, 1L);
                break;
            case MULTIPART:
                UsageStatistics.increment(userId, UsageMetrics.MULTIPART_RENDERS, 1L);
            case ENCODED_FORM:
                UsageStatistics.increment(userId, UsageMetrics.FORM_RENDERS, 1L);
                break;
            default:
                break;
        }
        // The size is fed to the peak, running total and count metrics, from which an average size
        // can be derived.
        UsageStatistics.record(userId, UsageMetrics.DATA_SIZE_PEAK, dataSize);
        UsageStatistics.accumulate(userId, UsageMetrics.DATA_SIZE_TOTAL, dataSize);
        UsageStatistics.increment(userId, UsageMetrics.DATA_SIZE_COUNT, 1);
        RestHelper.recordHeaderSize(userId, UsageMetrics.RENDERS, headers);
        // record the header sizes in the application area
        RestHelper.recordHeaders(user.getId(), APPLICATION_AREA, headers);

        // An empty server name is counted as "??", so the per-server detail metric always has a
        // label.
        String server = StringUtilities.isEmpty(request.getServerName()) ? "??" : request.getServerName();
        UsageStatistics.increment(userId, UsageMetrics.withDetail(UsageMetrics.RENDERS, server), 1L);
        // record the host
        String host = WebServerContext.getHostnameFriendly();
        // Counted per server host as well as per requested server name.
        UsageStatistics.increment(userId, UsageMetrics.withDetail(UsageMetrics.RENDERS, host), 1L);

        // Provider requests also get a per-provider counter labelled "Provider=" plus the provider
        // id.
        if (providerData != null) {
            UsageStatistics.increment(userId, UsageMetrics.withDetail(UsageMetrics.RENDERS, "Provider=" + providerData.getProviderId()), 1L);
        }
    }

    private static long getLong(String name, String value) {
        // Null or empty gives 0 without logging.
        if (StringUtilities.isEmpty(value)) {
            return 0;
        }
        try {
            // "2048" gives 2048; "abc" fails to parse, is logged with its header name and gives 0.
            return Long.valueOf(value);
        } catch (NumberFormatException nfe) {
            logger.error("Unable to get long value for key [" + name + "], value was [" + value + "]");
            return 0;
        }
    }

    /**
     * Override point for plugin developers.  The default implementation assumes no multipart provider data is present.
     *
     * @param part the raw multipart
     * @return the provider data.
     */
    protected ProviderSpecificData extractProviderSpecificData(FormDataMultiPart part) {
        // override point for plugin to extract fields depending on what they embedded in the form / body
        return null;
    }

    /**
     * Override point for plugin developers.  The default implementation assumes no encoded-form provider data is present.
     *
     * @param form the raw encoded form
     * @return the provider data.
     */
    protected ProviderSpecificData extractProviderSpecificData(MultivaluedMap<String, String> form)
            throws ProviderDataException {
        // override point for plugin to extract fields depending on what they embedded in the form / body
        return null;
    }
}
