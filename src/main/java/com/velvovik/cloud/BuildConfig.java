package com.velvovik.cloud;

/**
 * Build constants that the Android Gradle plugin would generate; this Maven build has no product
 * flavors, so FLAVOR is empty as the plugin leaves it then.
 */
public final class BuildConfig {

    /** Name of the product flavor the app was built for; empty for the default build. */
    public static final String FLAVOR = "";

    private BuildConfig() {
    }
}
