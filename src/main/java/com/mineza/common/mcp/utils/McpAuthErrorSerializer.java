package com.mineza.common.mcp.utils;

import static com.mineza.common.mcp.spec.McpErrorCodes.AUTH_REQUIRED;
import static com.mineza.common.mcp.spec.McpErrorCodes.URL_ELICITATION_REQUIRED;

import com.fasterxml.jackson.databind.node.NullNode;
import com.mineza.common.mcp.model.JsonRpcMessage;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.spec.McpErrorCodes;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.McpVersionSupport;
import com.mineza.common.mcp.spec.UnsupportedProtocolVersionException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Builds the serialized JSON-RPC error body returned when authentication could not be resolved.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class McpAuthErrorSerializer {

    /**
     * Matches an optional leading minus and digits only. "+5", "1.0" and "1e3" do not match.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d+");

    /**
     * Build a JSON-RPC error response body for a failed authentication check, or empty if not needed.
     *
     * @param authType                        credential type (e.g. {@code "passthrough"},
     *                                        {@code "elicitation-oauth"}, {@code "bearer"}, {@code "api-key"}),
     *                                        or {@code null}
     * @param resolved                        {@code "true"} / {@code "false"} string, or {@code null};
     *                                        a body is only built for {@code "false"}
     * @param authUrl                         elicitation authorization URL, or {@code null}
     * @param elicitationId                   elicitation session id, or {@code null}
     * @param jsonRpcId                       original JSON-RPC request id, or {@code null}
     * @param negotiatedProtocol              active MCP protocol shaping the auth-error code, or
     *                                        {@code null}. {@code URL_ELICITATION_REQUIRED} is only
     *                                        emitted when {@link McpErrorCodes#emittableUnder(int, McpProtocolVersion)}
     *                                        allows it; otherwise the elicitation outcome is
     *                                        degraded to {@code AUTH_REQUIRED}
     * @return serialized JSON body, or empty if no body is needed
     */
    public static Optional<String> buildAuthErrorBody(final String authType,
                                                      final String resolved,
                                                      final String authUrl,
                                                      final String elicitationId,
                                                      final Object jsonRpcId,
                                                      final McpProtocolVersion negotiatedProtocol) {

        // Only the exact string "false" builds a body. null, "true" or "FALSE" all give empty.
        if (!"false".equals(resolved)) {
            return Optional.empty();
        }

        // The id is coerced once, before branching, so every outcome, including the
        // unsupported-version error, uses the same id form.
        final Object id = coerceRequestId(jsonRpcId);

        final JsonRpcResponse response;
        // An unimplemented version takes precedence over every auth type. A null version skips
        // this check entirely.
        if (negotiatedProtocol != null && !McpVersionSupport.isImplemented(negotiatedProtocol)) {
            // An unimplemented negotiated version yields an unsupported-version error instead of an auth error.
            response = McpVersionSupport.unsupportedVersionError(id,
                    new UnsupportedProtocolVersionException(negotiatedProtocol,
                            "report that authorization is required"));
        } else if ("passthrough".equals(authType)) {
            response = errorResponse(id, AUTH_REQUIRED, "No Authorization header to forward in passthrough mode", null);
        } else if ("elicitation-oauth".equals(authType)) {
            response = buildElicitationResponse(id, authUrl, elicitationId, negotiatedProtocol);
        } else if ("bearer".equals(authType) || "api-key".equals(authType)) {
            response = errorResponse(id, AUTH_REQUIRED, "Credential configured but not resolved — check endpoint configuration", null);
        } else {
            // Any other authType, including null, gets the generic message.
            response = errorResponse(id, AUTH_REQUIRED, "Authorization required", null);
        }

        try {
            return Optional.of(GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response));
        } catch (IOException e) {
            // This fallback body always has a null id and the generic message, whatever the
            // request or auth type.
            return Optional.of("{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":" + AUTH_REQUIRED + ",\"message\":\"Authorization required\"}}");
        }
    }

    /**
     * Build the JSON-RPC response for the authorization-needed outcome.
     * <p>
     * {@code URL_ELICITATION_REQUIRED} (-32042) is only used when it is emittable under the
     * negotiated version; otherwise a generic {@code AUTH_REQUIRED} (-32001) response is returned.
     * See {@link McpErrorCodes#emittableUnder(int, McpProtocolVersion)}.
     */
    private static JsonRpcResponse buildElicitationResponse(final Object id, final String url,
                                                            final String elicitationId,
                                                            final McpProtocolVersion negotiatedProtocol) {
        if (!McpErrorCodes.emittableUnder(URL_ELICITATION_REQUIRED, negotiatedProtocol)) {
            // The elicitation code is not available under this version; fall back to a plain
            // authorization-required error.
            return errorResponse(id, AUTH_REQUIRED, "Authorization required", null);
        }
        // Both values are required. Map.of rejects null values with NullPointerException, so this
        // check must come before building the data.
        if (url != null && elicitationId != null) {
            // The data carries a single url-mode elicitation entry inside an "elicitations" list.
            final Object data = Map.of("elicitations", List.of(Map.of(
                    "mode", "url",
                    "elicitationId", elicitationId,
                    "url", url,
                    "message", "Authorization is required. Open this URL to complete the authorization flow."
            )));
            return errorResponse(id, URL_ELICITATION_REQUIRED,
                    "Authorization required. Please open this URL to authenticate: " + url, data);
        }
        // The elicitation code is allowed here, but the URL or the elicitation id is missing, so
        // AUTH_REQUIRED is returned instead.
        return errorResponse(id, AUTH_REQUIRED,
                "Authorization required but elicitation URL not available — client may not support URL elicitation",
                null);
    }

    private static JsonRpcResponse errorResponse(Object id, int code, String message, Object data) {
        var error = new JsonRpcResponse.JsonRpcError(code, message, data);
        return new JsonRpcResponse(JsonRpcMessage.JSONRPC_VERSION, id, null, error);
    }

    /**
     * Coerce the original JSON-RPC request id to a {@link Long} when it is an integer,
     * to its string form otherwise, or {@link NullNode#instance} when null.
     */
    static Object coerceRequestId(Object rawId) {
        // NullNode serializes as JSON null, so the id field is written explicitly.
        if (rawId == null) {
            return NullNode.instance;
        }

        String idStr = rawId.toString();

        // A value whose string form is "null", such as the string "null" or NullNode, is also
        // treated as a null id.
        if ("null".equals(idStr)) {
            return NullNode.instance;
        }

        // For example, "42" becomes 42L and "-7" becomes -7L. Values like 42.0 or "abc" stay
        // strings ("42.0", "abc").
        if (INTEGER_PATTERN.matcher(idStr).matches()) {
            try {
                return Long.parseLong(idStr);
            } catch (NumberFormatException e) {
                // Digits beyond the long range, such as "99999999999999999999", overflow the parse
                // and are kept as a string.
                return idStr;
            }
        }

        return idStr;
    }
}
