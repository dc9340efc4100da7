/*
 * Removes the radio's dialog with id 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
		final Radio65156 radio;
		
	TrackInfoFailureRunnable(final Radio65156 radio) {
		this.radio = radio;
	}
	
        @Override
        public final void run() {
			radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
