/*
 * Passes a downloaded track info result, together with the captured track, to the owning
 * Audio519175 for display. Error codes -1 and -3 store the returned HTML in lastBadHtml, and other
 * errors are ignored.
 */
package com.mivorio.dev546104.app957956;

final class Audio519175$16 implements TrackInfoDownloader.DownloadCallback {
    final Audio519175 outer;
    final AudioItem track;

    Audio519175$16(Audio519175 audio1, AudioItem audioitem)
    {
        outer = audio1;
        track = audioitem;
    }

    @Override
    public final void onResult(ResultItem resultitem)
    {
        outer.showTrackInfo(track, resultitem);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }
}
