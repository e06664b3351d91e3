/*
 * Track-info listener for one AudioItem. It removes dialog 3 and stops the owner's handler. It
 * then fills the owner's track-info fields, taking title and description from the item and artist,
 * album and year from the received info, or empty strings when the info is null. Finally it marks
 * info as showing, stops the timeout and opens dialog 2.
 */
package com.mivorio.dev546104.app957956;

final class Audio518983$17 implements TrackInfoListener {
    final Audio518983 owner;
    final AudioItem item;

    Audio518983$17(final Audio518983 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoHandler();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever the received info holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillTrackInfoOther();
        this.owner.showingTrackInfo = true;
        this.owner.stopTrackInfoTimeout();
        this.owner.showDialog(2);
    }
}
