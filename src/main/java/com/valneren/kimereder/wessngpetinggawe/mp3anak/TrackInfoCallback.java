/*
 * Passes loaded track info, with the item this callback was made for, to the outer class's static
 * onTrackInfoLoaded, and keeps an error message only for codes -3 and -1.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

final class TrackInfoCallback implements TrackInfoLoader.Callback {
    final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer;
    final AudioItem item;

    TrackInfoCallback(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer, final AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo info){
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.onTrackInfoLoaded(this.outer, this.item, info);
    }

    @Override
    public final void onError(final String message, final int code){
        // Any other code is dropped, and infoError keeps its previous value.
        if (code == -3 || code == -1) {
            this.outer.infoError = message;
        }
    }
}
