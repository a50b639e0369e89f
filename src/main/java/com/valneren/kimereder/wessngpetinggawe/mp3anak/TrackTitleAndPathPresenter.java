/*
 * Runnable that fills the outer activity's info fields from the item's title and path alone,
 * leaves artist, album, genre and notes blank, then shows dialog 2 as TrackDetailsPresenter does.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

final class TrackTitleAndPathPresenter implements Runnable {
    final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer;
    final AudioItem item;

    TrackTitleAndPathPresenter(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 outer, final AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run(){
        // Dialog 3, the info timeout and the info dialog are all cleared before the fields are
        // written, whereas TrackDetailsPresenter removes the info dialog only after composing the
        // text.
        this.outer.removeDialog(3);
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.cancelInfoTimeout(this.outer);
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.removeInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoNotes = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1579041917_eb261366ce_3a9e8c1332.composeInfoText(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
