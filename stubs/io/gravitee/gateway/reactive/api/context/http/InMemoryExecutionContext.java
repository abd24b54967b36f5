/*
 * Stand-in for the API gateway, which would send the response: this context only keeps what was
 * written so that a caller can read it back. Not part of the library's jar.
 */
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/** Keeps the status, headers, body and metrics written to it, and whether the exchange was interrupted. */
@Getter
public class InMemoryExecutionContext implements HttpPlainExecutionContext {

    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int status;
    private Buffer body;
    private boolean interrupted;

    @Override
    public Metrics metrics() {
        return metrics::put;
    }

    @Override
    public Response response() {
        return new Response() {
            @Override
            public void status(int status) {
                InMemoryExecutionContext.this.status = status;
            }

            @Override
            public Headers headers() {
                return headers::put;
            }

            @Override
            public void body(Buffer body) {
                InMemoryExecutionContext.this.body = body;
            }
        };
    }

    /** Ends the exchange when subscribed. */
    @Override
    public Completable interrupt() {
        return Completable.fromAction(() -> interrupted = true);
    }

    /** Ends the exchange when subscribed; no body goes on down the chain. */
    @Override
    public Maybe<Buffer> interruptBody() {
        return Maybe.fromAction(() -> interrupted = true);
    }
}
