// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
// Sign-in is a plain stand-in: a started authentication opens AuthActivity, which closes at once,
// and always succeeds, yielding a new token.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

    private final AppKeyPair appKeyPair;
    private String accessToken;
    private boolean authenticationStarted;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    /** Sends the user to the sign-in screen; the stand-in grants access at once. */
    public void startOAuth2Authentication(Context context) {
        authenticationStarted = true;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return authenticationStarted;
    }

    /** Completes a started sign-in by setting a new access token on the session. */
    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationStarted) {
            throw new IllegalStateException("No authentication was started for " + appKeyPair.key);
        }
        authenticationStarted = false;
        accessToken = UUID.randomUUID().toString();
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
