/*
 * Base class for Robolectric tests. It starts one StubServer per test class, points every App
 * server URL at it before each test, and offers waitFor to drive the main looper until an
 * asynchronous reply has been handled. Subclasses inherit the config that instruments the loopj
 * package, so its classes can be shadowed, and installs ShadowResponderHandler.
 */
package com.evrano.oneapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrano.oneapp.message.App;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * Runs the app as Robolectric creates it, against the server replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.loopj.android.http", shadows = ShadowResponderHandler.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Reset before each test, so a test that changes these URLs does not affect the next.
        App.urlString = server.url();
        App.urlBackoffice = server.url();
    }

    /** Runs the main looper (where replies arrive) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // 300 rounds: each advances the looper clock by 100 ms (30 s in all) and sleeps 20 ms of
        // real time (6 s in all), so server and network threads can post their replies.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }
}
