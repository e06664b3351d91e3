/*
 * Passes fetched track info for one item to showTrackInfo. On error return codes -3 or -1 it
 * stores the response text in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev546104.app957956;

final class Audio519177$16 implements
        TrackInfoFetcher.ResultListener {
    final Audio519177 audio;

    final AudioItem item;

    Audio519177$16(Audio519177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int returnCode) {
        if (returnCode == -3 || returnCode == -1) {
            audio.lastBadHtml = response;
        }
    }

}
