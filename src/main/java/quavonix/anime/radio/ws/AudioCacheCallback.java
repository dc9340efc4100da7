package quavonix.anime.radio.ws;

/** Marker for the bound audio cache (AudioCacheService); the screens keep a field of this type. */
public interface AudioCacheCallback {
}
