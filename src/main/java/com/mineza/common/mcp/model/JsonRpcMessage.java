package com.mineza.common.mcp.model;

/**
 * Sealed root of the JSON-RPC 2.0 message hierarchy.
 *
 * <p>Every message *carries* the {@code jsonrpc} member; e.g. {@code "jsonrpc": "2.0"}.
 */
public sealed interface JsonRpcMessage permits JsonRpcRequest, JsonRpcNotification, JsonRpcResponse {

    /**
     * Value placed in the jsonrpc member of replies built here, e.g. by unsupportedVersionError.
     */
    String JSONRPC_VERSION = "2.0";

    String jsonrpc();
}
