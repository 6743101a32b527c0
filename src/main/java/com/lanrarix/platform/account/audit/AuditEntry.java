/*
 * Holds one audit event and hands its stored fields to AuditRecorder through values(), in the
 * column order of the audit insert. create stamps an error entry with the current time. Request
 * id, unique id and detail can be filled in afterwards through the setters, which is why those
 * three fields are not final.
 */
package com.lanrarix.platform.account.audit;

/**
 * One audited event: who, when, what, in which area of the service.
 */
public class AuditEntry {

    /**
     * The area of the service an event belongs to.
     */
    public enum AuditArea {
        RENDER
    }

    private final long userId;
    private final long time;
    private final String shortMsg;
    private final String longMsg;
    private final boolean error;
    private String uniqueId;
    private String requestId;
    private final AuditArea area;
    private String detail;

    public AuditEntry(long userId, long time, String shortMsg, String longMsg, boolean error, String uniqueId,
            String requestId, AuditArea area, String templateName, String detail, String remoteAddress) {
        this.userId = userId;
        this.time = time;
        this.shortMsg = shortMsg;
        this.longMsg = longMsg;
        this.error = error;
        this.uniqueId = uniqueId;
        this.requestId = requestId;
        this.area = area;
        this.detail = detail;
    }

    /**
     * An error entry stamped now.
     */
    public static AuditEntry create(long userId, String message, AuditArea area) {
        // longMsg, uniqueId, requestId and detail start null, and error is always true here.
        return new AuditEntry(userId, System.currentTimeMillis(), message, null, true, null, null, area, null, null,
                null);
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "AuditEntry [userId=" + userId + ", time=" + time + ", area=" + area + ", error=" + error
                + ", shortMsg=" + shortMsg + ", longMsg=" + longMsg + ", requestId=" + requestId + ", uniqueId="
                + uniqueId + ", detail=" + detail + "]";
    }

    Object[] values() {
        // The order here must match the nine columns of AuditRecorder's insert, since it binds
        // them by position. The area goes in as its enum name, or null when none was given.
        return new Object[] {userId, time, shortMsg, longMsg, error, uniqueId, requestId,
                area == null ? null : area.name(), detail};
    }
}
