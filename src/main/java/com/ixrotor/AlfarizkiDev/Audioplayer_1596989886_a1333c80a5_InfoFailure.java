/*
 * Runnable run for this screen when track info cannot be had; it uses the screen both as the
 * dialog owner and as the Context for a long toast.
 */
package com.ixrotor.AlfarizkiDev;

import android.widget.Toast;

final class Audioplayer_1596989886_a1333c80a5_InfoFailure implements Runnable {
	final Audioplayer_1596989886_a1333c80a5 outer;

	Audioplayer_1596989886_a1333c80a5_InfoFailure( Audioplayer_1596989886_a1333c80a5 outer ) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a toast. Track fields are left untouched.
		outer.removeDialog( 3 );
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
