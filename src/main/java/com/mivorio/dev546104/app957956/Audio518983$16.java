/*
 * Result listener for fetching track info for one AudioItem. A result is handed with that item to
 * the owner's showTrackInfo, and for error codes -3 and -1 the returned content is kept in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev546104.app957956;

final class Audio518983$16 implements TrackInfoFetcher.ResultListener {
    final Audio518983 owner;
    final AudioItem item;

    Audio518983$16(final Audio518983 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String content, final int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = content;
        }
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }
}
