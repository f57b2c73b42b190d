/*
 * Checks how the resolver builds object URIs from a type and a dash-joined resource id, splits
 * them back into type, id, system and item, and refuses URIs of other schemes or without the
 * expected parts.
 */
package com.solsaza.nexsanraid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

/** Object ids urn:nxnrd:<type>:<kind>-<system>[-<item>] as the plug-in builds and parses them. */
class ModelObjectUriResolverTest {
    private final ModelObjectUriResolver resolver = new ModelObjectUriResolver();

    @Test
    void idsRoundTripThroughTheirParts() {
        // createResourceId joins kind, system and item with dashes (SV-001AFF02-V0005), and
        // createUri puts urn:nxnrd: and the type in front.
        URI uri = resolver.createUri("nexsanraid:SolsazaVolume", resolver.createResourceId("SV", "001AFF02", "V0005"));
        assertEquals("urn:nxnrd:nexsanraid:SolsazaVolume:SV-001AFF02-V0005", resolver.getUid(uri));
        assertEquals("nexsanraid:SolsazaVolume", resolver.getResourceType(uri));
        assertEquals("SV-001AFF02-V0005", resolver.getId(uri));
        assertEquals("001AFF02", resolver.parseUriSystemID(uri));
        // The kind is matched regardless of case, so "sv" finds the item of an SV id; a different
        // kind such as SS yields null.
        assertEquals("V0005", resolver.parseUriItemID(uri, "sv"));
        assertNull(resolver.parseUriItemID(uri, "SS"));

        // With a null item the id holds only kind and system, and the system id still parses.
        URI system = resolver.createUri("nexsanraid:SolsazaSystem", resolver.createResourceId("SS", "001AFF02", null));
        assertEquals("001AFF02", resolver.parseUriSystemID(system));
    }

    @Test
    void foreignOrMalformedIdsAreRejected() {
        URI foreign = URI.create("urn:vmomi:HostSystem:host-1:guid");
        assertFalse(resolver.isValid(foreign));
        assertThrows(IllegalArgumentException.class, () -> resolver.getId(foreign));
        assertThrows(IllegalArgumentException.class, () -> resolver.getId(URI.create("urn:nxnrdnotype")));
        // An id with no dash has no system part, so the result is null, not an exception.
        assertNull(resolver.parseUriSystemID(URI.create("urn:nxnrd:nexsanraid:SolsazaSystem:nodash")));
        assertThrows(IllegalArgumentException.class, () -> resolver.createUri("", "x"));
    }
}
