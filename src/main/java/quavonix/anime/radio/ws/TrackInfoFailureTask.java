/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	private final Radio65167 radio;

	TrackInfoFailureTask(Radio65167 radio) {
		this.radio = radio;
	}

	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
