/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast with duration 1, which is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev546104.app957956;

import android.widget.Toast;

final class Audio519151$19
  implements Runnable
{
  final Audio519151 this$0;

  Audio519151$19(Audio519151 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
