/*
 * Adapts PlayerResultTask's callbacks to one screen. The prepared result goes to the screen's
 * onResult with the item captured here, and failure messages end up in statusMessage. The
 * STATUS_PREPARING notice from onPreExecute falls through unused.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Applies results to the item captured when this listener was created.
 */
final class Audioplayer_1596989886_a1333c80a5_PlayerListener implements PlayerResultTask.PlayerListener {
	/**
	 * Both are fixed at construction; createPlayerListener makes a new instance for every item.
	 */
	final Audioplayer_1596989886_a1333c80a5 outer;
	final AudioItem item;

	Audioplayer_1596989886_a1333c80a5_PlayerListener(
			Audioplayer_1596989886_a1333c80a5 outer,
			AudioItem item
	) { super(); this.outer = outer; this.item = item; }

	@Override
	public final void onResult( PlayerResult result ) {
		outer.onResult( item, result );
	}

	@Override
	public final void onStatus( String message, int code ) {
		// Only codes -3 and -1 store the message. Every other code is ignored.
		if ( code == PlayerResultTask.STATUS_REFUSED || code == PlayerResultTask.STATUS_UNAVAILABLE ) {
			outer.statusMessage = message;
		}
	}
}
