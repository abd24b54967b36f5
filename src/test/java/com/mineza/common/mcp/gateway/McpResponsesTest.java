/*
 * Checks McpResponses against an in-memory context. reply() writes the status, the JSON
 * Content-Type and Content-Length headers and the body, records the error-code metric and
 * interrupts the exchange, while write() with no code asked for neither records a metric nor
 * interrupts. The metric comes from errorCode or errorCodeFromBody, and the later call in the
 * chain decides it. Bodies that are unreadable or carry a fractional code leave the metrics empty.
 */
package com.mineza.common.mcp.gateway;

import static org.junit.jupiter.api.Assertions.*;

import io.gravitee.gateway.reactive.api.context.http.InMemoryExecutionContext;

import java.util.Map;

import org.junit.jupiter.api.Test;

class McpResponsesTest {

    /**
     * The é takes two UTF-8 bytes, so the expected Content-Length of 69 counts bytes, not
     * characters.
     */
    private static final String ERROR = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32601,\"message\":\"Méthode\"}}";

    @Test
    void replyWritesTheResponseAndInterrupts() {
        var ctx = new InMemoryExecutionContext();
        // status(404) replaces the 200 that write() leaves when no status is set, and
        // errorCodeFromBody takes -32601 from error.code.
        McpResponses.of(ctx, ERROR).status(404).errorCodeFromBody().reply().test().assertComplete();

        assertEquals(404, ctx.getStatus());
        assertEquals(Map.of("Content-Type", "application/json", "Content-Length", "69"), ctx.getHeaders());
        assertEquals(ERROR, ctx.getBody().toString());
        assertEquals(Map.of(McpResponses.ERROR_CODE_METRIC, -32601L), ctx.getMetrics());
        assertTrue(ctx.isInterrupted());
    }

    @Test
    void writeAndReplyBodyReportOnlyWhatIsAsked() {
        var written = new InMemoryExecutionContext();
        McpResponses.of(written, ERROR).write().test().assertComplete();
        assertEquals(200, written.getStatus());
        assertEquals(ERROR, written.getBody().toString());
        assertEquals(Map.of(), written.getMetrics());
        assertFalse(written.isInterrupted());

        var replied = new InMemoryExecutionContext();
        // errorCode(-32000) comes after errorCodeFromBody, so it overrides the body's -32601 in
        // the recorded metric.
        McpResponses.of(replied, ERROR).errorCodeFromBody().errorCode(-32000).replyBody().test().assertComplete();
        assertEquals(Map.of(McpResponses.ERROR_CODE_METRIC, -32000L), replied.getMetrics());
        assertTrue(replied.isInterrupted());

        for (String body : new String[] {"{oops", "{\"error\":{\"code\":-32601.5}}"}) {
            var ctx = new InMemoryExecutionContext();
            // Here errorCodeFromBody comes last and fails to read an integer code, and the
            // explicit -32000 is not recorded either.
            McpResponses.of(ctx, body).errorCode(-32000).errorCodeFromBody().write().test().assertComplete();
            assertEquals(Map.of(), ctx.getMetrics(), body);
        }
    }
}
