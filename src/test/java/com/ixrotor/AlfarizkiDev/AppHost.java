/*
 * Lets Robolectric tests run the app's IntentServices synchronously on the test thread.
 * runStartedServices alternates between idling the main looper, which delivers posted work and
 * broadcasts that may start services, and building, running and destroying the next service
 * Robolectric recorded. It repeats until no recorded start is left, so services started by other
 * services also run.
 */
package com.ixrotor.AlfarizkiDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: plays Android's part for the services the app starts, which Robolectric only records.
 */
final class AppHost {

    private AppHost() {
    }

    /**
     * Delivers the main thread's pending work, then runs each started IntentService on this thread,
     * as Android would on its worker, until none is left.
     */
    static void runStartedServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // asSubclass throws ClassCastException if a recorded start names a class that is not
            // an IntentService.
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            // Idling after each service delivers the broadcasts it posted before the next recorded
            // start is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
