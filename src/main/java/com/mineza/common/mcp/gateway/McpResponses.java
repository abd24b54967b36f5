/*
 * Builds JSON responses on a Gravitee execution context and can record a JSON-RPC error code as an
 * additional metric. A caller gets a Response from of(), sets status and error code fluently, then
 * ends with reply, replyBody or write. Each of those runs writeResponse, which reports the metric,
 * then sets the status, the JSON headers and the body.
 */
package com.mineza.common.mcp.gateway;

import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpBaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.OptionalLong;

import lombok.experimental.UtilityClass;

@UtilityClass
public class McpResponses {

    public static final String ERROR_CODE_METRIC = "long_mcp-proxy_response-error-code";

    public static Response of(HttpPlainExecutionContext ctx, String json) {
        return new Response(ctx, json);
    }

    public static void reportErrorCode(HttpBaseExecutionContext ctx, long code) {
        ctx.metrics().putAdditionalMetric(ERROR_CODE_METRIC, code);
    }

    /**
     * Absent, non-integral or unparseable input yields empty rather than throwing; for example
     * {"error":{"code":-32601}} gives -32601, while {"result":{}} gives empty.
     */
    static OptionalLong errorCode(String json) {
        try {
            var code = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(json).path("error").path("code");
            return code.isIntegralNumber() ? OptionalLong.of(code.asLong()) : OptionalLong.empty();
        } catch (Exception e) {
            return OptionalLong.empty();
        }
    }

    public static final class Response {

        private final HttpPlainExecutionContext ctx;
        private final String json;
        /**
         * With these defaults, a response that never sets a code records no metric.
         */
        private int status = 200;
        private OptionalLong errorCode = OptionalLong.empty();

        private Response(HttpPlainExecutionContext ctx, String json) {
            this.ctx = ctx;
            this.json = json;
        }

        public Response status(int status) {
            this.status = status;
            return this;
        }

        public Response errorCode(int code) {
            this.errorCode = OptionalLong.of(code);
            return this;
        }

        public Response errorCodeFromBody() {
            this.errorCode = McpResponses.errorCode(json);
            return this;
        }

        /**
         * Status and error code must be set before this call, because writeResponse reads them
         * here; interrupt then ends the execution chain.
         */
        public Completable reply() {
            writeResponse();
            return ctx.interrupt();
        }

        public Maybe<Buffer> replyBody() {
            writeResponse();
            return ctx.interruptBody();
        }

        /**
         * Writes without interrupting, so the chain continues; calling any terminal method twice
         * reports the metric twice.
         */
        public Completable write() {
            writeResponse();
            return Completable.complete();
        }

        private void writeResponse() {
            errorCode.ifPresent(code -> reportErrorCode(ctx, code));
            var body = Buffer.buffer(json);

            ctx.response().status(status);
            ctx.response().headers().set("Content-Type", "application/json");
            // The length is taken from the built buffer, so it matches the body that is sent.
            ctx.response().headers().set("Content-Length", Integer.toString(body.length()));
            ctx.response().body(body);
        }
    }
}
