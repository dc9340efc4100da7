/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class Radio65176$18
    implements
        Runnable
{
    final Radio65176 this$0;

    Radio65176$18(Radio65176 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
