package com.mineza.common.mcp.spec;

import com.mineza.common.mcp.model.JsonRpcMessage;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import lombok.experimental.UtilityClass;

/**
 * Which MCP versions this gateway implements.
 *
 * <p>A version NOT in {@link #IMPLEMENTED} is rejected with {@link UnsupportedProtocolVersionException},
 * which is turned into a structured {@code UNSUPPORTED_PROTOCOL_VERSION} error (-32022;
 * {@link #unsupportedVersionError}).
 */
@UtilityClass
public class McpVersionSupport {

    /**
     * The implemented versions, in ascending order; unmodifiable so a caller cannot widen it.
     */
    public static final NavigableSet<McpProtocolVersion> IMPLEMENTED = Collections.unmodifiableNavigableSet(new TreeSet<>(
        List.of(
            McpProtocolVersion.V_2024_11_05,
            McpProtocolVersion.V_2025_03_26,
            McpProtocolVersion.V_2025_06_18,
            McpProtocolVersion.V_2025_11_25,
            McpProtocolVersion.V_2026_07_28
        )
    ));

    /** @return {@code true} if {@code version} IS an implemented MCP version (null/unknown → {@code false}). */
    public static boolean isImplemented(McpProtocolVersion version) {
        // The null check is needed because a naturally ordered TreeSet throws on contains(null).
        // Lookup is an exact match on value, so "2025-06-18 " with a trailing space is not
        // implemented.
        return version != null && IMPLEMENTED.contains(version);
    }

    /**
     * Precondition that {@code version} is implemented.
     *
     * @throws UnsupportedProtocolVersionException if {@code version} is not in {@link #IMPLEMENTED}
     */
    public static void requireImplemented(McpProtocolVersion version, String operation) {
        if (!isImplemented(version)) {
            throw new UnsupportedProtocolVersionException(version, operation);
        }
    }

    /**
     * Builds the structured {@code UNSUPPORTED_PROTOCOL_VERSION} (JSON-RPC -32022) error for an
     * {@link UnsupportedProtocolVersionException}, carrying the {@code supported} versions
     * and the {@code requested} one in {@code data}. Full body via
     * {@link #unsupportedVersionErrorJson}.
     */
    public static JsonRpcResponse unsupportedVersionError(Object requestId, UnsupportedProtocolVersionException e) {
        // Map.of rejects null values. The requested version is never null because the exception
        // constructor rejects it, and the member order of the serialized data is not fixed.
        var data = Map.<String, Object>of(
            "requested", e.getVersion().value(),
            "supported", implementedValues()
        );
        var error = new JsonRpcResponse.JsonRpcError(McpErrorCodes.UNSUPPORTED_PROTOCOL_VERSION, e.getMessage(), data);
        // requestId may be null; NON_ABSENT then omits id, and the null result is always omitted.
        return new JsonRpcResponse(JsonRpcMessage.JSONRPC_VERSION, requestId, null, error);
    }

    /**
     * Buildability guard: a result for {@code method} may only be built under an implemented version.
     *
     * @throws UnsupportedProtocolVersionException if a present {@code version} is not implemented
     */
    public static void requireBuildable(String method, McpProtocolVersion version) {
        // A null version means nothing was negotiated and passes unchecked; only a present,
        // unknown version throws.
        if (version != null) {
            requireImplemented(version, "build a " + method + " result");
        }
    }

    /** Serializes {@link #unsupportedVersionError} to its JSON-RPC wire form. */
    public static String unsupportedVersionErrorJson(Object requestId, UnsupportedProtocolVersionException e) {
        try {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(unsupportedVersionError(requestId, e));
        } catch (Exception serialization) {
            // A literal body, so a serialization failure still produces valid JSON-RPC. It has no
            // id and reports INTERNAL_ERROR (-32603) instead of -32022.
            return "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"Failed to serialize response\"}}";
        }
    }

    /** Lexically-sorted YYYY-MM-DD strings of {@link #IMPLEMENTED} — the {@code data.supported} enumeration. */
    public static List<String> implementedValues() {
        // Follows the TreeSet order, oldest first, from "2024-11-05" to "2026-07-28".
        return IMPLEMENTED.stream().map(McpProtocolVersion::value).toList();
    }
}
