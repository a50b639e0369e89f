package com.valneren.kimereder.wessngpetinggawe.mp3anak;

final class Audioplayer_1579041917_eb261366ce_3a9e8c1332$17 implements TrackDetailsListener {
    final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer;
    final AudioItem item;

    Audioplayer_1579041917_eb261366ce_3a9e8c1332$17(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer, final AudioItem item){
        this.outer = outer;
        this.item = item;

    }

    @Override
    public final void onDetails(final TrackDetails moodResult){
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        if (moodResult != null) {
            this.outer.infoArtist = moodResult.artist;
            this.outer.infoAlbum = moodResult.album;
            this.outer.infoGenre = moodResult.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoNotes = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.access$5100(this.outer);
        // infoReady is set before dialog 2 is shown.
        this.outer.infoReady = true;
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
