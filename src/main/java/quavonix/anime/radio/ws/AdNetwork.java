package quavonix.anime.radio.ws;

/**
 * Ad network ids that the ad helpers report from getAdType(). NONE is 0, as the disabled banners
 * return.
 */
final class AdNetwork {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdNetwork() {
    }
}
