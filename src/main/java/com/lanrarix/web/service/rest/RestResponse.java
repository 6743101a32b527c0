/*
 * Collects the parts of a REST reply through chained setters and turns them into a JAX-RS Response
 * whose body is JSON, XML or HTML. Each setter stores one field and returns this. buildResponse
 * then picks a serializer by media type, and each serializer writes only the fields that are set,
 * in a fixed order. Nested data arrives as JsonBuilder trees, which the static helpers walk
 * recursively for each format. writeResultFile writes the same JSON or XML to a file with a Base64
 * copy of a rendered document spliced in before the closing token, and recordError passes non-OK
 * replies to the audit recorder.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.platform.account.UserDirectory;
import com.lanrarix.platform.account.audit.AuditEntry;
import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;
import com.lanrarix.platform.account.audit.AuditRecorder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that generates JSON, XML and HTML for responses.
 */
public class RestResponse {

    /**
     * Used only where a failure cannot reach the caller: a template structure that is not valid
     * JSON, and an access key with no matching user.
     */
    private static final Logger LOGGER = LogManager
            .getLogger(RestResponse.class);

    /**
     * Name of the header that addServerHeader sets on every response built here, with the host's
     * friendly name as its value.
     */
    public static final String SERVER_HEADER = "X-Lanrarix-Server";

    /**
     * These key names are shared by all three formats: JSON member names, XML attribute or element
     * names, and HTML labels or headings. Renaming one changes every output at once.
     */
    private static final String SUCCEEDED_KEY = "succeeded";
    private static final String SHORT_MSG_KEY = "shortMsg";
    private static final String LONG_MSG_KEY = "longMsg";
    private static final String ACCESS_KEY_KEY = "accessKey";

    // user management
    private static final String USER_DETAILS_KEY = "userDetails";

    // template management
    private static final String TEMPLATE_LIST_KEY = "templateList";
    /**
     * Stale flags are written as the strings "true" or "false", not as JSON booleans, and only
     * when their list is non-null.
     */
    private static final String TEMPLATE_LIST_STALE_KEY = "templateListStale";
    private static final String TEMPLATE_DETAILS_KEY = "templateDetails";
    private static final String TEMPLATE_STRUCTURE_KEY = "templateStructure";
    private static final String TEMPLATE_SAMPLE_DATA_KEY = "templateSampleData";

    // file management
    private static final String STORED_FILE_LIST_STALE_KEY = "storedFileListStale";
    private static final String STORED_FILE_LIST_KEY = "storedFileList";

    // image management
    private static final String IMAGE_LIST_STALE_KEY = "imageListStale";
    private static final String IMAGE_LIST_KEY = "imageList";

    // statistics
    private static final String USER_STATS_KEY = "userStats";

    // misc hints
    private static final String ADMIN_AUTH_KEY = "adminAuth";
    /**
     * Also used as the HTTP header name for the request id in buildResponse.
     */
    private static final String REQUEST_ID_KEY = "requestId";
    private static final String DELETED_COUNT_KEY = "deletedCount";
    private static final String SYNC_SUMMARY_KEY = "syncSummary";
    private static final String JOB_STATUS_KEY = "jobStatus";
    private static final String RENDER_TAGS_KEY = "renderTags";
    /**
     * Has no field of its own; writeResultFile uses this name for the Base64 document it splices
     * into the file output.
     */
    private static final String RESULT_FILE_KEY = "resultFile";
    /**
     * The JSON value under this key is always an array, even when it holds a single document.
     */
    private static final String PICKUP_DOCUMENTS_KEY = "pickupDocuments";

    // messages
    private String shortMsg;
    private String longMsg;
    private String accessKey;

    // data for user management
    private JsonBuilder userDetails;

    // data for templates
    private boolean templateListStale;
    /**
     * Each row is one flat map, and rows need not share keys. Null leaves the whole section out,
     * while an empty list still emits an empty array in JSON and an empty element in XML.
     */
    private List<Map<String, String>> templateList;
    private Map<String, String> templateDetails;
    private String templateStructure;
    private String templateSampleData;

    // data for stored files
    private boolean storedFileListStale;
    private List<Map<String, String>> storedFileList;

    // data for images
    private boolean imageListStale;
    private List<Map<String, String>> imageList;

    // statistics
    private List<Map<String, String>> userStats;

    // misc hints
    private JsonBuilder syncSummary;
    private JsonBuilder jobStatus;
    /**
     * When non-null, buildResponse sends this object as the body unchanged, and none of the other
     * data fields are serialized.
     */
    private Object entity;
    /**
     * Each tag becomes one object in a JSON array, or one element of the same name per tag in XML;
     * HTML leaves them out.
     */
    private List<JsonBuilder> renderTags;
    private JsonBuilder pickupDocuments;

