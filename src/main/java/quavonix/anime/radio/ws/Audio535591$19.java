package quavonix.anime.radio.ws;

import android.widget.Toast;

// ----------------------------------------------------------------------------
// Class
// ----------------------------------------------------------------------------

/** Removes dialog 3 and tells the user that the track info could not be retrieved
 */
final class Audio535591$19 implements Runnable
{
    Audio535591$19(Audio535591 a)
    {
        audio = a;
    }

    final Audio535591 audio;

    @Override
    final public void run()
    {
        // The activity itself serves as the Context for the toast, so this must run on its UI
        // thread.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
// EOF
