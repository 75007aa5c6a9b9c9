/*
 * Turns a finished track-info lookup for one item into the screen's track fields and opens dialog
 * 2. Unlike Audioplayer_InfoListener, the title comes from the TrackInfo rather than the item, and
 * no genre is kept. The item's device path fills trackPath.
 */
package com.ixrotor.AlfarizkiDev;

final class Audioplayer_1596989886_a1333c80a5_InfoListener implements TrackInfoListener {
	final Audioplayer_1596989886_a1333c80a5 outer;
	final AudioItem item;

	Audioplayer_1596989886_a1333c80a5_InfoListener(
			Audioplayer_1596989886_a1333c80a5 outer,
			AudioItem item
	) { super(); this.outer = outer; this.item = item; }

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		outer.removeDialog( 3 );
		// Reset comes first so the fields set below aren't cleared. A null trackInfo gives empty
		// strings rather than nulls.
		Audioplayer_1596989886_a1333c80a5.resetTrackInfo( outer );
		// trackPath and trackUrl come from the item in both branches, so a missing TrackInfo still
		// leaves the path and URL filled.
		outer.trackPath = item.path;
		if ( trackInfo != null ) {
			// A present TrackInfo's strings are copied as they are, without any substitution.
			outer.trackTitle = trackInfo.title;
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
		} else {
			outer.trackTitle = "";
			outer.trackArtist = "";
			outer.trackAlbum = "";
		}
		outer.trackExtra = "";
		outer.trackUrl = item.url;
		Audioplayer_1596989886_a1333c80a5.applyTrackFields( outer );
		// infoReady is set before prepareTrackDisplay, which here runs after the fields are
		// filled.
		outer.infoReady = true;
		Audioplayer_1596989886_a1333c80a5.prepareTrackDisplay( outer );
		outer.showDialog( 2 );
	}
}
