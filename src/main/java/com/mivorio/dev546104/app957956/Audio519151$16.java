/*
 * Forwards a lookup result for the captured item to the activity's showTrackInfo; on error code -3
 * or -1 it keeps the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev546104.app957956;

final class Audio519151$16
  implements TrackInfoLookup.DownloadCallback
{
  final Audio519151 this$0;
  final AudioItem val$item;

  Audio519151$16(Audio519151 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(ResultItem result)
  {
        this.this$0.showTrackInfo(this.val$item, result);
    }

  @Override
  public final void onError(String html, int code)
  {
        if ((code == -3) || (code == -1)) {
			this.this$0.lastBadHtml = html;
		}
    }
}
