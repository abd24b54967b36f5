package com.mineza.common.mcp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 notification — a Request without an {@code id}.
 *
 * <p>Example:
 * {@code {"jsonrpc":"2.0","method":"notifications/initialized"}}.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonIgnoreProperties(ignoreUnknown = true)
public record JsonRpcNotification(String jsonrpc, String method, Object params) implements JsonRpcMessage {}
