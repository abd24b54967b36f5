package com.mineza.common.mcp.spec;

import java.util.Objects;

import lombok.Getter;

/**
 * An MCP protocol version has been requested that this gateway does not implement, i.e. one that is
 * not in {@link McpVersionSupport#IMPLEMENTED}.
 *
 * <p>Carries its triggering version and operation as typed state so the structured error
 * {@code data} can be built from it.
 */
public class UnsupportedProtocolVersionException extends RuntimeException {

    /** Stable machine-readable key for this error. */
    public static final String KEY = "MCP_UNSUPPORTED_PROTOCOL_VERSION";

    /** The version this gateway does not implement. */
    @Getter
    private final McpProtocolVersion version;

    /** The operation being attempted on that version (e.g. "build a tools/list result"). */
    @Getter
    private final String operation;

    public UnsupportedProtocolVersionException(McpProtocolVersion version, String operation) {
        // The null checks run inside the super argument because the message needs both values and
        // nothing may come before super.
        super(message(Objects.requireNonNull(version, "version cannot be null"),
            Objects.requireNonNull(operation, "operation cannot be null")));
        this.version = version;
        this.operation = operation;
    }

    private static String message(McpProtocolVersion version, String operation) {
        // The text lists every implemented version, e.g. "...so it cannot build a tools/list
        // result. Implemented versions: [2024-11-05, 2025-03-26, 2025-06-18, 2025-11-25,
        // 2026-07-28]."
        return ("MCP protocol version '%s' is not implemented by this gateway, so it cannot %s. "
            + "Implemented versions: %s. Upgrade the gateway, or have the client negotiate one of these versions.")
                .formatted(version, operation, McpVersionSupport.implementedValues());
    }
}
