package com.mineza.common.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * Pure helper (no domain coupling): tells a caller which top-level additive result fields a
 * given method's result object must carry and stamps them — {@code resultType} on every
 * result, plus the cacheability hints on the cacheable list methods.
 *
 * <p>Gating is keyed to the negotiated {@link McpProtocolVersion}.
 */
@UtilityClass
public class McpResultMetadata {

    /** The additive result field carrying the synchronous completion tag. */
    public static final String RESULT_TYPE = "resultType";

    /** Additive caching hint: minimum cache duration, in milliseconds. */
    public static final String TTL_MS = "ttlMs";

    /** Additive caching hint: cache audience. */
    public static final String CACHE_SCOPE = "cacheScope";

    public static final String RESULT_TYPE_COMPLETE = "complete";
    public static final String CACHE_SCOPE_PUBLIC = "public";
    public static final String CACHE_SCOPE_PRIVATE = "private";

    /**
     * The ONLY methods eligible for cacheability hints. Any other method is never cacheable,
     * even on a version carrying cache metadata.
     */
    public static final Set<String> CACHEABLE_METHODS = Set.of(
        "tools/list",
        "prompts/list",
        "resources/list",
        "resources/templates/list",
        "resources/read",
        "server/discover"
    );

    /** Cacheability hints the gateway stamps on cacheable results. */
    static final long GATEWAY_TTL_MS = 0L;

    /**
     * The gateway always stamps a private scope with a zero TTL on cacheable results.
     */
    static final String GATEWAY_CACHE_SCOPE = CACHE_SCOPE_PRIVATE;

    /** @return {@code true} if {@code method} is in {@link #CACHEABLE_METHODS}. */
    public static boolean isCacheable(String method) {
        // The null check is needed because a Set.of set throws NullPointerException on
        // contains(null).
        return method != null && CACHEABLE_METHODS.contains(method);
    }

    /**
     * Computes the additive fields the result must carry under {@code version}, ready to be
     * stamped onto the result.
     *
     * <p>Returns an empty map for {@code version == null} and for versions that do not require
     * {@code resultType}. The private cacheability hints are added for every cacheable method.
     *
     * @param method  the result-bearing method; null treated as non-cacheable
     * @param version the negotiated protocol version; null treated as "no per-request metadata"
     * @return the additive fields to stamp, empty when nothing is required; never null
     */
    public static Map<String, Object> requiredFields(String method, McpProtocolVersion version) {
        // A new mutable LinkedHashMap on every call, so stamp can putAll into it. Order is
        // resultType, ttlMs, cacheScope. Example: ("tools/list", 2026-07-28) gives
        // {resultType=complete, ttlMs=0, cacheScope=private}; ("tools/call", 2026-07-28) gives
        // {resultType=complete}; any version before 2026-07-28 gives {}.
        var fields = new LinkedHashMap<String, Object>();
        if (version == null || !version.requiresResultType()) {
            return fields;
        }
        fields.put(RESULT_TYPE, RESULT_TYPE_COMPLETE);
        if (version.requiresCacheMetadata() && isCacheable(method)) {
            fields.put(TTL_MS, GATEWAY_TTL_MS);
            fields.put(CACHE_SCOPE, GATEWAY_CACHE_SCOPE);
        }
        return fields;
    }

    /**
     * Stamps the mandatory additive fields onto a {@link Map}-shaped result. Entries already in
     * {@code result} take precedence over the stamped ones.
     *
     * @param method  the result-bearing method
     * @param version the negotiated protocol version (null → no-op)
     * @param result  the result
     * @return {@code result} itself when nothing is required, otherwise a new map holding the
     *         stamped fields followed by the entries of {@code result}
     */
    public static Map<String, Object> stamp(String method,
                                            McpProtocolVersion version,
                                            Map<String, Object> result) {
        var stamped = requiredFields(method, version);
        if (stamped.isEmpty()) {
            return result;
        }
        // Entries of result overwrite stamped ones with the same key, so an existing resultType
        // wins, but the key keeps its stamped position. A null result throws here, but is returned
        // as-is when nothing is stamped.
        stamped.putAll(result);
        return stamped;
    }

    /**
     * Stamps the mandatory additive fields onto an
     * {@link ObjectNode} result in place. Only top-level
     * fields absent in the result are added; a present field is left as-is.
     */
    public static void stamp(String method,
                             McpProtocolVersion version,
                             ObjectNode result) {
        requiredFields(method, version).forEach((key, value) -> {
            if (result.has(key)) {
                return;
            }
            // Long values (ttlMs) are written as JSON numbers; every other value is written as
            // text, so an Integer would become a string.
            if (value instanceof Long longValue) {
                result.put(key, longValue);
            } else {
                result.put(key, String.valueOf(value));
            }
        });
    }

    /**
     * Version-shaped result write: checks that a present {@code version} is implemented, then
     * applies the additive fields via {@link #stamp(String, McpProtocolVersion, ObjectNode)}.
     *
     * @param method  the result-bearing method the result belongs to
     * @param version the negotiated protocol version (null → no-op)
     * @param result  the result; mutated in place
     * @throws UnsupportedProtocolVersionException if a present {@code version} is not implemented
     */
    public static void shape(String method,
                             McpProtocolVersion version,
                             ObjectNode result) {
        // The version check runs before any mutation, so a rejected version leaves result
        // unchanged.
        McpVersionSupport.requireBuildable(method, version); // never emit a result for an unimplemented version
        stamp(method, version, result); // additive result fields
    }

    /**
     * Forces the {@code cacheScope} of an inbound {@code result} to {@code "private"}, even when it
     * declared {@code "public"}; {@code ttlMs} is left unchanged.
     *
     * <p>Gated to versions carrying cache metadata ({@code version.requiresCacheMetadata()}); for
     * other versions the result is left untouched.
     *
     * @param version the negotiated protocol version; null → no-op
     * @param result  the result to downgrade in place; null → no-op
     * @return {@code true} if {@code cacheScope} was downgraded/added
     */
    public static boolean restrictToCaller(McpProtocolVersion version,
                                           ObjectNode result) {
        if (version == null || !version.requiresCacheMetadata() || result == null) {
            return false;
        }
        // A missing cacheScope yields null here, and any value other than the text "private" is
        // replaced. So true means the member was either added or overwritten.
        if (CACHE_SCOPE_PRIVATE.equals(result.path(CACHE_SCOPE).asText(null))) {
            return false;
        }
        result.put(CACHE_SCOPE, CACHE_SCOPE_PRIVATE);
        return true;
    }
}
