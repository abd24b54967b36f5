/*
 * Stand-in for the API gateway's plug-in API, written from the calls in McpResponses: the gateway
 * is a host program that cannot be had here. Not part of the library's jar.
 */
package io.gravitee.gateway.reactive.api.context.http;

/** The part of an exchange's context that records metrics. */
public interface HttpBaseExecutionContext {

    Metrics metrics();

    interface Metrics {
        void putAdditionalMetric(String name, long value);
    }
}
