/*
 * Checks Settings against the bundled settings resource, so it breaks if sections 2 or 4 change
 * there.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void knownSectionReadsItsSettings() {
        // Section 2 is live and drops its buffer when stopped, while section 4 disables the
        // notification player.
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("2"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("2"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("2"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("4"));
    }

    @Test
    public void missingSectionHasNoTypeAndNoFlag() {
        // The string "null", a null id and an unknown id all fall back to no type and false flags.
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer(null));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
    }
}
