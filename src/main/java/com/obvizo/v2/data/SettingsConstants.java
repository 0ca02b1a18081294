/*
 * Names the module types a section's type setting may take.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    public enum ModuleType {
        AUDIO, LIVE
    }
}
