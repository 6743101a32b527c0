package com.lanrarix.web.service.rest;

import com.lanrarix.platform.account.audit.AuditEntry.AuditArea;
import com.lanrarix.usage.UsageMetrics;
import com.lanrarix.usage.UsageStatistics;
import com.lanrarix.web.service.init.ServiceProperties;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * Helpers of the REST resources.
 */
public class RestHelper {

    /**
     * @return the value trimmed, or null when nothing is left
     */
    public static String cleanValue(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * True when the service.requireSecure setting is on and the request came over plain HTTP.
     */
    public static boolean isInsecureRequest(HttpServletRequest request) {
        return ServiceProperties.getBoolean("service.requireSecure") && !request.isSecure()
                && !"https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"));
    }

    /**
     * @return a string member of JSON text, even text that does not parse; "" when there is none
     */
    public static String readField(String json, String name) {
        String value = readFieldOrNull(json, name);
        return value == null ? "" : value;
    }

    public static String readFieldOrNull(String json, String name) {
        return first(json, "\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"");
    }

    /**
     * @return an attribute or a text-only element of XML text, even text that does not parse
     */
    public static String readXmlField(String xml, String name) {
        String value = first(xml, "\\b" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"");
        return value != null ? value : first(xml, "<" + Pattern.quote(name) + ">([^<]*)</");
    }

    private static String first(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    public static boolean isTruthy(String value) {
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("yes")
                || value.trim().equals("1"));
    }

    /**
     * @return the header as a number, or null when it is missing or not a number
     */
    public static Long headerLong(HttpHeaders headers, String name) {
        try {
            String value = headers.getRequestHeaders().getFirst(name);
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Adds the size of the request's headers to the user's figure for the key.
     */
    public static void recordHeaderSize(long userId, String key, HttpHeaders headers) {
        long size = 0;
        for (Map.Entry<String, List<String>> e : headers.getRequestHeaders().entrySet()) {
            for (String value : e.getValue()) {
                size += e.getKey().length() + value.length() + 4;
            }
        }
        UsageStatistics.accumulate(userId, UsageMetrics.withDetail(key, "HEADER_BYTES"), size);
    }

    /**
     * Counts the request's headers in the area's figure.
     */
    public static void recordHeaders(long userId, AuditArea area, HttpHeaders headers) {
        UsageStatistics.increment(userId, UsageMetrics.keyFor("HEADERS", area.name()), headers.getRequestHeaders().size());
    }
}
