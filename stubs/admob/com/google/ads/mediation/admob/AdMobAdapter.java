// Stand-in for the AdMob SDK's AdMobAdapter (play-services-ads), written for this project because the
// SDK can't be had: AdMobInterstitial uses only the class itself, as the key of its network extras
// ("npa" = non-personalized ads) in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
