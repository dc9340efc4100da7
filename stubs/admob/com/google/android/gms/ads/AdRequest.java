// Stand-in for the AdMob SDK's AdRequest and its Builder (play-services-ads), written for this project
// because the SDK can't be had: it keeps nothing (test device ids and network extras are taken and
// dropped); nothing is sent anywhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    /** The SDK's code for a request it can't serve, e.g. one without an ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
