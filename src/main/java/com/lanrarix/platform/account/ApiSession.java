/*
 * Holds the account a request runs as, with its limits and the check made on resource URLs. Three
 * constructors fill the fields: the full one takes a row's values, the no-argument one builds an
 * unrestricted local session, and the three-argument one builds a placeholder for a key or id with
 * no account. After construction only the access key can change. isResourcePermitted is the one
 * method with real logic: it matches a URL against the whitelist, with both sides passed through
 * normalise.
 */
package com.lanrarix.platform.account;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

/**
 * The account a request runs as: a cloud user read by UserDirectory, or the single local server
 * user of WebServerContext.
 */
public class ApiSession {

    private final String firstName;
    private final String lastName;
    private final long id;
    private final String userEmail;
    private final long primaryId;
    /**
     * Not final, unlike the other fields, because setAccessKey can replace it after construction.
     */
    private String accessKey;
    private final boolean enabled;
    private final String disabledReason;
    private final boolean subAccount;
    private final Long tenantId;
    private final boolean valid;
    private final String invalidReason;
    private final boolean captureEnabled;
    private final boolean externalImageUrlsAllowed;
    private final String resourceWhitelist;
    private final Integer maxConcurrentRenders;

    public ApiSession(String firstName, String lastName, long id, String userEmail, long primaryId, String company,
            String accessKey, boolean enabled, Date created, String disabledReason, boolean subAccount,
            Long tenantId, boolean valid, boolean captureEnabled, String fieldPrefix, String fieldSuffix,
            String timeZone, boolean forceDocxInternal, String locale, boolean adminUser,
            boolean externalImageUrlsAllowed, String storageBucket, String storageCredentials,
            String resourceWhitelist, Integer maxConcurrentRenders, Integer maxTemplates, String notes) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.id = id;
        this.userEmail = userEmail;
        this.primaryId = primaryId;
        this.accessKey = accessKey;
        this.enabled = enabled;
        this.disabledReason = disabledReason;
        this.subAccount = subAccount;
        this.tenantId = tenantId;
        this.valid = valid;
        // The full constructor carries no reason, so every session built from a row gives null
        // from getInvalidReason, valid or not.
        this.invalidReason = null;
        this.captureEnabled = captureEnabled;
        this.externalImageUrlsAllowed = externalImageUrlsAllowed;
        this.resourceWhitelist = resourceWhitelist;
        this.maxConcurrentRenders = maxConcurrentRenders;
    }

    /**
     * A valid, enabled session that may fetch any external image URL.
     */
    public ApiSession() {
        // Passes id 0, primaryId -1, valid and enabled true, and a null whitelist and render
        // limit, so isResourcePermitted always answers true and no render limit applies.
        this(null, null, 0L, null, -1L, null, null, true, null, null, false, null, true, false, null, null, null,
                false, null, false, true, null, null, null, null, null, null);
    }

    /**
     * A session for a key that names no account.
     */
    public ApiSession(boolean valid, String invalidReason, boolean enabled) {
        this.firstName = null;
        this.lastName = null;
        // Both ids are -1, the same value the no-argument constructor uses for primaryId.
        this.id = -1L;
        this.userEmail = null;
        this.primaryId = -1L;
        this.enabled = enabled;
        this.disabledReason = null;
        this.subAccount = false;
        this.tenantId = null;
        this.valid = valid;
        this.invalidReason = invalidReason;
        this.captureEnabled = false;
        this.externalImageUrlsAllowed = false;
        this.resourceWhitelist = null;
        this.maxConcurrentRenders = null;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return getId();
    }

    public String getUserEmail() {
        return userEmail;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public boolean isValid() {
        return valid;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisabledReason() {
        return disabledReason;
    }

    public boolean isSubAccount() {
        return subAccount;
    }

    public long getPrimaryId() {
        return primaryId;
    }

    public String getDisplayName() {
        // Missing names count as empty and the join is trimmed: first "Ann" and last null give
        // "Ann ", returned as "Ann"; both null give an empty string.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public boolean isCaptureEnabled() {
        return captureEnabled;
    }

    public boolean isExternalImageUrlsAllowed() {
        return externalImageUrlsAllowed;
    }

    /**
     * @return the most renders the account may have in flight, or null for no limit
     */
    public Integer getMaxConcurrentRenders() {
        return maxConcurrentRenders;
    }

    /**
     * True when the whitelist is empty or the URL starts with one of its entries (separated by
     * commas, semicolons or white space).
     */
    public boolean isResourcePermitted(String url, boolean caseInsensitive, boolean decodeUrls) {
        // No whitelist, or one of only white space, permits every URL.
        if (resourceWhitelist == null || resourceWhitelist.trim().isEmpty()) {
            return true;
        }
        // The URL and every entry pass through the same normalise call, so case folding and
        // decoding apply alike to both sides of the prefix test.
        String candidate = normalise(url, caseInsensitive, decodeUrls);
        for (String entry : resourceWhitelist.trim().split("[,;\\s]+")) {
            if (candidate.startsWith(normalise(entry, caseInsensitive, decodeUrls))) {
                return true;
            }
        }
        return false;
    }

    private static String normalise(String url, boolean caseInsensitive, boolean decodeUrls) {
        String s = url;
        if (decodeUrls) {
            try {
                // Decoding makes "%2F" and "/" compare equal; a malformed escape such as a lone
                // "%" throws IllegalArgumentException, and the text is then kept undecoded.
                s = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // compared as given
            }
        }
        return caseInsensitive ? s.toLowerCase() : s;
    }
}
