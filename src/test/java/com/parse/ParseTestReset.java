package com.parse;

/**
 * Lets each Robolectric test initialize Parse again in its new WificApp: drops what the previous
 * test's Parse.initialize left in the SDK's statics.
 */
public final class ParseTestReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
