/*
 * Holds the parsed form of one inbound MCP message as up to three parts (response, notification or
 * error). Each part has a method that serializes it with the shared MCP JSON mapper and returns
 * null when that part is absent.
 */
package com.mineza.common.mcp.model;

import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.io.IOException;

import lombok.Builder;

/**
 * Outcome of parsing one inbound MCP response or notification.
 */
@Builder
public record ParseMcpResponse(JsonRpcResponse response, JsonRpcNotification notification, JsonRpcResponse error) {
    public String responseAsString() throws IOException {
        if (response != null) {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response);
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
     * Serialization failures surface as IOException to the caller and are not caught here.
     */
    public String errorAsString() throws IOException {
        if (error != null) {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(error);
        }
        return null;
    }
}
