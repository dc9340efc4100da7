/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class Radio65175$18 implements Runnable {
	
	final Radio65175 owner;
	
	Radio65175$18(Radio65175 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
