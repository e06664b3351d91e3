/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519139$19
  implements Runnable
{
  final Audio519139 activity;

  Audio519139$19(Audio519139 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
