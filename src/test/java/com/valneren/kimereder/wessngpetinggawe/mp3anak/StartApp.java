package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app as Android would, under Robolectric: places the playlist file given as
 * -Dplaylist=FILE where the app keeps its playlist, launches the launcher activity, hands each
 * service its start, and prints the titles that the grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            Files.copy(new File(playlist).toPath(), RuntimeEnvironment.getApplication()
                    .getFileStreamPath(Audioplayer_1579041917_eb261366ce_3a9e8c1332.PLAYLIST_FILENAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity =
                Robolectric.buildActivity(Audioplayer_1579041917_eb261366ce_3a9e8c1332.class).setup().get();
        Services.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final RecyclerView grid = (RecyclerView) content.getChildAt(0);
        System.out.println("The grid shows " + grid.getChildCount() + " items:");
        for (int i = 0; i < grid.getChildCount(); ++i) {
            System.out.println(((TextView) grid.getChildAt(i)).getText());
        }
    }
}
