/*
 * Removes dialog 3 on the radio and shows the unable_to_get_track_info string in a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class Radio65161$18 implements Runnable {

		Radio65161$18(Radio65161 radio) {
			this.radio = radio;
		}

		final Radio65161 radio;

		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
		}
}