    // common data
    private Response.Status status;
    private String requestId;
    /**
     * A Boolean, so that null can mean omitted; once setAdminAuth is called, the value is written
     * in every format, even when false.
     */
    private Boolean adminAuth;
    /**
     * Zero, the default, and negative counts are left out of the JSON and HTML output; only
     * positive counts are written.
     */
    private int deletedCount;
    /**
     * Each row is a name and value pair read from indexes 0 and 1; a row shorter than two throws
     * ArrayIndexOutOfBoundsException in buildResponse.
     */
    private String[][] headers;

    /**
     * Must be called before any build: buildResponse rejects a null status, and the serializers
     * call status.equals directly.
     */
    public RestResponse setStatus(Response.Status status) {
        this.status = status;
        return this;
    }

    public RestResponse setShortMsg(String shortMsg) {
        this.shortMsg = shortMsg;
        return this;
    }

    public RestResponse setLongMsg(String longMsg) {
        this.longMsg = longMsg;
        return this;
    }

    public RestResponse setDeletedCount(int deletedCount) {
        this.deletedCount = deletedCount;
        return this;
    }

    public RestResponse setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public RestResponse setUserDetails(JsonBuilder userDetails) {
        this.userDetails = userDetails;
        return this;
    }

    public RestResponse setTemplateList(List<Map<String, String>> templateList) {
        this.templateList = templateList;
        return this;
    }

    public RestResponse setTemplateListStale(boolean templateListStale) {
        this.templateListStale = templateListStale;
        return this;
    }

    public RestResponse setTemplateDetails(Map<String, String> templateDetails) {
        this.templateDetails = templateDetails;
        return this;
    }

    public RestResponse setTemplateStructure(String templateStructure) {
        this.templateStructure = templateStructure;
        return this;
    }

    public RestResponse setTemplateSampleData(String sampleData) {
        this.templateSampleData = sampleData;
        return this;
    }

    public RestResponse setStoredFileList(List<Map<String, String>> list) {
        this.storedFileList = list;
        return this;
    }

    public RestResponse setStoredFileListStale(boolean storedFileListStale) {
        this.storedFileListStale = storedFileListStale;
        return this;
    }

    public RestResponse setImageList(List<Map<String, String>> imageList) {
        this.imageList = imageList;
        return this;
    }

    public RestResponse setImageListStale(boolean imageListStale) {
        this.imageListStale = imageListStale;
        return this;
    }

    public RestResponse setUserStats(List<Map<String, String>> userStats) {
        this.userStats = userStats;
        return this;
    }

    public RestResponse setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * Autoboxes into the Boolean field, after which the flag appears in the JSON, XML and HTML
     * output.
     */
    public RestResponse setAdminAuth(boolean adminAuth) {
        this.adminAuth = adminAuth;
        return this;
    }

    public RestResponse setSyncSummary(JsonBuilder syncSummary) {
        this.syncSummary = syncSummary;
        return this;
    }

    public RestResponse setJobStatus(JsonBuilder jobStatus) {
        this.jobStatus = jobStatus;
        return this;
    }

    /**
     * Stores the array reference as given, and its rows are read only when buildResponse runs, so
     * changes made to the array before then still take effect.
     */
    public RestResponse setHeaders(String[][] headers) {
        this.headers = headers;
        return this;
    }

    public RestResponse setRenderTags(List<JsonBuilder> renderTags) {
        this.renderTags = renderTags;
        return this;
    }

    public RestResponse setPickupDocuments(JsonBuilder pickupDocuments) {
        this.pickupDocuments = pickupDocuments;
        return this;
    }

    /**
     * Takes precedence over every other data setter; see buildResponse.
     */
    public RestResponse setEntity(Object entity) {
        this.entity = entity;
        return this;
    }

