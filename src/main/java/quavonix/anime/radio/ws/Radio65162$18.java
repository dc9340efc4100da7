/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class Radio65162$18
	implements Runnable
{
	final Radio65162 radio;

	// Constructor
	
	Radio65162$18(final Radio65162 passedTC) { this.radio = passedTC; }
	
	// Runnable interface
	
	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
