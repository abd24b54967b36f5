/*
 * Stand-in for the API gateway's plug-in API, written from the calls in McpResponses: the gateway
 * is a host program that cannot be had here. Not part of the library's jar.
 */
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

/** An HTTP exchange's context: the response being written, and the way to end the exchange. */
public interface HttpPlainExecutionContext extends HttpBaseExecutionContext {

    Response response();

    Completable interrupt();

    Maybe<Buffer> interruptBody();

    interface Response {
        void status(int status);

        Headers headers();

        void body(Buffer body);
    }

    interface Headers {
        void set(String name, String value);
    }
}
