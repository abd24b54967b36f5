/*
 * Runs one tools/call request through the library from end to end. It parses the client body,
 * reads the tool name and the protocol version declared in params._meta, builds a success reply
 * stamped for that version, builds an auth error body, and writes the reply through McpResponses
 * into an in-memory context whose status, headers, body and interrupt flag are printed. Each step
 * feeds the next: the parsed request supplies the id that both the reply and the auth error echo.
 */
import com.mineza.common.mcp.gateway.McpResponses;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.common.mcp.utils.McpAuthErrorSerializer;

import io.gravitee.gateway.reactive.api.context.http.InMemoryExecutionContext;

import java.util.Map;

/** What a gateway plug-in does with the library, on the stand-in gateway context from stubs/. */
public class McpExample {

    public static void main(String[] args) throws Exception {
        var parsed = GraviteeCommonMcpUtils.parseMcpClientRequest("""
            {"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"weather",
             "_meta":{"io.modelcontextprotocol/protocolVersion":"2026-07-28"}}}""");
        var request = parsed.request();
        System.out.println("request:        " + parsed.requestAsString());
        System.out.println("target:         " + GraviteeCommonMcpUtils.getMethodParamName(request).orElse("-"));
        // If no string version is declared, the "-" fallback goes into McpProtocolVersion.of
        // below. Per the tests, a version outside the implemented list makes
        // generateRcpResponseResult throw UnsupportedProtocolVersionException.
        var declared = GraviteeCommonMcpUtils.declaredProtocolVersion(request).orElse("-");
        System.out.println("declared:       " + declared);

        JsonRpcResponse reply = GraviteeCommonMcpUtils.generateRcpResponseResult(request,
            McpProtocolVersion.of(declared), Map.of("content", "sunny"));
        String replyJson = GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(reply);
        System.out.println("reply:          " + replyJson);

        System.out.println("auth error:     " + McpAuthErrorSerializer.buildAuthErrorBody("elicitation-oauth", "false",
            "https://auth.example/authorize", "e-1", request.id(), McpProtocolVersion.V_2025_11_25).orElse("-"));

        var ctx = new InMemoryExecutionContext();
        // blockingAwait subscribes and waits, so the write and the interrupt have both happened
        // before the context is read on the next line.
        McpResponses.of(ctx, replyJson).reply().blockingAwait();
        System.out.println("written:        " + ctx.getStatus() + " " + ctx.getHeaders() + " " + ctx.getBody()
            + (ctx.isInterrupted() ? " (interrupted)" : ""));
    }
}
