/*
 * Covers the version model and the rules built on it. McpProtocolVersion values come from strings,
 * or from themselves, through fromAttribute; they sort oldest first and report whether they carry
 * per-request metadata. McpVersionSupport matches against the implemented list exactly and turns a
 * miss into UnsupportedProtocolVersionException, which it can render as a JSON-RPC error naming
 * the requested and supported versions. McpErrorCodes decides which codes a given version may
 * emit.
 */
package com.mineza.common.mcp.spec;

import static com.mineza.common.mcp.spec.McpProtocolVersion.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class McpVersionSupportTest {

    /**
     * A well-formed value outside the implemented list, used for every unknown-version path below.
     */
    private static final McpProtocolVersion UNKNOWN = McpProtocolVersion.of("2099-01-01");

    @Test
    void versionsCompareAndComeFromAttributes() {
        assertEquals(V_2025_06_18, McpProtocolVersion.fromAttribute("2025-06-18"));
        // assertSame: an attribute that already holds a version object is returned as is, not
        // rebuilt from its text.
        assertSame(V_2025_11_25, McpProtocolVersion.fromAttribute(V_2025_11_25));
        assertNull(McpProtocolVersion.fromAttribute(null));

        var sorted = new ArrayList<>(List.of(V_2026_07_28, V_2024_11_05, V_2025_11_25, V_2025_03_26));
        // sort(null) uses natural ordering, so this checks compareTo.
        sorted.sort(null);
        assertEquals(List.of(V_2024_11_05, V_2025_03_26, V_2025_11_25, V_2026_07_28), sorted);
        assertTrue(V_2025_11_25.isAtLeast(V_2025_11_25));
        assertFalse(V_2025_06_18.isAtLeast(V_2025_11_25));

        assertTrue(V_2026_07_28.carriesPerRequestMetadata());
        // Per-request metadata is not limited to listed versions: UNKNOWN reports it, while
        // V_2025_11_25 does not.
        assertTrue(UNKNOWN.carriesPerRequestMetadata());
        assertFalse(V_2025_11_25.carriesPerRequestMetadata());
    }

    @Test
    void implementedVersionsAreCheckedExactly() {
        assertTrue(McpVersionSupport.isImplemented(V_2024_11_05));
        // The trailing space makes this a miss, since matching is exact with no trimming.
        assertFalse(McpVersionSupport.isImplemented(McpProtocolVersion.of("2025-06-18 ")));
        assertFalse(McpVersionSupport.isImplemented(null));
        assertEquals(List.of("2024-11-05", "2025-03-26", "2025-06-18", "2025-11-25", "2026-07-28"),
            McpVersionSupport.implementedValues());

        // An implemented version returns normally; the string is the operation the exception would
        // name.
        McpVersionSupport.requireImplemented(V_2026_07_28, "do it");
        var e = assertThrows(UnsupportedProtocolVersionException.class,
            () -> McpVersionSupport.requireImplemented(UNKNOWN, "do it"));
        assertSame(UNKNOWN, e.getVersion());

        // requireBuildable lets a null version through; only an unimplemented one throws, with the
        // operation text "build a <method> result".
        McpVersionSupport.requireBuildable("tools/list", null);
        e = assertThrows(UnsupportedProtocolVersionException.class,
            () -> McpVersionSupport.requireBuildable("tools/list", UNKNOWN));
        assertEquals("build a tools/list result", e.getOperation());
    }

    @Test
    void errorCodesAreEmittableByVersion() {
        // HEADER_MISMATCH is refused under V_2025_11_25 but allowed under V_2026_07_28,
        // URL_ELICITATION_REQUIRED the reverse, and INTERNAL_ERROR is allowed under each version
        // tested.
        assertFalse(McpErrorCodes.emittableUnder(McpErrorCodes.HEADER_MISMATCH, V_2025_11_25));
        assertTrue(McpErrorCodes.emittableUnder(McpErrorCodes.HEADER_MISMATCH, V_2026_07_28));
        assertTrue(McpErrorCodes.emittableUnder(McpErrorCodes.AUTH_REQUIRED, V_2025_11_25));
        assertFalse(McpErrorCodes.emittableUnder(McpErrorCodes.URL_ELICITATION_REQUIRED, V_2026_07_28));
        assertTrue(McpErrorCodes.emittableUnder(McpErrorCodes.INTERNAL_ERROR, V_2026_07_28));
        assertTrue(McpErrorCodes.emittableUnder(McpErrorCodes.INTERNAL_ERROR, V_2024_11_05));
        // With no version, the older rules apply: URL_ELICITATION_REQUIRED is allowed and
        // HEADER_MISMATCH refused.
        assertTrue(McpErrorCodes.emittableUnder(McpErrorCodes.URL_ELICITATION_REQUIRED, null));
        assertFalse(McpErrorCodes.emittableUnder(McpErrorCodes.HEADER_MISMATCH, null));
        assertEquals("UNSUPPORTED_PROTOCOL_VERSION", McpErrorCodes.label(-32022));
    }

    @Test
    void unsupportedVersionErrorCarriesRequestedAndSupported() throws Exception {
        var e = new UnsupportedProtocolVersionException(UNKNOWN, "build a tools/list result");
        // The error echoes id 9. Its JSON form carries code -32022, the exception's message, and
        // data with the requested value and the whole implemented list, and it has no result
        // member.
        var error = McpVersionSupport.unsupportedVersionError(9, e);
        assertEquals("2.0", error.jsonrpc());
        assertEquals(9, error.id());

        JsonNode json = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(McpVersionSupport.unsupportedVersionErrorJson(9, e));
        assertEquals(9, json.get("id").asInt());
        assertEquals(-32022, json.at("/error/code").asInt());
        assertEquals(e.getMessage(), json.at("/error/message").asText());
        assertTrue(e.getMessage().contains("'2099-01-01'") && e.getMessage().contains("2026-07-28"), e.getMessage());
        assertEquals("2099-01-01", json.at("/error/data/requested").asText());
        assertEquals(GraviteeCommonMcpUtils.mcpJsonMapper.valueToTree(McpVersionSupport.implementedValues()),
            json.at("/error/data/supported"));
        assertFalse(json.has("result"));
    }
}
