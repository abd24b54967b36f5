/*
 * Tests how McpAuthErrorSerializer turns an unresolved credential check into a JSON-RPC error
 * body. A body comes out only when the resolved flag is exactly "false". The auth type then picks
 * URL_ELICITATION_REQUIRED with a url elicitation, or AUTH_REQUIRED with a message for that type.
 * Elicitation falls back to AUTH_REQUIRED under V_2026_07_28, or when the URL or elicitation id is
 * missing, and an unimplemented version yields the unsupported-version error instead; request ids
 * are coerced on the way out.
 */
package com.mineza.common.mcp.utils;

import static com.mineza.common.mcp.spec.McpProtocolVersion.V_2025_11_25;
import static com.mineza.common.mcp.spec.McpProtocolVersion.V_2026_07_28;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.spec.McpProtocolVersion;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class McpAuthErrorSerializerTest {

    private static final String URL = "https://auth.example/authorize";

    /**
     * Reads the built body back as a tree; orElseThrow makes any case that unexpectedly yields no
     * body fail the test.
     */
    private static JsonNode body(String authType, String authUrl, String elicitationId, Object id,
                                 McpProtocolVersion version) throws Exception {
        String json = McpAuthErrorSerializer.buildAuthErrorBody(authType, "false", authUrl, elicitationId, id, version)
            .orElseThrow();
        return GraviteeCommonMcpUtils.mcpJsonMapper.readTree(json);
    }

    @Test
    void elicitationGivesUrlElicitationRequired() throws Exception {
        JsonNode json = body("elicitation-oauth", URL, "e-1", "42", V_2025_11_25);
        assertEquals("2.0", json.get("jsonrpc").asText());
        // The string id "42" is written as the integer 42.
        assertTrue(json.get("id").isIntegralNumber());
        assertEquals(42, json.get("id").asInt());
        assertEquals(-32042, json.at("/error/code").asInt());
        assertEquals("url", json.at("/error/data/elicitations/0/mode").asText());
        assertEquals("e-1", json.at("/error/data/elicitations/0/elicitationId").asText());
        assertEquals(URL, json.at("/error/data/elicitations/0/url").asText());

        // With no negotiated version the elicitation is reported as under 2025-11-25.
        assertEquals(json, body("elicitation-oauth", URL, "e-1", 42, null));
    }

    @Test
    void onlyAnUnresolvedCheckGivesABody() {
        // Only the exact lowercase "false" counts as unresolved; null, "true" and "FALSE" all give
        // empty.
        for (String resolved : new String[] {null, "true", "FALSE"}) {
            assertEquals(Optional.empty(),
                McpAuthErrorSerializer.buildAuthErrorBody("bearer", resolved, URL, "e-1", 1, V_2025_11_25));
        }
    }

    @Test
    void authTypesGiveAuthRequiredWithTheirMessages() throws Exception {
        assertEquals("No Authorization header to forward in passthrough mode",
            body("passthrough", null, null, 1, V_2025_11_25).at("/error/message").asText());
        for (String type : new String[] {"bearer", "api-key"}) {
            JsonNode json = body(type, null, null, 1, null);
            assertEquals(-32001, json.at("/error/code").asInt());
            assertEquals("Credential configured but not resolved — check endpoint configuration",
                json.at("/error/message").asText());
        }
        // A null auth type falls through to the generic message.
        JsonNode other = body(null, null, null, 1, V_2026_07_28);
        assertEquals(-32001, other.at("/error/code").asInt());
        assertEquals("Authorization required", other.at("/error/message").asText());
    }

    @Test
    void elicitationFallsBackToAuthRequired() throws Exception {
        // Elicitation is not emittable under V_2026_07_28, so the same inputs give -32001.
        JsonNode modern = body("elicitation-oauth", URL, "e-1", 1, V_2026_07_28);
        assertEquals(-32001, modern.at("/error/code").asInt());
        assertFalse(modern.has("data"));

        // Without a URL the message says so; without an elicitation id the code still falls back,
        // as the next assert shows.
        JsonNode noUrl = body("elicitation-oauth", null, "e-1", 1, V_2025_11_25);
        assertEquals(-32001, noUrl.at("/error/code").asInt());
        assertTrue(noUrl.at("/error/message").asText().contains("elicitation URL not available"));
        assertEquals(-32001, body("elicitation-oauth", URL, null, 1, V_2025_11_25).at("/error/code").asInt());
    }

    @Test
    void unimplementedVersionGivesUnsupportedVersionError() throws Exception {
        // The unsupported-version error takes priority over the auth type and still echoes id 5.
        JsonNode json = body("bearer", null, null, 5, McpProtocolVersion.of("2099-01-01"));
        assertEquals(-32022, json.at("/error/code").asInt());
        assertEquals("2099-01-01", json.at("/error/data/requested").asText());
        assertEquals(5, json.get("id").asInt());
    }

    @Test
    void requestIdIsCoerced() throws Exception {
        // A null id is written as an explicit JSON null, not left out, and the text "null" becomes
        // null too.
        JsonNode nullId = body("bearer", null, null, null, V_2025_11_25);
        assertTrue(nullId.has("id"));
        assertTrue(nullId.get("id").isNull());
        assertTrue(body("bearer", null, null, "null", V_2025_11_25).get("id").isNull());
        // Non-integral numbers, and integer text too large for a long, stay strings: 42.0 is
        // written as "42.0".
        assertEquals("42.0", body("bearer", null, null, 42.0, V_2025_11_25).get("id").textValue());
        assertEquals("99999999999999999999",
            body("bearer", null, null, "99999999999999999999", V_2025_11_25).get("id").textValue());
    }
}
