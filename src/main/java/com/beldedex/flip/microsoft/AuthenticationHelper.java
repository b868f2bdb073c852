/*
 * Keeps one MSAL single-account client for the process, reached through getInstance. The
 * constructor only starts the asynchronous creation. Until onCreated sets mPCA, token calls fail
 * at once through their callback, while signOut records that a sign-out is pending. Once the
 * client exists, interactive calls choose sign-in or token acquisition by whether an account is
 * loaded, and silent calls use the configured default authority.
 */
package com.beldedex.flip.microsoft;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.beldedex.flip.R;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;

/**
 * Microsoft sign-in through an MSAL single-account client configured by res/raw/msal_config.json.
 * The client is created asynchronously; a sign-out asked for before that runs once it exists.
 */
public class AuthenticationHelper {

    private static final String[] SCOPES = {"User.Read"};
    private static AuthenticationHelper INSTANCE = null;
    private ISingleAccountPublicClientApplication mPCA = null;
    /**
     * Set by signOut while the client is missing; onCreated checks it to sign out once the client
     * is ready.
     */
    private boolean signOutPending = false;

    private AuthenticationHelper(Context ctx) {
        PublicClientApplication.createSingleAccountPublicClientApplication(ctx, R.raw.msal_config,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        mPCA = application;
                        if (signOutPending) signOut();
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Log.e("AUTH", "Error creating MSAL application", exception);
                    }
                });
    }

    public static synchronized AuthenticationHelper getInstance(Context ctx) {
        // The context is used only on the first call; later calls return the same instance.
        if (INSTANCE == null) INSTANCE = new AuthenticationHelper(ctx);
        return INSTANCE;
    }

    /** Signs in when no account is current, else asks the current account for a token with UI. */
    public void acquireTokenInteractively(final Activity activity, final AuthenticationCallback callback) {
        if (notReady(callback)) return;
        mPCA.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                // With no account, a full sign-in for SCOPES runs; otherwise an interactive token
                // is asked for the signed-in account.
                if (activeAccount == null) mPCA.signIn(activity, null, SCOPES, callback);
                else mPCA.acquireToken(activity, SCOPES, callback);
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                // An account change is handled like a fresh load with the new account, which may
                // be null and so lead to sign-in.
                onAccountLoaded(currentAccount);
            }

            @Override
            public void onError(MsalException exception) {
                callback.onError(exception);
            }
        });
    }

    public void acquireTokenSilently(AuthenticationCallback callback) {
        if (notReady(callback)) return;
        // The authority passed is the default one from the client's own configuration.
        mPCA.acquireTokenSilentAsync(SCOPES, mPCA.getConfiguration().getDefaultAuthority().getAuthorityURL().toString(), callback);
    }

    public void signOut() {
        // Records a pending sign-out when the client is missing, and clears the flag otherwise, so
        // a pending sign-out runs once.
        signOutPending = mPCA == null;
        if (signOutPending) return;
        mPCA.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                Log.d("AUTH", "Signed out");
            }

            @Override
            public void onError(MsalException exception) {
                Log.e("AUTH", "Error signing out", exception);
            }
        });
    }

    private boolean notReady(AuthenticationCallback callback) {
        if (mPCA != null) return false;
        // Reported through the callback rather than thrown.
        callback.onError(new MsalClientException(MsalClientException.UNKNOWN_ERROR, "MSAL application not created"));
        return true;
    }
}
