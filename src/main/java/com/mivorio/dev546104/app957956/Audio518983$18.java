/*
 * Runnable that opens the owner's track-info dialog 2 for one AudioItem using only the item's
 * title and description, with artist, album, year and shoutcast cleared. It does this after
 * removing dialog 3 and stopping the owner's track-info handler and timeout, so the dialog opens
 * even when no info has arrived.
 */
package com.mivorio.dev546104.app957956;

final class Audio518983$18 implements Runnable {
    final Audio518983 owner;
    final AudioItem item;

    Audio518983$18(final Audio518983 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoHandler();
        this.owner.stopTrackInfoTimeout();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillTrackInfoOther();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
