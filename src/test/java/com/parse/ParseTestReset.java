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

    /**
     * Drops the eventually queue that Parse.initialize built before the test could grant
     * ACCESS_NETWORK_STATE (without it the queue never sends) and builds one that watches the
     * connection.
     */
    public static void restartEventuallyQueue() {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        Parse.eventuallyQueue = null;
        if (queue != null)
            queue.pause();
        Parse.getEventuallyQueue().getTestHelper(); // counts the saves waitForEventualSave waits for
    }

    /** Waits (10 s at most) until saveEventually has saved one more object and merged the answer into it. */
    public static boolean waitForEventualSave() {
        return Parse.getEventuallyQueue().getTestHelper().waitFor(ParseEventuallyQueue.TestHelper.OBJECT_UPDATED);
    }
}
