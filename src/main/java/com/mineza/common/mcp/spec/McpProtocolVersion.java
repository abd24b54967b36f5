package com.mineza.common.mcp.spec;

import java.util.Objects;

/**
 * The MCP protocol version a gateway honors, e.g. {@code "2025-11-25"}.
 *
 * <p>The value is a {@code YYYY-MM-DD} date string. Versions are totally ordered by their lexical
 * value, which for ISO-8601 dates coincides with the chronological order, so "older"
 * and "newer" can be compared directly.
 *
 * @param value the {@code YYYY-MM-DD} version identifier; never null
 */
public record McpProtocolVersion(String value) implements Comparable<McpProtocolVersion> {

    public static final McpProtocolVersion V_2024_11_05 = new McpProtocolVersion("2024-11-05");
    public static final McpProtocolVersion V_2025_03_26 = new McpProtocolVersion("2025-03-26");
    public static final McpProtocolVersion V_2025_06_18 = new McpProtocolVersion("2025-06-18");
    public static final McpProtocolVersion V_2025_11_25 = new McpProtocolVersion("2025-11-25");
    /**
     * Newest known version; it is also the per-request-metadata threshold below.
     */
    public static final McpProtocolVersion V_2026_07_28 = new McpProtocolVersion("2026-07-28");

    /**
     * First version that carries per-request metadata.
     */
    private static final McpProtocolVersion PER_REQUEST_METADATA_SINCE = V_2026_07_28;

    /** Execution-context attribute stamped with the session's negotiated version. */
    public static final String ATTRIBUTE = "mcp.protocol.version";

    /**
     * Only null is rejected and the format is not checked. Ordering is plain String order, so only
     * zero-padded YYYY-MM-DD values sort by date: "2025-1-5" sorts before "2025-11-25".
     */
    public McpProtocolVersion {
        Objects.requireNonNull(value, "value cannot be null");
    }

    public static McpProtocolVersion of(String value) {
        return new McpProtocolVersion(value);
    }

    /**
     * @return the stamped version, or {@code null} if {@code attribute} is absent. Accepts either an
     *         already-typed {@link McpProtocolVersion} or the string form written to the context.
     */
    public static McpProtocolVersion fromAttribute(Object attribute) {
        if (attribute == null) {
            return null;
        }
        // Any non-version attribute goes through toString, so the stamped String "2025-06-18"
        // equals V_2025_06_18 by record equality.
        return attribute instanceof McpProtocolVersion version ? version : of(attribute.toString());
    }

    /**
     * @return {@code true} if this version is {@code other} or newer
     */
    public boolean isAtLeast(McpProtocolVersion other) {
        // other must not be null; compareTo dereferences it.
        return compareTo(other) >= 0;
    }

    /**
     * @return {@code true} if this version carries per-request metadata
     */
    public boolean carriesPerRequestMetadata() {
        return isAtLeast(PER_REQUEST_METADATA_SINCE);
    }

    /**
     * @return {@code true} if this version makes {@code resultType} REQUIRED on every result
     */
    public boolean requiresResultType() {
        // resultType, cache hints and per-request metadata share one threshold, so moving
        // PER_REQUEST_METADATA_SINCE moves all three.
        return carriesPerRequestMetadata();
    }

    /**
     * @return {@code true} if this version carries the additive cacheability hints
     */
    public boolean requiresCacheMetadata() {
        return carriesPerRequestMetadata();
    }

    @Override
    public int compareTo(McpProtocolVersion other) {
        // Ordering depends only on value, as record equality does, so compareTo agrees with
        // equals; TreeSet lookups in McpVersionSupport rely on this.
        return value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
