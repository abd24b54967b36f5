package com.mineza.common.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 request — a call that expects a response.
 *
 * <p>Example:
 * {@code {"jsonrpc":"2.0","id":1,"method":"tools/call","params":{...}}}.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public record JsonRpcRequest(String jsonrpc, String method, Object id, Object params) implements JsonRpcMessage {}
