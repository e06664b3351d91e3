/*
 * Passes a fetched TrackInfo2 to the activity through access$3300; a failure with code -3 or -1
 * keeps the returned string in lastHtml, and any other code is ignored.
 */
package com.mivorio.dev546104.app957956;

final class Audio519139$16
  implements TrackInfoFetcher.ResultListener
{
  final Audio519139 activity;
  final AudioItem item;

  Audio519139$16(Audio519139 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    Audio519139.access$3300(this.activity, this.item, trackInfo);
  }

  @Override
  public final void onFailure(String s, int i)
  {
    if ((i == -3) || (i == -1))
      this.activity.lastHtml = s;
  }
}
