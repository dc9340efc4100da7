/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class Radio65174$18 implements Runnable
{
	final Radio65174 radio;

	Radio65174$18(final Radio65174 radio1)
    {
        radio = radio1;
    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
