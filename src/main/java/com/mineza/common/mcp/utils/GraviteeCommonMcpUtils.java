package com.mineza.common.mcp.utils;

import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.mineza.common.mcp.model.JsonRpcMessage;
import com.mineza.common.mcp.model.JsonRpcNotification;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.model.ParseMcpResponse;
import com.mineza.common.mcp.spec.McpErrorCodes;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.McpResultMetadata;
import com.mineza.common.mcp.spec.McpVersionSupport;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Static helpers for reading JSON-RPC MCP messages, reading values out of params and params._meta,
 * and building responses. The class cannot be instantiated.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class GraviteeCommonMcpUtils {

    /**
     * Shared Jackson mapper used for JSON-RPC / MCP payloads in this module.
     * <p>
     * Configured for number handling:
     * <ul>
     *   <li>{@link DeserializationFeature#USE_BIG_DECIMAL_FOR_FLOATS} — floating-point values are read
     *       as {@link java.math.BigDecimal}, preserving precision.</li>
     *   <li>{@link JsonNodeFeature#STRIP_TRAILING_BIGDECIMAL_ZEROES} disabled — round-trips can
     *       preserve the textual representation of numeric values.</li>
     * </ul>
     */
    public static final ObjectMapper mcpJsonMapper = JsonMapper.builder()
                .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .disable(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES)
                .build();

    /** {@code _meta} key carrying the spec protocol version. */
    public static final String META_PROTOCOL_VERSION = "io.modelcontextprotocol/protocolVersion";
    /** {@code _meta} key carrying client identification. */
    public static final String META_CLIENT_INFO = "io.modelcontextprotocol/clientInfo";
    /** {@code _meta} key carrying client capabilities. */
    public static final String META_CLIENT_CAPABILITIES = "io.modelcontextprotocol/clientCapabilities";

    /**
     * Deserialize a raw JSON string into a {@link JsonRpcMessage}, dispatching on JSON-RPC 2.0 shape:
     * <ul>
     *   <li>has a non-null {@code method} and an {@code id} → {@link JsonRpcRequest}</li>
     *   <li>has a non-null {@code method} without an {@code id} → {@link JsonRpcNotification}</li>
     *   <li>no {@code method}, but {@code result} or {@code error} present → {@link JsonRpcResponse}</li>
     * </ul>
     *
     * @throws IOException when the input cannot be read as JSON or mapped to the message type
     * @throws IllegalArgumentException when the input is not a JSON object or does not match any of the shapes above
     */
    public static JsonRpcMessage deserializeJsonRpcMessage(String json) throws IOException {

        JsonNode jsonNode = mcpJsonMapper.readTree(json);

        // The method check comes before the result/error check. A message that carries both a
        // method and a result is therefore read as a request or notification, never as a response.
        if (!jsonNode.isObject()) {
            // Arrays and scalars are not JSON-RPC messages
            throw new IllegalArgumentException("Cannot deserialize JSONRPCMessage: " + json);
        } else if (jsonNode.hasNonNull("method")) {
            // This uses has, not hasNonNull. An explicit "id": null still makes the message a
            // request rather than a notification.
            if (jsonNode.has("id")) {
                // If the tree does not fit the target type, the mapping exception is a
                // DatabindException. parseMcpClientRequest then reports it as -32600, not -32700.
                return mcpJsonMapper.treeToValue(jsonNode, JsonRpcRequest.class);
            } else {
                return mcpJsonMapper.treeToValue(jsonNode, JsonRpcNotification.class);
            }
        } else if (jsonNode.has("result") || jsonNode.has("error")) {
            return mcpJsonMapper.treeToValue(jsonNode, JsonRpcResponse.class);
        }

        // Reached for an object with no non-null method and neither result nor error.
        throw new IllegalArgumentException("Cannot deserialize JSONRPCMessage: " + json);
    }

    /**
     * Parse an HTTP request body as a JSON-RPC MCP request or notification.
     * <p>
     * Returns a result carrying either the parsed {@link JsonRpcRequest}/{@link JsonRpcNotification}
     * or a fully built JSON-RPC error response ({@code -32600} for an invalid message shape,
     * {@code -32700} for unreadable JSON).
     *
     * @param body raw JSON request body
     * @return parse result with the request/notification or an error response
     */
    public static ParseMcpRequest parseMcpClientRequest(final String body) {

        try {

            // Both exception types thrown here are caught below. This method never throws; every
            // failure becomes an error response.
            JsonRpcMessage jsonRpcMessage = deserializeJsonRpcMessage(body);

            if (jsonRpcMessage instanceof JsonRpcRequest jsonrpcRequest) {
                return new ParseMcpRequest(jsonrpcRequest, null, null);
            } else if (jsonRpcMessage instanceof JsonRpcNotification jsonrpcNotification) {
                return new ParseMcpRequest(null, jsonrpcNotification, null);
            } else {
                // A response sent as a request body is rejected here and turned into a -32600
                // error by the first catch.
                throw new IllegalArgumentException("The body should be an RPC request.");
            }

        } catch (final IllegalArgumentException | DatabindException e) {
            // The error responses built here carry a null id, because no request could be
            // identified to correlate with.
            return new ParseMcpRequest(null, null, generateRcpResponseError(McpErrorCodes.INVALID_REQUEST, e));
        } catch (final IOException e) {
            return new ParseMcpRequest(null, null, generateRcpResponseError(McpErrorCodes.PARSE_ERROR, e));
        }
    }

    /**
     * Parse an HTTP response body as a JSON-RPC MCP response or notification.
     * <p>
     * Counterpart to {@link #parseMcpClientRequest}.
     *
     * @param responseJson raw JSON response body (may be null or blank)
     */
    public static ParseMcpResponse parseMcpServerResponse(String responseJson) {

        // A null or blank body produces a result with all three parts null. Callers must treat
        // that as "no message", not as an error.
        if (responseJson != null && !responseJson.isBlank()) {

            try {
                JsonRpcMessage jsonRpcMessage = deserializeJsonRpcMessage(responseJson);

                if (jsonRpcMessage instanceof JsonRpcResponse jsonrpcResponse) {
                    return new ParseMcpResponse(jsonrpcResponse, null, null);
                } else if (jsonRpcMessage instanceof JsonRpcNotification jsonrpcNotification) {
                    return new ParseMcpResponse(null, jsonrpcNotification, null);
                } else {
                    // On the server side every failure, shape or unreadable JSON, is reported as
                    // -32603, unlike the client-side split.
                    throw new IllegalArgumentException("The body should be an RPC response.");
                }

            } catch (final IllegalArgumentException | IOException e) {
                return new ParseMcpResponse(null, null, generateRcpResponseError(McpErrorCodes.INTERNAL_ERROR, e));
            }

        }

        return new ParseMcpResponse(null, null, null);
    }

    /**
     * Extract the params field carrying the primary target name/URI from a request:
     * <ul>
     *   <li>{@code tools/call} and {@code prompts/get} → {@code params.name}</li>
     *   <li>{@code resources/read} → {@code params.uri}</li>
     * </ul>
     * Returns {@link Optional#empty()} for other methods, non-string name/uri, or
     * missing/null params.
     *
     * @param jsonrpcRequest the deserialized request
     * @return the target name, or empty if not applicable
     */
    public static Optional<String> getMethodParamName(JsonRpcRequest jsonrpcRequest) {
        // The method must be non-null, because a switch on a null String throws
        // NullPointerException.
        return switch (jsonrpcRequest.method()) {
            case "tools/call", "prompts/get" -> paramText(jsonrpcRequest, "name");
            case "resources/read" -> paramText(jsonrpcRequest, "uri");
            default -> Optional.empty();
        };
    }

    /** The spec protocol version a request declares in {@code params._meta}, if any. */
    public static Optional<String> declaredProtocolVersion(JsonRpcRequest request) {
        return metaText(request, META_PROTOCOL_VERSION);
    }

    /** The spec protocol version a notification declares in {@code params._meta}, if any. */
    public static Optional<String> declaredProtocolVersion(JsonRpcNotification notification) {
        return metaText(notification, META_PROTOCOL_VERSION);
    }

    /** A string entry of {@code params._meta} on a request; empty when absent or not a string. */
    public static Optional<String> metaText(JsonRpcRequest request, String key) {
        // A null request is tolerated and yields empty.
        return metaText(request == null ? null : request.params(), key);
    }

    /** A string entry of {@code params._meta} on a notification; empty when absent or not a string. */
    public static Optional<String> metaText(JsonRpcNotification notification, String key) {
        return metaText(notification == null ? null : notification.params(), key);
    }

    /** A {@code params._meta} entry as a JSON subtree on a request, or empty. */
    public static Optional<JsonNode> metaNode(JsonRpcRequest request, String key) {
        return metaNode(request == null ? null : request.params(), key);
    }

    /** A {@code params._meta} entry as a JSON subtree on a notification, or empty. */
    public static Optional<JsonNode> metaNode(JsonRpcNotification notification, String key) {
        return metaNode(notification == null ? null : notification.params(), key);
    }

    /** A string field of {@code request.params()}; empty when absent or not a string. */
    public static Optional<String> paramText(JsonRpcRequest request, String field) {
        return scalarText(asMap(request == null ? null : request.params()), field);
    }

    /**
     * Each level must be a Map: params, then _meta. Any other representation at either level
     * yields empty rather than an error.
     */
    private static Optional<String> metaText(final Object params, final String key) {
        return scalarText(asMap(valueOf(asMap(params), "_meta")), key);
    }

    private static Optional<JsonNode> metaNode(final Object params, final String key) {
        final Object value = valueOf(asMap(valueOf(asMap(params), "_meta")), key);
        // A key that is absent and a key mapped to Java null both give empty. Maps, lists and
        // scalars are converted into a JsonNode tree.
        return value == null ? Optional.empty() : Optional.of(mcpJsonMapper.valueToTree(value));
    }

    private static Optional<String> scalarText(final Map<String, Object> source, final String key) {
        final Object value = valueOf(source, key);
        // There is no conversion: numbers, booleans and objects all give empty, only String values
        // are returned.
        return value instanceof String text ? Optional.of(text) : Optional.empty();
    }

    private static Object valueOf(final Map<String, Object> source, final String key) {
        return source == null ? null : source.get(key);
    }

    private static Map<String, Object> asMap(final Object value) {
        // This cast is unchecked. Lookups only use String keys, so a map with other key types
        // simply misses.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    /**
     * Resolve the label for a JSON-RPC error code.
     */
    public static String getErrorCodeLabel(int errorCode) {
        return McpErrorCodes.label(errorCode);
    }

    /**
     * Used when no request could be identified, so the id is null and jsonrpc is fixed to "2.0".
     * The error message is the exception message, which may be null.
     */
    private static JsonRpcResponse generateRcpResponseError(int errorCode, Exception e) {

        log.debug(e.getMessage(), e);

        JsonRpcResponse.JsonRpcError error = new JsonRpcResponse.JsonRpcError(errorCode, e.getMessage(), null);
        return new JsonRpcResponse(JsonRpcMessage.JSONRPC_VERSION, null, null, error);
    }

    /**
     * Build a JSON-RPC error response correlating with the given request id.
     */
    public static JsonRpcResponse generateRcpResponseError(final JsonRpcRequest request, int errorCode, Exception e) {

        // Both arguments are required; a null fails fast with NullPointerException before anything
        // is logged.
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(e, "exception cannot be null");

        log.debug(e.getMessage(), e);

        JsonRpcResponse.JsonRpcError error = new JsonRpcResponse.JsonRpcError(errorCode, e.getMessage(), null);
        // The request's jsonrpc and id are echoed so the client can match this error to its call.
        return new JsonRpcResponse(request.jsonrpc(), request.id(), null, error);
    }

    /**
     * Build a successful JSON-RPC response for a synthesised result.
     * <p>
     * When the result is a map, it is stamped with result metadata for the given version.
     *
     * @param request            the originating request
     * @param negotiatedProtocol the version driving metadata stamping
     * @param result             success result
     * @return a success response correlated to {@code request}
     */
    public static JsonRpcResponse generateRcpResponseResult(final JsonRpcRequest request,
                                                            final McpProtocolVersion negotiatedProtocol,
                                                            final Object result) {

        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(negotiatedProtocol, "version cannot be null");

        // The version is checked before any result is stamped. The action text names the method.
        McpVersionSupport.requireImplemented(negotiatedProtocol, "build a " + request.method() + " result");

        final Map<String, Object> map = asMap(result);
        // Only Map results are stamped. Lists, scalars and null are passed through unchanged.
        final Object effectiveResult = map == null ? result : McpResultMetadata.stamp(request.method(), negotiatedProtocol, map);

        return new JsonRpcResponse(request.jsonrpc(), request.id(), effectiveResult, null);
    }
}
