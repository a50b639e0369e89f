/*
 * Takes track details for one AudioItem and writes them into the outer activity's info fields,
 * then swaps the pending dialog for dialog 2.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

final class TrackDetailsPresenter implements TrackDetailsListener {
    final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer;
    final AudioItem item;

    TrackDetailsPresenter(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer, final AudioItem item){
        this.outer = outer;
        this.item = item;

    }

    @Override
    public final void onDetails(final TrackDetails details){
        // Dialog 3 is removed and the info timeout cancelled before any info field is written.
        this.outer.removeDialog(3);
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.cancelInfoTimeout(this.outer);
        this.outer.infoTitle = this.item.title;
        // Null details leave artist, album and genre as empty strings rather than null; title and
        // path always come from the item.
        if (details != null) {
            this.outer.infoArtist = details.artist;
            this.outer.infoAlbum = details.album;
            this.outer.infoGenre = details.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoNotes = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.composeInfoText(this.outer);
        // infoReady is set only after composeInfoText has built the text, just before dialog 2 is
        // shown.
        this.outer.infoReady = true;
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.removeInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
