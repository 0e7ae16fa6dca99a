/*
 * Helpers that drive the main looper for all tests. idle alternates running the looper with short
 * real sleeps while BackgroundTask.ACTIVE counts running tasks, so results posted back from
 * background threads reach the UI. sync first waits for the app's sync state to reach 0, and
 * idleFor first moves the looper clock forward; both then do what idle does.
 */
package com.medical.news.latest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.common.BackgroundTask;

/** Runs the main looper until no background task is left (at most 20 s). */
public final class Waits {
    private Waits() {
    }

    public static void idle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            // Runs only the tasks due at the looper's current time, without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The real sleep gives background threads time to finish and post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (BackgroundTask.ACTIVE.get() > 0 && System.currentTimeMillis() < end);
        // A last pass delivers whatever the final background task posted after the loop's last
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the running syncs to end, then as idle does. */
    static void sync() throws InterruptedException {
        // Polls up to 1000 times 20 ms, 20 s in all, then idles whether or not the sync has ended.
        for (int i = 0; i < 1000 && Seed.app().getSyncState() > 0; i++) Thread.sleep(20);
        idle();
    }

    /** Lets the main looper's clock run on by millis, then waits as idle does. */
    static void idleFor(long millis) {
        // Moving the clock runs the delayed tasks due within millis, such as the list's
        // once-a-second polling.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }
}
