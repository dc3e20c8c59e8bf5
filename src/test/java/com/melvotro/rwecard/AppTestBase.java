package com.melvotro.rwecard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's AsyncTasks on a paused executor, so a test decides when the network calls happen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private PausedExecutorService background;

    @Before
    public void pauseBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackground() {
        background.shutdownNow();
    }

    /** Runs the pending background work and what it posts to the UI thread, until none is left. */
    protected void settle() {
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }
}
