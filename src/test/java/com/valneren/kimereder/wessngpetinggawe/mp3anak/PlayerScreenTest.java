package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private String detailedPath;
    private String plainPath;

    @Before
    public void savePlaylist() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final File folder = RuntimeEnvironment.getApplication().getCacheDir();
        detailedPath = File.createTempFile("detailed", ".mp3", folder).getPath();
        plainPath = File.createTempFile("plain", ".mp3", folder).getPath();
        ShadowMediaMetadataRetriever.addMetadata(detailedPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(detailedPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(detailedPath, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final String playlist = "id=p1\nitems=3\nitem.0.title=Detailed\nitem.0.path=" + detailedPath
                + "\nitem.1.title=Plain\nitem.1.path=" + plainPath
                + "\nitem.2.title=Missing\nitem.2.path=/no/such/file.mp3\n";
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("playlist", 0)) {
            out.write(playlist.getBytes("ISO-8859-1"));
        }
    }

    private RecyclerView start() throws Exception {
        final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity =
                Robolectric.buildActivity(Audioplayer_1579041917_eb261366ce_3a9e8c1332.class).setup().get();
        Services.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Chooses item i and returns the text of dialog 2 that follows. */
    private String trackInfo(final int index) throws Exception {
        start().getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void gridShowsTheSavedPlaylist() throws Exception {
        final RecyclerView grid = start();
        assertEquals(3, grid.getChildCount());
        assertEquals("Detailed", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals("Missing", ((TextView) grid.getChildAt(2)).getText().toString());
    }

    @Test
    public void gridAddsColumnsOnlyOnALandscapeTablet() throws Exception {
        assertEquals(2, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        assertTrue(((GridLayoutManager) start().getLayoutManager()).getSpanCount() > 2);
    }

    @Test
    public void trackInfoShowsTheFileDetails() throws Exception {
        assertEquals("Title: Detailed\nArtist: The Artist\nAlbum: The Album\nGenre: Jazz\nPath: " + detailedPath,
                trackInfo(0));
    }

    @Test
    public void trackInfoOfAFileWithoutDetailsShowsTitleAndPath() throws Exception {
        assertEquals("Title: Plain\nPath: " + plainPath, trackInfo(1));
    }

    @Test
    public void missingFileShowsAToastAfterTheTimeOut() throws Exception {
        final RecyclerView grid = start();
        grid.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity = (Audioplayer_1579041917_eb261366ce_3a9e8c1332) grid.getContext();
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
