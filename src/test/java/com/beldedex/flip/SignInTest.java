/*
 * Drives the login screen under Robolectric through Google and Microsoft sign-in and checks which
 * screen, alert text, FAPI UID and Google account result. Google's answer is built by hand from
 * the sign-in intent the Google button starts, so googleSignIn must run before googleAnswers, and
 * pickAustral follows an answer that opens Select_Account. MSAL's results are fed straight into
 * the callback the login screen exposes. Each test replaces the JVM-wide default ProxySelector and
 * puts the saved one back afterwards.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.activities.Activity_Select_Account;
import com.beldedex.flip.activities.Activity_Settings;
import com.beldedex.flip.api.FAPI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @Before
    public void noCallLeavesThisMachine() {
        // No call leaves this machine: MSAL's requests to Microsoft's sign-in service fail as they would offline.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return List.of("localhost".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9)));
            }

            // Failures are not recorded, so every retry gets the same loopback proxy again.
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
    }

    @After
    public void directAgain() {
        ProxySelector.setDefault(DIRECT);
    }

    /**
     * The cast fails with ClassCastException if the main activity's first started screen is
     * anything but the login screen.
     */
    private Activity_Login start() throws Exception {
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        return (Activity_Login) Host.follow();
    }

    /** The Google button's sign-in intent; its options are those the login screen asked for. */
    private Intent googleSignIn(Activity_Login login) {
        Host.click(login, R.id.googleButton);
        Intent signIn = Host.nextStarted();
        // Checked before options() reads the "config" extra, so a wrong target fails here with a
        // clear message.
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        return signIn;
    }

    private static GoogleSignInOptions options(Intent signIn) {
        // The SignInConfiguration sits under "config" inside the bundle extra also named "config";
        // zzm() yields the GoogleSignInOptions the login screen built.
        return ((SignInConfiguration) signIn.getBundleExtra("config").getParcelable("config")).zzm();
    }

    /** Hands back what Google's sign-in activity does: it keeps the account, then answers with it and its code. */
    private void googleAnswers(Activity_Login login, Intent signIn, String code) throws Exception {
        JSONArray scopes = new JSONArray();
        // The granted scopes are exactly the requested ones, so the account carries every scope
        // the login screen asked for, including the classroom one.
        for (Scope s : options(signIn).getScopes()) scopes.put(s.getScopeUri());
        // expirationTime is in seconds, one hour ahead: at 5,000,000 ms it is 5,000 + 3,600 =
        // 8,600.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "1093").put("serverAuthCode", code)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "g1093").put("grantedScopes", scopes).toString());
        // Runs before the result is delivered, so getLastSignedInAccount already sees the account
        // when the login screen handles the answer.
        zzp.zzd(login).zzc(options(signIn), account);
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // RESULT_OK with a success status and the account is what the login screen's result
        // handling receives.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, data);
        Host.settle();
    }

    /** MSAL's result as its interactive sign-in hands it to the callback. */
    private static IAuthenticationResult msal(String token) {
        // The token expires an hour after the call (3,600,000 ms), and the account is null, so
        // only the token and scope reach the login screen.
        return new IAuthenticationResult() {
            public String getAccessToken() { return token; }
            public String getAuthorizationHeader() { return "Bearer " + token; }
            public String getAuthenticationScheme() { return "Bearer"; }
            public Date getExpiresOn() { return new Date(System.currentTimeMillis() + 3600000); }
            public String getTenantId() { return "common"; }
            public IAccount getAccount() { return null; }
            public String[] getScope() { return new String[]{"User.Read"}; }
        };
    }

    /** The next started intent not yet followed, if any, without waiting for one. */
    private static Intent started() {
        // Only peeks, so the intent stays queued; null means nothing was started since the last
        // one taken.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** On Select_Account, asked for with requestCode, picks the second institution. */
    private void pickAustral(Activity_Login login, int requestCode) throws Exception {
        Activity select = Host.follow();
        assertTrue(select instanceof Activity_Select_Account);
        // The request code is read from the login screen's queue, telling a Google pick from a
        // Microsoft one.
        assertEquals(requestCode, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        Intent request = Host.followed;
        LinearLayout buttons = select.findViewById(R.id.selectAccountLayout);
        // Child 2's text is asserted before the click, so a reordered layout fails here rather
        // than picking another institution.
        assertEquals("Centro de Formación Austral", ((android.widget.Button) buttons.getChildAt(2)).getText().toString());
        buttons.getChildAt(2).performClick();
        Host.returnResult(select, request, login);
    }

    @Test
    public void googleSendsTheServerCodeAndAnAccountInTwoInstitutionsPicksOne() throws Exception {
        Activity_Login login = start();
        Intent signIn = googleSignIn(login);
        // The server client id, the offline server code and the classroom coursework scope are
        // what the backend needs to exchange the code.
        assertEquals(login.getString(R.string.google_server_client_id), options(signIn).getServerClientId());
        assertTrue(options(signIn).isServerAuthCodeRequested());
        assertTrue(options(signIn).getScopes().contains(new Scope("https://www.googleapis.com/auth/classroom.coursework.me")));

        googleAnswers(login, signIn, "4/0AcodigoCamila");
        pickAustral(login, FAPI.GOOGLE_ACCOUNT_SELECTED);
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
        // "201" is the UID of the picked institution's account, not that of the first one listed.
        assertEquals("201", FAPI.getUID());
    }

    @Test
    public void aFailedGoogleSignInShowsItsErrorAndSignsOutOfGoogle() throws Exception {
        Activity_Login login = start();
        Intent signIn = googleSignIn(login);
        // A cancelled status with RESULT_CANCELED and no account takes the failure path.
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, cancelled);
        Host.settle();
        // The alert's message travels in the started intent's "text" extra.
        assertEquals(login.getString(R.string.google_sign_in_error), Host.nextStarted().getStringExtra("text"));

        // A code the server can't exchange: its error, and the Google account is signed out.
        googleAnswers(login, googleSignIn(login), "4/0AcodigoVencido");
        Activity alert = Host.follow();
        assertTrue(alert instanceof Activity_Alert);
        assertTrue(Host.texts(alert).contains("Usuario o contraseña incorrectos."));
        // Null proves the failed exchange signed the Google account out, not just showed the
        // error.
        assertNull(GoogleSignIn.getLastSignedInAccount(login));

        // Back on Select_Account picks none: signed out of Google, no login.
        googleAnswers(login, googleSignIn(login), "4/0AcodigoCamila");
        Activity select = Host.follow();
        Intent request = Host.followed;
        // Back finishes Select_Account without a pick, so the login screen gets no selection.
        select.onBackPressed();
        Host.returnResult(select, request, login);
        // No screen follows and the UID stays empty after the return.
        assertNull(started());
        assertNull(GoogleSignIn.getLastSignedInAccount(login));
        assertEquals("", FAPI.getUID());
    }

    @Test
    public void microsoftGetsTheMailFromGraphAndAnAccountInTwoInstitutionsPicksOne() throws Exception {
        // The Office button's MSAL sign-in goes to login.microsoftonline.com first: no run reaches it, so MSAL's result
        // comes to the callback the login screen gives MSAL.
        Activity_Login login = start();
        // Calling onSuccess directly skips MSAL's interactive step; Graph is then asked for the
        // user behind this token.
        login.getAuthCallback().onSuccess(msal("EwBtokenCamila"));
        pickAustral(login, FAPI.MICROSOFT_ACCOUNT_SELECTED);
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
        assertEquals("201", FAPI.getUID());

        // Without a mail, Graph's userPrincipalName is the username.
        login = Host.launch(Activity_Login.class, null);
        login.getAuthCallback().onSuccess(msal("EwBtokenPedro"));
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
        // This account is in one institution only, so Select_Account is skipped and courses open
        // with UID "102".
        assertEquals("102", FAPI.getUID());
    }

    @Test
    public void microsoftCancelsAndErrorsTakeTheirPaths() throws Exception {
        Activity_Login login = start();
        AuthenticationCallback callback = login.getAuthCallback();
        // A cancel opens no screen and leaves the login form visible for another try.
        callback.onCancel();
        Host.settle();
        assertNull(started());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        // Interactive login required: no alert, MSAL is asked again (and here can't reach Microsoft's service).
        callback.onError(new MsalUiRequiredException(MsalUiRequiredException.INVALID_GRANT, "expired"));
        // Nothing is queued right after onError, so the connection error that Host.nextStarted()
        // then waits for comes from the renewed MSAL attempt, not from onError itself.
        assertNull(started());
        assertEquals(login.getString(R.string.connection_error), Host.nextStarted().getStringExtra("text"));

        // A service error goes straight to the connection error alert.
        callback.onError(new MsalServiceException(MsalServiceException.SERVICE_NOT_AVAILABLE, "down", null));
        assertEquals(login.getString(R.string.connection_error), Host.nextStarted().getStringExtra("text"));

        // Graph refuses a token Microsoft never issued.
        callback.onSuccess(msal("EwBtokenAjeno"));
        assertEquals(login.getString(R.string.connection_error), Host.nextStarted().getStringExtra("text"));
        // No UID is set after any of these failures.
        assertEquals("", FAPI.getUID());
    }

    @Test
    public void signOutSignsOutOfGoogle() throws Exception {
        Activity_Login login = start();
        googleAnswers(login, googleSignIn(login), "4/0AcodigoAna");
        Activity courses = Host.follow();
        // A single-institution account lands on the courses screen with UID "101" and a stored
        // Google account.
        assertEquals("101", FAPI.getUID());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(courses));
        // The bar's right button opens Settings.
        courses.findViewById(R.id.custom_bar_right_button).performClick();
        Host.settle();
        Activity settings = Host.follow();
        assertTrue(settings instanceof Activity_Settings);
        Host.click(settings, R.id.signOutButton);
        Activity alert = Host.follow();
        Intent request = Host.followed;
        // Confirming the alert's OK is what returns the result that signs out.
        Host.click(alert, R.id.alertOkButton);
        Host.returnResult(alert, request, settings);
        assertTrue(Host.follow() instanceof Activity_Login);
        // Back on the login screen, Google's stored account is cleared and the UID is empty.
        assertNull(GoogleSignIn.getLastSignedInAccount(settings));
        assertEquals("", FAPI.getUID());
    }
}
