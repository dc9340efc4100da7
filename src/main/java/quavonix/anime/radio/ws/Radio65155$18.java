/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.anime.radio.ws;

import android.widget.Toast;

final class Radio65155$18 implements Runnable {
    final Radio65155 radio;

    Radio65155$18(Radio65155 outer) {
        radio = outer;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
