package quavonix.anime.radio.ws;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
final class Radio65159$18 implements Runnable {
    final Radio65159 radio;

    Radio65159$18(Radio65159 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
