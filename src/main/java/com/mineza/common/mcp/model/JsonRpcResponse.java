package com.mineza.common.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 response.
 *
 * <p>On success {@code result} is populated; on failure {@code error} carries {@link JsonRpcError}.
 * Example success:
 * {@code {"jsonrpc":"2.0","id":1,"result":{...}}}; example error:
 * {@code {"jsonrpc":"2.0","id":2,"error":{"code":-32601,"message":"Method not found"}}}.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public record JsonRpcResponse(String jsonrpc, Object id, Object result, JsonRpcResponse.JsonRpcError error) implements JsonRpcMessage {

    /**
     * code is a boxed Integer so a missing code stays null; NON_ABSENT then omits it on write, and
     * unknown members are ignored on read.
     */
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record JsonRpcError(Integer code, String message, Object data) {}
}
