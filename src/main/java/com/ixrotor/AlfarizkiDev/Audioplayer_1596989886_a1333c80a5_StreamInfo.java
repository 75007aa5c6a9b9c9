/*
 * Fills the screen's track fields for one item from the item alone, keeping only its path and URL,
 * then opens dialog 2 as the info listener does.
 */
package com.ixrotor.AlfarizkiDev;

final class Audioplayer_1596989886_a1333c80a5_StreamInfo implements Runnable {
	final Audioplayer_1596989886_a1333c80a5 outer;
	final AudioItem item;

	Audioplayer_1596989886_a1333c80a5_StreamInfo(
			Audioplayer_1596989886_a1333c80a5 outer,
			AudioItem item
	) { super(); this.outer = outer; this.item = item; }

	@Override
	public final void run() {
		outer.removeDialog( 3 );
		Audioplayer_1596989886_a1333c80a5.resetTrackInfo( outer );
		// Unlike the info-loaded path, the display is prepared before the fields are set. Title,
		// artist, album and extra stay empty.
		Audioplayer_1596989886_a1333c80a5.prepareTrackDisplay( outer );
		outer.trackPath = item.path;
		outer.trackTitle = "";
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackExtra = "";
		outer.trackUrl = item.url;
		Audioplayer_1596989886_a1333c80a5.applyTrackFields( outer );
		// infoReady is set only after applyTrackFields, so within this run it never marks
		// half-filled fields as ready.
		outer.infoReady = true;
		outer.showDialog( 2 );
	}
}
