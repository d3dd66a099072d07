package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' GoogleApiAvailability (play-services-base, not in the build).
 * Play services is absent under Robolectric; the Google sign-in stand-in (GoogleSignIn, stubs/)
 * takes its place, so the services count as available. The rest (getErrorString...) is the real
 * GoogleApiAvailabilityLight's (play-services-basement).
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        // A fixed SUCCESS; the real one checks installation.
        return ConnectionResult.SUCCESS;
    }
}
