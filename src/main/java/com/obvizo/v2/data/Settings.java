/*
 * Answers per-section questions from a JSON resource that is parsed on first use and kept in a
 * static field. Every getter goes through getSection, which returns an empty object for an unknown
 * section, so each getter falls back to its default.
 */
package com.obvizo.v2.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The app's settings, read once from settings.json, which ships beside this class.
 */
public class Settings {

    private static JSONObject sSections;

    /**
     * Synchronized so that concurrent first calls parse the resource only once. A read or parse
     * failure throws IllegalStateException and leaves the field null, so the next call tries
     * again.
     */
    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = Settings.class.getResourceAsStream("settings.json")) {
                sSections = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        // A section that the file lacks has no type and no flag set.
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type");
        // The match ignores case, so "live" gives LIVE. A name with no matching constant makes
        // valueOf throw IllegalArgumentException.
        return type.isEmpty() ? null : SettingsConstants.ModuleType.valueOf(type.toUpperCase(Locale.ROOT));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("livenobufferwhenstopped");
    }
}
