package com.mineza.common.mcp.spec;

import lombok.experimental.UtilityClass;

/**
 * Named JSON-RPC error-code constants Gravitee MCP emits. JSON-RPC-reserved codes
 * (PARSE_ERROR, INVALID_REQUEST, METHOD_NOT_FOUND, INVALID_PARAMS, INTERNAL_ERROR) live in the
 * JSON-RPC 2.0 range; the MCP-named codes live in the MCP reserved range.
 */
@UtilityClass
public class McpErrorCodes {

    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;

    /**
     * Whether these MCP-range codes may be sent depends on the negotiated version; see
     * emittableUnder.
     */
    public static final int RESOURCE_NOT_FOUND = -32002;
    public static final int HEADER_MISMATCH = -32020;
    public static final int MISSING_REQUIRED_CLIENT_CAPABILITY = -32021;
    public static final int UNSUPPORTED_PROTOCOL_VERSION = -32022;
    public static final int URL_ELICITATION_REQUIRED = -32042;

    public static final int AUTH_REQUIRED = -32001;

    /**
     * {@code true} if {@code errorCode} may be emitted under {@code version}.
     *
     * <p>-32022/-32021/-32020 may only be emitted under versions carrying per-request metadata;
     * -32042/-32002/-32001 may only be emitted under earlier versions; every other code is always emittable.
     */
    public static boolean emittableUnder(int errorCode, McpProtocolVersion version) {
        // A null version counts as one without per-request metadata. Example:
        // HEADER_MISMATCH under 2025-11-25 gives false, under 2026-07-28 true; AUTH_REQUIRED gives
        // the opposite.
        boolean modern = version != null && version.carriesPerRequestMetadata();
        return switch (errorCode) {
            case UNSUPPORTED_PROTOCOL_VERSION, MISSING_REQUIRED_CLIENT_CAPABILITY, HEADER_MISMATCH -> modern;
            case URL_ELICITATION_REQUIRED, RESOURCE_NOT_FOUND, AUTH_REQUIRED -> !modern;
            default -> true;
        };
    }

    /**
     * Readable name for a code. An unknown code falls back to its decimal form, e.g. -32099 gives
     * "-32099", so the result is never null.
     */
    public static String label(int code) {
        return switch (code) {
            case PARSE_ERROR -> "PARSE_ERROR";
            case INVALID_REQUEST -> "INVALID_REQUEST";
            case METHOD_NOT_FOUND -> "METHOD_NOT_FOUND";
            case INVALID_PARAMS -> "INVALID_PARAMS";
            case INTERNAL_ERROR -> "INTERNAL_ERROR";
            case RESOURCE_NOT_FOUND -> "RESOURCE_NOT_FOUND";
            case HEADER_MISMATCH -> "HEADER_MISMATCH";
            case MISSING_REQUIRED_CLIENT_CAPABILITY -> "MISSING_REQUIRED_CLIENT_CAPABILITY";
            case UNSUPPORTED_PROTOCOL_VERSION -> "UNSUPPORTED_PROTOCOL_VERSION";
            case URL_ELICITATION_REQUIRED -> "URL_ELICITATION_REQUIRED";
            case AUTH_REQUIRED -> "AUTH_REQUIRED";
            default -> String.valueOf(code);
        };
    }
}
