package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does what Android does with the intents that the app starts services with: hands each to its
 * service, then idles the main looper so that local broadcasts arrive.
 */
final class Services {

    private Services() {
    }

    /** Runs every recorded start, in order, until none is left; returns how many ran. */
    static int runStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
            ++count;
        }
        return count;
    }

    /** Hands one intent to a new instance of its service, as a start would. */
    @SuppressWarnings("unchecked")
    static void run(final Intent intent) throws Exception {
        final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
