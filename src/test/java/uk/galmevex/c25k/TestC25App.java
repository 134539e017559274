package uk.galmevex.c25k;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * Robolectric's application for the tests: grants the permissions a device would, so Parse's
 * saveEventually queue sends.
 */
public class TestC25App extends C25App {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
