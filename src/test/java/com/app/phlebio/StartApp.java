package com.app.phlebio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.app.phlebio.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: starts the stand-in server, launches SplashActivity in the
 * Robolectric host (network up, GPS on), lets the splash delay pass and prints the screen the app
 * reaches. Not a test; surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        System.out.println("Partner API stand-in at " + AppHost.server.baseUrl());
        Activity splash = AppHost.launch(SplashActivity.class);
        System.out.println("Started " + AppHost.screen(splash));
        // Moves the main looper's clock past the splash delay so its routing runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity reached = AppHost.follow(splash);
        AppHost.waitFor("the screen to settle", () -> true);
        // Gives real time to work on other threads, which the looper clock does not advance.
        Thread.sleep(500);
        AppHost.waitFor("the screen to settle", () -> true);
        System.out.println("Reached " + AppHost.screen(reached));
    }
}
