package com.valneren.kimereder.wessngpetinggawe.mp3anak;

/**
 * Track info callback for one item. Only error codes -3 and -1 are recorded, and all other errors
 * are dropped.
 */
final class Audioplayer_1579041917_eb261366ce_3a9e8c1332$16 implements TrackInfoLoader.Callback {
    final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer;
    final AudioItem item;

    Audioplayer_1579041917_eb261366ce_3a9e8c1332$16(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer, final AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo vlcMusic){
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.access$3300(this.outer, this.item, vlcMusic);
    }

    @Override
    public final void onError(final String message, final int code){
        if (code == -3 || code == -1) {
            // The message is kept in infoError and nothing is shown here.
            this.outer.infoError = message;
        }
    }
}
