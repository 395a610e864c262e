package com.soldavan.player.aws;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.soldavan.player.PlayerApplication;

import javax.inject.Inject;

/**
 * Amazon SES access, given the app's Cognito credentials by the Dagger component.
 */
public class SES {

    @Inject
    CognitoCachingCredentialsProvider credentialsProvider;

    public SES(Context context) {
        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
    }
}
