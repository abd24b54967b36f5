package com.mineza.common.mcp.model;

import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.io.IOException;

import lombok.Builder;

/**
 * Outcome of parsing one client-sent MCP POST body.
 *
 * <p>The presence of {@code id} in the source payload is the JSON-RPC distinguisher between
 * a Request and a Notification. {@link #error()} carries an envelope-level error (parse error /
 * invalid Request).
 */
@Builder
public record ParseMcpRequest(JsonRpcRequest request, JsonRpcNotification notification, JsonRpcResponse error) {
    /**
     * Each AsString accessor serializes its own component with the shared MCP mapper. It returns
     * null when that component is null instead of writing the text "null".
     */
    public String requestAsString() throws IOException {
        if (request != null) {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(request);
        }
        return null;
    }

    public String notificationAsString() throws IOException {
        if (notification != null) {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(notification);
        }
        return null;
    }

    /**
     * error is a whole JsonRpcResponse, so this yields the full envelope (jsonrpc, id, error), not
     * just the error object.
     */
    public String errorAsString() throws IOException {
        if (error != null) {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(error);
        }
        return null;
    }
}
