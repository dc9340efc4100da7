package quavonix.anime.radio.ws;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decodes images as 32-bit ARGB where possible, using more memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
