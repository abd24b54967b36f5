/*
 * Stand-in for the API gateway's plug-in API, written from the calls in McpResponses: the gateway
 * is a host program that cannot be had here. Not part of the library's jar.
 */
package io.gravitee.gateway.api.buffer;

import java.nio.charset.StandardCharsets;

/** A response body as UTF-8 bytes. */
public final class Buffer {

    private final byte[] bytes;

    private Buffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Buffer buffer(String text) {
        return new Buffer(text.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the body's length in bytes */
    public int length() {
        return bytes.length;
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
