/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * without touching any info fields.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.widget.Toast;

final class TrackInfoTimeout implements Runnable {
    final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer;

    TrackInfoTimeout(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer){
        this.outer = outer;
    }

    @Override
    public final void run(){
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
