/*
 * Holds the custom URI scheme prefix for the app's deep links.
 */
package com.obvizo.v2;

public class CommonConstants {

    public static final String DEEP_LINKING_CUSTOM_SCHEME = "clubedocupom://";
}
