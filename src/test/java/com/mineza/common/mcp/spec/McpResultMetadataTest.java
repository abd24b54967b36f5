/*
 * Pins down how McpResultMetadata adds protocol fields to results. Under V_2026_07_28 results get
 * resultType, and cacheable methods also get ttlMs and cacheScope, with the defaults complete, 0
 * and private; older or null versions add nothing. Stamping a Map returns a new map, or the same
 * instance when nothing is added, and stamping an ObjectNode changes it in place; neither
 * overwrites a field already present. shape rejects unimplemented versions before touching the
 * node, and restrictToCaller forces cacheScope to private only where per-request metadata exists.
 */
package com.mineza.common.mcp.spec;

import static com.mineza.common.mcp.spec.McpProtocolVersion.V_2025_11_25;
import static com.mineza.common.mcp.spec.McpProtocolVersion.V_2026_07_28;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class McpResultMetadataTest {

    private static ObjectNode node(String json) throws Exception {
        return (ObjectNode) GraviteeCommonMcpUtils.mcpJsonMapper.readTree(json);
    }

    @Test
    void requiredFieldsFollowMethodAndVersion() {
        // Copying keySet into a list checks order as well as content: the returned map keeps
        // resultType, ttlMs, cacheScope in that order.
        assertEquals(List.of("resultType", "ttlMs", "cacheScope"),
            List.copyOf(McpResultMetadata.requiredFields("resources/read", V_2026_07_28).keySet()));
        assertEquals(Map.of("resultType", "complete", "ttlMs", 0L, "cacheScope", "private"),
            McpResultMetadata.requiredFields("tools/list", V_2026_07_28));
        // tools/call is not cacheable, so only resultType is required.
        assertEquals(Map.of("resultType", "complete"), McpResultMetadata.requiredFields("tools/call", V_2026_07_28));
        assertEquals(Map.of(), McpResultMetadata.requiredFields("tools/list", V_2025_11_25));
        assertEquals(Map.of(), McpResultMetadata.requiredFields("tools/list", null));

        assertTrue(McpResultMetadata.isCacheable("server/discover"));
        assertFalse(McpResultMetadata.isCacheable("tools/call"));
        assertFalse(McpResultMetadata.isCacheable(null));
    }

    @Test
    void stampsMapAndObjectNodeKeepingPresentFields() throws Exception {
        Map<String, Object> result = Map.of("resultType", "incomplete", "tools", List.of());
        // The existing resultType "incomplete" survives; only the missing ttlMs and cacheScope are
        // added.
        assertEquals(Map.of("resultType", "incomplete", "ttlMs", 0L, "cacheScope", "private", "tools", List.of()),
            McpResultMetadata.stamp("tools/list", V_2026_07_28, result));
        // assertSame: with nothing to add, the input map itself is returned.
        assertSame(result, McpResultMetadata.stamp("tools/list", V_2025_11_25, result));

        ObjectNode node = node("{\"cacheScope\":\"public\"}");
        McpResultMetadata.stamp("prompts/list", V_2026_07_28, node);
        // Comparing toString checks order: the present cacheScope keeps its place and its value,
        // and the missing fields are appended after it.
        assertEquals("{\"cacheScope\":\"public\",\"resultType\":\"complete\",\"ttlMs\":0}", node.toString());
    }

    @Test
    void shapeRefusesAnUnimplementedVersionBeforeTouchingTheResult() throws Exception {
        ObjectNode node = node("{\"tools\":[]}");
        // The version check runs before any write, so the rejected call must leave the node
        // exactly as parsed.
        assertThrows(UnsupportedProtocolVersionException.class,
            () -> McpResultMetadata.shape("tools/list", McpProtocolVersion.of("2099-01-01"), node));
        assertEquals(node("{\"tools\":[]}"), node);

        // A null version is accepted and adds nothing, unlike an unimplemented one, which throws.
        McpResultMetadata.shape("tools/call", null, node);
        assertEquals(node("{\"tools\":[]}"), node);
        McpResultMetadata.shape("tools/call", V_2026_07_28, node);
        assertEquals(node("{\"tools\":[],\"resultType\":\"complete\"}"), node);
    }

    @Test
    void restrictToCallerForcesPrivateFromPerRequestMetadata() throws Exception {
        ObjectNode published = node("{\"cacheScope\":\"public\",\"ttlMs\":500}");
        // restrictToCaller reports whether it changed the node. It returns true here and false on
        // the second call, because cacheScope is then already private; ttlMs stays 500.
        assertTrue(McpResultMetadata.restrictToCaller(V_2026_07_28, published));
        assertEquals(node("{\"cacheScope\":\"private\",\"ttlMs\":500}"), published);
        assertFalse(McpResultMetadata.restrictToCaller(V_2026_07_28, published));

        ObjectNode bare = node("{}");
        // A missing cacheScope counts as a change and is added as private.
        assertTrue(McpResultMetadata.restrictToCaller(V_2026_07_28, bare));
        assertEquals("private", bare.get("cacheScope").asText());

        ObjectNode older = node("{\"cacheScope\":\"public\"}");
        // Versions without per-request metadata, and null, leave "public" untouched and return
        // false.
        assertFalse(McpResultMetadata.restrictToCaller(V_2025_11_25, older));
        assertFalse(McpResultMetadata.restrictToCaller(null, older));
        assertEquals("public", older.get("cacheScope").asText());
    }
}
