/*
 * Download callback that hands each result, together with the captured item, to the outer object's
 * access$3300 helper and stores the message text in lastHtml only for codes -3 and -1.
 */
package com.mivorio.dev546104.app957956;

final class Audio519144$16 implements ResultListener.DownloadCallback {

	final Audio519144 outer;
	final AudioItem item;
	
	Audio519144$16(Audio519144 audio519144, AudioItem audioitem) {
		super();
		outer = audio519144;
		item = audioitem;
	}
	
	@Override
	public final void onResult(ResultItem resultItem) {
        Audio519144.access$3300(outer, item, resultItem);
    }

    @Override
    public final void onMessage(String text, int code)
    {
        // Messages with any other code are ignored.
        if(code == -3 || code == -1)
        {
            outer.lastHtml = text;
            return;
        }
    }
}