    /**
     * Defaults to JSON; the status check and the headers are handled in buildResponse(MediaType).
     */
    public Response buildResponse() {
        return buildResponse(MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * Builds one JSONObject by adding each section that is set, in a fixed order. The put helpers
     * skip null values, so unset messages and ids simply do not appear.
     */
    private String toJsonString() {
        JSONObject jSO = new JSONObject();
        JSONObject jSO2;
        JSONArray jSA;

        try {
            // succeeded is true only for 200 OK; every other status, including other 2xx codes
            // such as CREATED, gives false. The status must already be set, because equals is
            // called on it directly.
            jSO.put(SUCCEEDED_KEY, status.equals(Response.Status.OK));
        } catch (JSONException je) {
            // this is checked
        }
        putString(jSO, SHORT_MSG_KEY, shortMsg);
        putString(jSO, LONG_MSG_KEY, longMsg);
        putString(jSO, ACCESS_KEY_KEY, accessKey);
        // The node tree is flattened by putNodeJson into a nested object.
        if (userDetails != null) {
            jSO2 = new JSONObject();
            putNodeJson(userDetails, jSO2);
            putObject(jSO, USER_DETAILS_KEY, jSO2);
        }
        // Each row map becomes a JSON object of string values. A null value in a row is dropped by
        // putString, so that key is missing rather than null.
        if (templateList != null) {
            putString(jSO, TEMPLATE_LIST_STALE_KEY,
                    String.valueOf(templateListStale));
            jSA = new JSONArray();
            for (Map<String, String> row : templateList) {
                JSONObject temp = new JSONObject();
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    putString(temp, entry.getKey(), entry.getValue());
                }
                jSA.put(temp);
            }
            putArray(jSO, TEMPLATE_LIST_KEY, jSA);
        }
        if (templateDetails != null) {
            jSO2 = new JSONObject();
            for (Map.Entry<String, String> entry : templateDetails.entrySet()) {
                putString(jSO2, entry.getKey(), entry.getValue());
            }
            putObject(jSO, TEMPLATE_DETAILS_KEY, jSO2);
        }
        if (templateStructure != null) {
            // The stored text is parsed so that it is embedded as a JSON object, not as a quoted
            // string. If it does not parse, the error and the raw text are logged, the key is left
            // out, and the rest of the reply is still built.
            try {
                putObject(jSO, TEMPLATE_STRUCTURE_KEY, new JSONObject(
                        templateStructure));
            } catch (JSONException e) {
                LOGGER.error("Unable to return template structure info in JSON",
                        e);
                LOGGER.error("The data was [" + templateStructure + "]");
            }
        }
        // Unlike the structure, sample data is sent as an opaque string.
        if (templateSampleData != null) {
            putString(jSO, TEMPLATE_SAMPLE_DATA_KEY, templateSampleData);
        }
        if (storedFileList != null) {
            putString(jSO, STORED_FILE_LIST_STALE_KEY,
                    String.valueOf(storedFileListStale));
            jSA = new JSONArray();
            for (Map<String, String> row : storedFileList) {
                JSONObject temp = new JSONObject();
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    putString(temp, entry.getKey(), entry.getValue());
                }
                jSA.put(temp);
            }
            putArray(jSO, STORED_FILE_LIST_KEY, jSA);
        }
        if (imageList != null) {
            putString(jSO, IMAGE_LIST_STALE_KEY, String.valueOf(imageListStale));
            jSA = new JSONArray();
            for (Map<String, String> row : imageList) {
                JSONObject temp = new JSONObject();
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    putString(temp, entry.getKey(), entry.getValue());
                }
                jSA.put(temp);
            }
            putArray(jSO, IMAGE_LIST_KEY, jSA);
        }
        // Unlike the other lists, an empty userStats list is left out rather than sent as an empty
        // array.
        if (userStats != null && !userStats.isEmpty()) {
            jSA = new JSONArray();
            for (Map<String, String> row : userStats) {
                JSONObject temp = new JSONObject();
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    putString(temp, entry.getKey(), entry.getValue());
                }
                jSA.put(temp);
            }
            putArray(jSO, USER_STATS_KEY, jSA);
        }
        putString(jSO, REQUEST_ID_KEY, requestId);
        if (adminAuth != null) {
            putString(jSO, ADMIN_AUTH_KEY, String.valueOf(adminAuth));
        }
        // For example, a count of 3 is written as the string "3", while 0 is omitted.
        if (deletedCount > 0) {
            putString(jSO, DELETED_COUNT_KEY, String.valueOf(deletedCount));
        }
        if (syncSummary != null) {
            jSO2 = new JSONObject();
            putNodeJson(syncSummary, jSO2);
            putObject(jSO, SYNC_SUMMARY_KEY, jSO2);
        }
        if (jobStatus != null) {
            jSO2 = new JSONObject();
            putNodeJson(jobStatus, jSO2);
            putObject(jSO, JOB_STATUS_KEY, jSO2);
        }
        if (renderTags != null) {
            jSA = new JSONArray();
            for (JsonBuilder entry : renderTags) {
                JSONObject temp = new JSONObject();
                putNodeJson(entry, temp);
                jSA.put(temp);
            }
            putArray(jSO, RENDER_TAGS_KEY, jSA);
        }
        // getItems decides the shape. With an items list, each item becomes an array element, and
        // null items are skipped by addNodeJson. Without one, the node itself is wrapped in a
        // one-element array, so clients always receive an array.
        if (pickupDocuments != null) {
            if (pickupDocuments.getItems() != null) {
                putNodeListJson(pickupDocuments.getItems(), jSO, PICKUP_DOCUMENTS_KEY);
            } else {
                // one document
                jSA = new JSONArray();
                JSONObject temp = new JSONObject();
                putNodeJson(pickupDocuments, temp);
                jSA.put(temp);
                putArray(jSO, PICKUP_DOCUMENTS_KEY, jSA);
            }
        }
        return jSO.toString();
    }

    /**
     * Builds a readable page: first a table of scalar fields, then one heading and table per
     * section that is set. Template structure, sample data, render tags and pickup documents have
     * no HTML form and are left out.
     */
    private String toHtmlString() {
        final StringBuilder builder = new StringBuilder();

        // Closes a two-column row; reused by the key-value tables below.
        final String NESTED_TABLE_TAGS = "</td></tr>";

        builder.append("<h1>response</h1>\n");
        builder.append("<table>\n");
        // appendHtmlRow skips null values, so unset messages produce no row at all.
        appendHtmlRow(builder, SUCCEEDED_KEY,
                String.valueOf(status.equals(Response.Status.OK)));
        appendHtmlRow(builder, SHORT_MSG_KEY, shortMsg);
        appendHtmlRow(builder, LONG_MSG_KEY, longMsg);
        appendHtmlRow(builder, ACCESS_KEY_KEY, accessKey);
        appendHtmlRow(builder, REQUEST_ID_KEY, requestId);
        if (adminAuth != null) {
            appendHtmlRow(builder, ADMIN_AUTH_KEY, String.valueOf(adminAuth));
        }
        if (templateList != null) {
            appendHtmlRow(builder, TEMPLATE_LIST_STALE_KEY,
                    String.valueOf(templateListStale));
        }
        if (storedFileList != null) {
            appendHtmlRow(builder, STORED_FILE_LIST_STALE_KEY,
                    String.valueOf(storedFileListStale));
        }
        if (imageList != null) {
            appendHtmlRow(builder, IMAGE_LIST_STALE_KEY,
                    String.valueOf(imageListStale));
        }
        if (deletedCount > 0) {
            appendHtmlRow(builder, DELETED_COUNT_KEY,
                    String.valueOf(deletedCount));
        }
        builder.append("</tr></table>");

        if (userDetails != null) {
            appendHtmlNode(userDetails, USER_DETAILS_KEY, builder);
        }
        if (templateList != null) {
            builder.append("<h1>").append(TEMPLATE_LIST_KEY).append("</h1>");
            builder.append("<table>");
            {
                // collect the column headers from all rows
                Set<String> keys = new LinkedHashSet<String>();
                // Rows may have different keys, so the header row is the union of all keys in
                // first-seen order, kept by the LinkedHashSet. For example, rows {a,b} and {b,c}
                // give columns a, b, c, and each row is then read column by column through
                // row.get.
                for (Map<String, String> row : templateList) {
                    for (String header : row.keySet()) {
                        keys.add(header);
                    }
                }
                builder.append("<tr>");
                for (String header : keys) {
                    builder.append("<th>").append(header).append("</th>");
                }
                builder.append("</tr>");
                for (final Map<String, String> row : templateList) {
                    builder.append("<tr>");
                    for (String header : keys) {
                        builder.append("<td>");
                        builder.append(StringUtilities.escapeParsedXmlChars(row
                                .get(header)));
                        builder.append("</td>");
                    }
                    builder.append("</tr>\n");
                }
            }
            builder.append("</table>");
        }
        if (templateDetails != null) {
            builder.append("<h1>").append(TEMPLATE_DETAILS_KEY)
                    .append("</h1>");
            builder.append("<table>");
            for (Map.Entry<String, String> entry : templateDetails.entrySet()) {
                // Keys are written as they are; only values pass through escapeParsedXmlChars.
                builder.append("<tr><td>").append(entry.getKey());
                builder.append("</td><td>");
                builder.append(StringUtilities.escapeParsedXmlChars(entry
                        .getValue()));
                builder.append(NESTED_TABLE_TAGS);
            }
            builder.append("</table>");
        }
        if (templateStructure != null) {
            // structure info is not shown in HTML
        }
        if (templateSampleData != null) {
            // sample data is not shown in HTML
        }
        if (storedFileList != null) {
            builder.append("<h1>").append(STORED_FILE_LIST_KEY)
                    .append("</h1>");
            builder.append("<table>");
            // Each file is shown as its own run of key and value rows, followed by a blank
            // full-width spacer row that separates it from the next file.
            for (Map<String, String> row : storedFileList) {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append("<tr><td>");
                    builder.append(entry.getKey());
                    builder.append("</td><td>");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append(NESTED_TABLE_TAGS);
                }
                builder.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
            }
            builder.append("</table>");
        }
        if (imageList != null) {
            builder.append("<h1>").append(IMAGE_LIST_KEY).append("</h1>");
            builder.append("<table>");
            for (Map<String, String> row : imageList) {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append("<tr><td>");
                    builder.append(entry.getKey());
                    builder.append("</td><td>");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append(NESTED_TABLE_TAGS);
                }
                builder.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
            }
            builder.append("</table>");
        }
        // Unlike the JSON output, a non-null but empty userStats list still produces the heading
        // and an empty table here.
        if (userStats != null) {
            builder.append("<h1>").append(USER_STATS_KEY).append("</h1>");
            builder.append("<table>");
            for (Map<String, String> row : userStats) {
                builder.append("<tr><td>");
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append("<td>");
                    builder.append(entry.getKey());
                    builder.append("</td><td>");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append(NESTED_TABLE_TAGS);
                }
                builder.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
            }
            builder.append("</table>");

        }
        if (syncSummary != null) {
            appendHtmlNode(syncSummary, SYNC_SUMMARY_KEY, builder);
        }
        if (jobStatus != null) {
            appendHtmlNode(jobStatus, JOB_STATUS_KEY, builder);
        }
        if (renderTags != null) {
            // do not support
        }
        if (pickupDocuments != null) {
            // do not support
        }
        // Inserted last, at index 0, so the html, head and body wrapper frames everything appended
        // above and declares UTF-8 for the page.
        builder.insert(0, "<html><head><meta charset=\"UTF-8\"></head><body>");
        builder.append("</body></html>");
        return builder.toString();
    }

    /**
     * Used for the scalar rows of toHtmlString; a null value writes nothing at all, not even the
     * label.
     */
    private static void appendHtmlRow(StringBuilder builder, String name,
            String value) {
        if (value != null) {
            builder.append("<tr><td>").append(name).append("</td><td>");
            builder.append(StringUtilities.escapeParsedXmlChars(value));
            builder.append("</td></tr>\n");
        }
    }

    /**
     * Make a JSONObject look just like the node one
     */
    public static void putNodeJson(JsonBuilder node, JSONObject jSO) {
        // A null node adds nothing, which lets callers pass optional subtrees directly.
        if (node == null) {
            return;
        }
        // Attributes become string members, child nodes become nested objects and child lists
        // become arrays, in that order. JSONObject.put replaces an existing key, so a child named
        // like an attribute overwrites it; for example, attribute id="7" plus a child named id
        // leaves id as an object. getAttributes is iterated without a null check, unlike
        // getChildren and getChildLists.
        for (Map.Entry<String, String> entry : node.getAttributes()
                .entrySet()) {
            putString(jSO, entry.getKey(), entry.getValue());
        }
        List<JsonBuilder> nodeList;
        JSONArray jSA;
        JSONObject temp;
        if (node.getChildren() != null) {
            for (Map.Entry<String, JsonBuilder> entry : node.getChildren()
                    .entrySet()) {
                temp = new JSONObject();
                putNodeJson(entry.getValue(), temp);
                putObject(jSO, entry.getKey(), temp);
            }
        }
        if (node.getChildLists() != null) {
            for (Map.Entry<String, List<JsonBuilder>> entry : node
                    .getChildLists().entrySet()) {
                jSA = new JSONArray();
                nodeList = entry.getValue();
                // Each element goes through addNodeJson, so null entries are skipped and the array
                // can be shorter than the list.
                for (JsonBuilder child : nodeList) {
                    addNodeJson(child, jSA);
                }
                putArray(jSO, entry.getKey(), jSA);
            }
        }
    }

    /**
     * Wraps one node as an object and appends it to the array, skipping null nodes; used for child
     * lists and pickup documents.
     */
    public static void addNodeJson(JsonBuilder node, JSONArray jSA) {
        if (node == null) {
            return;
        }
        JSONObject temp = new JSONObject();
        putNodeJson(node, temp);
        jSA.put(temp);
    }

    /**
     * A null list adds nothing, while an empty list still adds an empty array under name.
     */
    public static void putNodeListJson(List<JsonBuilder> list,
            JSONObject jSO, String name) {
        if (list == null) {
            return;
        }
        JSONArray jSA = new JSONArray();
        for (JsonBuilder entry : list) {
            addNodeJson(entry, jSA);
        }
        putArray(jSO, name, jSA);
    }

    /**
     * Write file to disk along with response hint.
     *
     * @param mt
     * @param result
     * @param renderedDocument
     * @throws IOException
     */
    public void writeResultFile(MediaType mt, File result,
            File renderedDocument) throws IOException {
        String str;
        int pos;

        // The whole document is serialized and then split just before its closing token: the last
        // '}' for JSON or the final </response> for XML. Both serializers always end with that
        // token, so pos is never -1.
        if (MediaType.APPLICATION_XML_TYPE.equals(mt)) {
            str = toXmlString();
            pos = str.lastIndexOf(RESPONSE_END_TAG);
        } else {
            str = toJsonString();
            pos = str.lastIndexOf('}');
        }
        // Opened before the try block, so if the constructor throws there is nothing to clean up
        // and the IOException reaches the caller.
        FileWriter w = new FileWriter(result);
        File temp = null;
        try {
            // Writes everything before the closing token. For {"succeeded":true}, pos is 17 and
            // the head is {"succeeded":true, to which the opening of the resultFile member is
            // added next.
            w.write(str, 0, pos);
            // The rendered document is Base64-encoded into a temporary file, which the finally
            // block deletes.
            temp = FileUtilities.createTempFile("dmResult", ".b64");
            FileUtilities.toBase64(renderedDocument, temp);
            if (MediaType.APPLICATION_XML_TYPE.equals(mt)) {
                // In XML, the document becomes the text of a resultFile element, placed as the
                // last child of response.
                w.write("<");
                w.write(RESULT_FILE_KEY);
                w.write(">");
                // The writer is closed before streamOut so its buffered head reaches the file
                // first. It is then reopened with append set to true, so the closing tag lands
                // after the Base64 text instead of overwriting the file.
                w.close();
                FileUtilities.streamOut(temp, result, true);
                w = new FileWriter(result, true);
                w.write("</");
                w.write(RESULT_FILE_KEY);
                w.write(">");
            } else {
                // In JSON, the document becomes a string member after the existing ones. The
                // leading comma needs at least one member before it, and succeeded is always
                // written.
                w.write(",\"");
                w.write(RESULT_FILE_KEY);
                w.write("\":\"");
                w.close();
                FileUtilities.streamOut(temp, result, true);
                w = new FileWriter(result, true);
                w.write("\"");
            }
            // Writes the tail from pos, which is the closing } or </response>; in the example
            // above this is the single }.
            w.write(str, pos, str.length() - pos);
        } finally {
            // Runs on failure too; at this point temp is still null if the failure happened before
            // createTempFile.
            FileUtilities.close(w);
            FileUtilities.delete(temp);
        }
    }

    /**
     * Refuses to build without a status. Otherwise the body is either the explicit entity or a
     * serialization chosen by mt.
     */
    public Response buildResponse(MediaType mt) {
        if (status == null) {
            throw new IllegalStateException("Status must be set");
        }
        Object value;
        // build the entity from our data unless one was given
        if (entity == null) {
            // XML and HTML are matched only by equals against the exact standard types, and
            // MediaType equality includes parameters, so a type carrying a charset falls through
            // to JSON.
            if (MediaType.APPLICATION_XML_TYPE.equals(mt)) {
                value = toXmlString();
            } else if (MediaType.TEXT_HTML_TYPE.equals(mt)) {
                value = toHtmlString();
            } else {
                // Any other type, or null, is served as JSON, and mt is overwritten so the
                // Content-Type matches the body.
                value = toJsonString();
                mt = MediaType.APPLICATION_JSON_TYPE;
            }
        } else {
            // An explicit entity keeps mt exactly as passed, even when it is null.
            value = entity;
        }
        Response.ResponseBuilder builder = Response.status(status).entity(value);
        builder.type(mt);
        // The request id is sent as a header as well as in the body.
        if (requestId != null) {
            builder.header(REQUEST_ID_KEY, requestId);
        }
        addServerHeader(builder);
        // Custom headers are added after the server header. ResponseBuilder.header adds a value
        // rather than replacing one, so a repeated name ends up with more than one value.
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                builder.header(headers[i][0], headers[i][1]);
            }
        }
        return builder.build();
    }

    /**
     * Static, so that responses built elsewhere can carry the same server header; the host name is
     * read from WebServerContext on each call.
     */
    public static Response.ResponseBuilder addServerHeader(Response.ResponseBuilder builder) {
        builder.header(SERVER_HEADER, WebServerContext.getHostnameFriendly());
        return builder;
    }

    /**
     * Same as recordError(), but looks up the user from the access key first.
     *
     * @param accessKey
     * @param area
     * @param uniqueId
     * @return
     */
    public RestResponse recordErrorByAccessKey(final String accessKey,
            final AuditArea area, final String uniqueId) {
        ApiSession api;
        // Records only in cloud mode; otherwise the call does nothing and returns this.
        if (WebServerContext.isCloud()) {
            // A missing or unknown access key falls back to a lookup with a fixed key, so the
            // error can still be recorded; if that lookup also finds nothing, no entry is
            // recorded.
            if (accessKey == null) {
                api = UserDirectory.findByAccessKey("dummyUserAccessKey");
            } else {
                api = UserDirectory.findByAccessKey(accessKey);
                if (api == null) {
                    LOGGER.error("Unable to get userId for accessKey"
                            + " to record an error.  Area="
                            + area);
                    api = UserDirectory.findByAccessKey("dummyUserAccessKey");
                }
            }
            if (api != null) {
                return recordError(api.getUserId(), area, uniqueId);
            }
        }
        return this;
    }

    /**
     * Records only failures, so an OK status writes nothing, while a null status is recorded. The
     * entry carries the current time, both messages, the unique id and the request id. The boolean
     * is true only for the statuses in isErrorStatus, so, for example, INTERNAL_SERVER_ERROR or
     * null is recorded with it false.
     */
    public RestResponse recordError(long userId, AuditArea area, String uniqueId) {
        if (!Response.Status.OK.equals(status)) {
            AuditRecorder
                    .record(new AuditEntry(
                            userId,
                            System.currentTimeMillis(),
                            shortMsg,
                            longMsg,
                            isErrorStatus(status),
                            uniqueId,
                            requestId,
                            area,
                            null,
                            null,
                            null
                            ));
        }
        return this;
    }

    /**
     * True for exactly five statuses: 400, 401, 403, 404 and 406.
     */
    private static boolean isErrorStatus(Response.Status status) {
        return Response.Status.BAD_REQUEST.equals(status)
                || Response.Status.FORBIDDEN.equals(status)
                || Response.Status.NOT_ACCEPTABLE.equals(status)
                || Response.Status.NOT_FOUND.equals(status)
                || Response.Status.UNAUTHORIZED.equals(status);
    }

    /**
     * Build a JAX-RS response
     *
     * @return
     */
    public Response buildXmlResponse() {
        // Shortcut for buildResponse with the standard XML type.
        return buildResponse(MediaType.APPLICATION_XML_TYPE);
    }

    /**
     * Top-level scalars become attributes of the opening response tag, and sections become child
     * elements. Only the attributes and child nodes of JsonBuilder trees are written here; child
     * lists appear only in the JSON output.
     */
    private String toXmlString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        builder.append("<response ");
        // appendXmlAttribute ends each attribute with a space, so the tag reads <response
        // succeeded="true" > with a space before the >.
        appendXmlAttribute(builder, SUCCEEDED_KEY,
                String.valueOf(status.equals(Response.Status.OK)));
        appendXmlAttribute(builder, SHORT_MSG_KEY, shortMsg);
        appendXmlAttribute(builder, LONG_MSG_KEY, longMsg);
        appendXmlAttribute(builder, ACCESS_KEY_KEY, accessKey);
        appendXmlAttribute(builder, REQUEST_ID_KEY, requestId);
        if (adminAuth != null) {
            appendXmlAttribute(builder, ADMIN_AUTH_KEY,
                    String.valueOf(adminAuth));
        }
        if (templateList != null) {
            appendXmlAttribute(builder, TEMPLATE_LIST_STALE_KEY,
                    String.valueOf(templateListStale));
        }
        if (storedFileList != null) {
            appendXmlAttribute(builder, STORED_FILE_LIST_STALE_KEY,
                    String.valueOf(storedFileListStale));
        }
        if (imageList != null) {
            appendXmlAttribute(builder, IMAGE_LIST_STALE_KEY,
                    String.valueOf(imageListStale));
        }
        builder.append('>');

        if (userDetails != null) {
            appendXmlNode(userDetails, USER_DETAILS_KEY, builder);
        }
        if (templateList != null) {
            builder.append('<').append(TEMPLATE_LIST_KEY).append('>');
            for (final Map<String, String> row : templateList) {
                // Each row becomes one empty element whose attributes are the row's keys. Keys are
                // not escaped, so they must already be valid XML names.
                builder.append("<template");
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append(' ');
                    builder.append(entry.getKey());
                    builder.append("=\"");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append('"');
                }
                builder.append("/>");
            }
            builder.append("</").append(TEMPLATE_LIST_KEY).append('>');
        }
        // Details appear as a single template element directly under response, not inside
        // templateList.
        if (templateDetails != null) {
            builder.append("<template");
            for (Map.Entry<String, String> entry : templateDetails.entrySet()) {
                builder.append(' ');
                builder.append(entry.getKey());
                builder.append("=\"");
                builder.append(StringUtilities.escapeParsedXmlChars(entry
                        .getValue()));
                builder.append('"');
            }
            builder.append("/>");
        }
        if (templateStructure != null) {
        }
        if (templateSampleData != null) {
        }
        if (storedFileList != null) {
            builder.append('<').append(STORED_FILE_LIST_KEY).append('>');
            for (Map<String, String> row : storedFileList) {
                builder.append("<file");
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append(' ');
                    builder.append(entry.getKey());
                    builder.append("=\"");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append('"');
                }
                builder.append("/>");
            }
            builder.append("</").append(STORED_FILE_LIST_KEY).append('>');
        }
        if (imageList != null) {
            builder.append('<').append(IMAGE_LIST_KEY).append('>');
            for (Map<String, String> row : imageList) {
                builder.append("<image");
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append(' ');
                    builder.append(entry.getKey());
                    builder.append("=\"");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append('"');
                }
                builder.append("/>");
            }
            builder.append("</").append(IMAGE_LIST_KEY).append('>');
        }
        if (userStats != null) {
            builder.append('<').append(USER_STATS_KEY).append('>');
            for (Map<String, String> row : userStats) {
                builder.append("<stat");
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    builder.append(' ');
                    builder.append(entry.getKey());
                    builder.append("=\"");
                    builder.append(StringUtilities.escapeParsedXmlChars(entry
                            .getValue()));
                    builder.append('"');
                }
                builder.append("/>");
            }
            builder.append("</").append(USER_STATS_KEY).append('>');
        }
        if (deletedCount > 0) {
            appendXmlAttribute(builder, DELETED_COUNT_KEY,
                    String.valueOf(deletedCount));
        }
        if (syncSummary != null) {
            appendXmlNode(syncSummary, SYNC_SUMMARY_KEY, builder);
        }
        if (jobStatus != null) {
            appendXmlNode(jobStatus, JOB_STATUS_KEY, builder);
        }
        // Each tag becomes its own renderTags element, so several tags give repeated sibling
        // elements with no wrapping list.
        if (renderTags != null) {
            for (JsonBuilder entry : renderTags) {
                appendXmlNode(entry, RENDER_TAGS_KEY, builder);
            }
        }
        // Mirrors the JSON branch: one pickupDocuments element per item, or one for the node
        // itself when it has no items list.
        if (pickupDocuments != null) {
            if (pickupDocuments.getItems() != null) {
                // multiple results
                for (JsonBuilder child : pickupDocuments.getItems()) {
                    appendXmlNode(child, PICKUP_DOCUMENTS_KEY, builder);
                }
            } else {
                // only one result
                appendXmlNode(pickupDocuments, PICKUP_DOCUMENTS_KEY, builder);
            }
        }
        // writeResultFile splits the document on the last occurrence of this tag, so the tag must
        // remain the final text.
        builder.append(RESPONSE_END_TAG);
        return builder.toString();
    }

    /**
     * Declared after its uses, but as a compile-time constant it is still available to toXmlString
     * and writeResultFile.
     */
    private static final String RESPONSE_END_TAG = "</response>";

    /**
     * Renders a node as a bold label and a key-value table, then nests the child nodes recursively
     * inside one full-width cell; child lists are not rendered.
     */
    private static void appendHtmlNode(JsonBuilder node, String name,
            StringBuilder builder) {
        builder.append("<b>" + name + "</b>");
        builder.append("<table>");
        for (Map.Entry<String, String> entry : node.getAttributes().entrySet()) {
            builder.append("<tr><td>").append(entry.getKey());
            builder.append("</td><td>");
            builder.append(StringUtilities.escapeParsedXmlChars(entry
                    .getValue()));
            builder.append("</td></tr>");
        }
        builder.append("<tr><td colspan=\"2\">");
        if (node.getChildren() != null) {
            for (Map.Entry<String, JsonBuilder> entry : node.getChildren()
                    .entrySet()) {
                appendHtmlNode(entry.getValue(), entry.getKey(), builder);
            }
        }
        builder.append("</td></tr></table>");
    }

    /**
     * Writes <name attr="..."> with escaped values, then child elements recursively, each named by
     * its map key, then </name>. A node with no attributes and no children still gets an open and
     * close tag pair.
     */
    private static void appendXmlNode(JsonBuilder node, String name,
            StringBuilder builder) {
        builder.append('<').append(name);
        for (Map.Entry<String, String> entry : node.getAttributes().entrySet()) {
            builder.append(' ');
            builder.append(entry.getKey());
            builder.append("=\"");
            builder.append(StringUtilities.escapeParsedXmlChars(entry
                    .getValue()));
            builder.append('"');
        }
        builder.append('>');
        if (node.getChildren() != null) {
            for (Map.Entry<String, JsonBuilder> entry : node.getChildren()
                    .entrySet()) {
                appendXmlNode(entry.getValue(), entry.getKey(), builder);
            }
        }
        builder.append("</").append(name).append('>');
    }

    /**
     * Emits key="value" with a trailing space, or nothing for a null value, so optional attributes
     * can be passed without a check.
     */
    private static void appendXmlAttribute(StringBuilder builder, String key,
            String value) {
        if (value != null) {
            builder.append(key);
            builder.append("=\"");
            builder.append(StringUtilities.escapeParsedXmlChars(value));
            builder.append("\" ");
        }
    }

    /**
     * The checked JSONException from put is ignored. A null value is skipped, so the key is absent
     * rather than set to JSON null.
     */
    private static void putString(JSONObject jSO, String key, String value) {
        if (value != null) {
            try {
                jSO.put(key, value);
            } catch (JSONException je) {
                // this is checked
            }
        }
    }

    /**
     * Same pattern as putString; callers in this class always pass a newly built array.
     */
    private static void putArray(JSONObject jSO, String key, JSONArray value) {
        if (value != null) {
            try {
                jSO.put(key, value);
            } catch (JSONException je) {
                // this is checked
            }
        }
    }

    /**
     * Same pattern as putString, for nested objects.
     */
    private static void putObject(JSONObject jSO, String key, JSONObject value) {
        if (value != null) {
            try {
                jSO.put(key, value);
            } catch (JSONException je) {
                // this is checked
            }
        }
    }

}
