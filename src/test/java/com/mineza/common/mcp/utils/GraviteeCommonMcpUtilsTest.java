/*
 * Exercises the parsing and reply helpers of GraviteeCommonMcpUtils. Client bodies split into a
 * request, a notification or a JSON-RPC error: -32700 for unreadable text and -32600 for readable
 * JSON that is not a single well-formed request or notification. Server bodies split into a
 * response, a notification or a -32603 error, and null or blank bodies give nothing. Parsed
 * requests feed the readers for the target, other params and _meta keys, and they feed the reply
 * builders, which echo the id and stamp results for the negotiated version.
 */
package com.mineza.common.mcp.utils;

import static com.mineza.common.mcp.utils.GraviteeCommonMcpUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.UnsupportedProtocolVersionException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class GraviteeCommonMcpUtilsTest {

    private static JsonNode json(String text) throws Exception {
        return mcpJsonMapper.readTree(text);
    }

    /**
     * Used for bodies expected to fail. It asserts that neither a request nor a notification came
     * out and returns the error code; the body is passed as the message so a failing case shows
     * its input.
     */
    private static int clientErrorCode(String body) {
        ParseMcpRequest parsed = parseMcpClientRequest(body);
        assertNull(parsed.request(), body);
        assertNull(parsed.notification(), body);
        return parsed.error().error().code();
    }

    private static JsonRpcRequest request(String body) {
        return parseMcpClientRequest(body).request();
    }

    @Test
    void parsesClientRequestAndNotification() throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"weather\"}}";
        ParseMcpRequest parsed = parseMcpClientRequest(body);
        // Compared as trees, so key order and spacing in requestAsString do not matter.
        assertEquals(json(body), json(parsed.requestAsString()));
        assertNull(parsed.notificationAsString());
        assertNull(parsed.errorAsString());

        ParseMcpRequest notification = parseMcpClientRequest("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        assertNull(notification.request());
        assertEquals(json("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}"),
            json(notification.notificationAsString()));
    }

    @Test
    void clientBodyErrorsAreParseErrorOrInvalidRequest() throws Exception {
        assertEquals(-32700, clientErrorCode("{oops"));
        // A batch array is refused as an invalid request even though its single element would be
        // valid on its own.
        assertEquals(-32600, clientErrorCode("[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}]"));
        assertEquals(-32600, clientErrorCode("42"));
        // No method and no result: the body is neither a request nor a notification.
        assertEquals(-32600, clientErrorCode("{\"jsonrpc\":\"2.0\",\"id\":1}"));
        // A response-shaped body sent by a client is invalid.
        assertEquals(-32600, clientErrorCode("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{}}"));
        // Readable JSON whose member has the wrong type is an invalid request, not a parse error.
        assertEquals(-32600, clientErrorCode("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":{}}"));

        JsonNode error = json(parseMcpClientRequest("{oops").errorAsString());
        assertEquals("2.0", error.get("jsonrpc").asText());
        // A parse error has no readable id, so the error object has no id member at all.
        assertFalse(error.has("id"));

        // An explicit null id still yields a request, with id() null, rather than a notification.
        JsonRpcRequest nullId = request("{\"jsonrpc\":\"2.0\",\"id\":null,\"method\":\"ping\"}");
        assertNotNull(nullId);
        assertNull(nullId.id());
    }

    @Test
    void parsesServerResponseKeepingNumberText() throws Exception {
        var parsed = parseMcpServerResponse("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"price\":1.50}}");
        // The string check needs the trailing zero of 1.50, so the response text must keep numbers
        // as written; a round trip through a double would drop it.
        assertTrue(parsed.responseAsString().contains("\"price\":1.50"), parsed.responseAsString());
        assertNull(parsed.errorAsString());

        var notification = parseMcpServerResponse("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/progress\"}");
        assertEquals("notifications/progress", notification.notification().method());
        assertNull(notification.responseAsString());
    }

    @Test
    void serverBodyFailuresAreInternalErrorsAndEmptyBodiesNothing() throws Exception {
        // Each of these fails as a server response: unreadable text, an array, a request coming
        // from the server, and a bare id. All map to -32603 rather than to the client codes.
        for (String body : List.of("{oops", "[]", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}", "{\"id\":1}")) {
            var parsed = parseMcpServerResponse(body);
            assertNull(parsed.response(), body);
            assertEquals(-32603, parsed.error().error().code(), body);
        }
        // Null and whitespace-only bodies are not errors: all three parts stay null, so callers
        // must handle that case separately.
        for (String body : new String[] {null, " "}) {
            var parsed = parseMcpServerResponse(body);
            assertNull(parsed.response());
            assertNull(parsed.notification());
            assertNull(parsed.error());
        }
    }

    @Test
    void readsTargetParamsAndMeta() throws Exception {
        var request = request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"weather\","
            + "\"city\":\"Oslo\",\"_meta\":{\"io.modelcontextprotocol/protocolVersion\":\"2026-07-28\","
            + "\"io.modelcontextprotocol/clientInfo\":{\"name\":\"cli\",\"version\":\"1.0\"}}}}");
        // For tools/call the target is the name param.
        assertEquals(Optional.of("weather"), getMethodParamName(request));
        assertEquals(Optional.of("Oslo"), paramText(request, "city"));
        assertEquals(Optional.of("2026-07-28"), declaredProtocolVersion(request));
        // declaredProtocolVersion reads the same _meta key as metaText with META_PROTOCOL_VERSION;
        // metaNode returns the raw node for structured values such as clientInfo.
        assertEquals(Optional.of("2026-07-28"), metaText(request, META_PROTOCOL_VERSION));
        assertEquals(json("{\"name\":\"cli\",\"version\":\"1.0\"}"), metaNode(request, META_CLIENT_INFO).orElseThrow());

        var notification = parseMcpClientRequest("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\","
            + "\"params\":{\"_meta\":{\"io.modelcontextprotocol/protocolVersion\":\"2025-11-25\"}}}").notification();
        // Notifications carry _meta too, and the version reader accepts them as well as requests.
        assertEquals(Optional.of("2025-11-25"), declaredProtocolVersion(notification));

        assertEquals(Optional.of("greet"),
            getMethodParamName(request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"prompts/get\",\"params\":{\"name\":\"greet\"}}")));
        // For resources/read the target is uri, taken over name when both are present.
        assertEquals(Optional.of("file:///a"),
            getMethodParamName(request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"resources/read\",\"params\":{\"uri\":\"file:///a\",\"name\":\"n\"}}")));
        // tools/list has no target, so a name param is ignored.
        assertEquals(Optional.empty(),
            getMethodParamName(request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\",\"params\":{\"name\":\"x\"}}")));
    }

    @Test
    void nonStringValuesMissingMetaAndNonObjectParamsGiveEmpty() {
        var numbers = request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":5,"
            + "\"_meta\":{\"io.modelcontextprotocol/protocolVersion\":20260728}}}");
        // The text readers return empty for a number instead of converting it, so the numeric
        // 20260728 is not read as a version.
        assertEquals(Optional.empty(), getMethodParamName(numbers));
        assertEquals(Optional.empty(), declaredProtocolVersion(numbers));

        var noMeta = request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"x\"}}");
        assertEquals(Optional.empty(), metaText(noMeta, META_PROTOCOL_VERSION));
        assertEquals(Optional.empty(), metaNode(noMeta, META_CLIENT_INFO));

        // Array params have no named members, so the readers give empty rather than failing.
        var arrayParams = request("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":[\"name\"]}");
        assertEquals(Optional.empty(), getMethodParamName(arrayParams));
        assertEquals(Optional.empty(), metaNode(arrayParams, META_CLIENT_INFO));
    }

    @Test
    void errorReplyEchoesRequestAndCodesHaveLabels() {
        var request = request("{\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"method\":\"tools/call\"}");
        // The error reply takes its code from the argument and its message from the exception's
        // message, and it has no result.
        var reply = generateRcpResponseError(request, -32601, new IllegalStateException("no such tool"));
        assertEquals("2.0", reply.jsonrpc());
        assertEquals("abc", reply.id());
        assertEquals(-32601, reply.error().code());
        assertEquals("no such tool", reply.error().message());
        assertNull(reply.result());

        assertEquals("METHOD_NOT_FOUND", getErrorCodeLabel(-32601));
        // A code with no label comes back as its decimal text.
        assertEquals("-32099", getErrorCodeLabel(-32099));
    }

    @Test
    void successReplyIsStampedForTheNegotiatedVersion() {
        var list = request("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/list\"}");
        // tools/list under V_2026_07_28 gets resultType, ttlMs and cacheScope; tools/call below
        // gets only resultType, and under V_2025_11_25 the map is unchanged.
        var reply = generateRcpResponseResult(list, McpProtocolVersion.V_2026_07_28, Map.of("tools", List.of()));
        assertEquals(3, reply.id());
        assertEquals(Map.of("resultType", "complete", "ttlMs", 0L, "cacheScope", "private", "tools", List.of()), reply.result());

        var call = request("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\"}");
        assertEquals(Map.of("resultType", "complete", "content", "x"),
            generateRcpResponseResult(call, McpProtocolVersion.V_2026_07_28, Map.of("content", "x")).result());
        assertEquals(Map.of("content", "x"),
            generateRcpResponseResult(call, McpProtocolVersion.V_2025_11_25, Map.of("content", "x")).result());
        // A result that is not a map, such as this list, is passed through unstamped.
        assertEquals(List.of(1), generateRcpResponseResult(call, McpProtocolVersion.V_2026_07_28, List.of(1)).result());

        // An unimplemented version throws instead of producing an unshaped reply.
        assertThrows(UnsupportedProtocolVersionException.class,
            () -> generateRcpResponseResult(call, McpProtocolVersion.of("2099-01-01"), Map.of()));
    }
}
