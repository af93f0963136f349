/*
 * Drives the real app through its account screens on Robolectric against the shared backend. Each
 * test starts WificActivity, clicks and types into its views and waits on the main looper. It then
 * checks the shown screen, the latest toast, the current ParseUser and, over the master-key REST
 * helper, the server's user rows. Users are named from the per-test unique suffix and deleted
 * after each test, and mail is checked by counting entries in the backend's mail log.
 */
package com.obnobex.wific;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering, logging in, password reset, Google, Facebook and Twitter sign-in, terms. */
public class AccountTest extends AppTestCase {
    /** Where the backend writes its mails (server/config.js). */
    private static final Path MAIL_LOG = Paths.get(System.getenv().getOrDefault("MAIL_FILE", "server/mail.log"));

    /** The local database check and where it leads with none yet. */
    private static final EnumSet<FragmentsID> PAST_TERMS = EnumSet.of(FragmentsID.FRAGMENT_FETCH_LOCAL,
            FragmentsID.FRAGMENT_DOWNLOAD_DB, FragmentsID.FRAGMENT_MAIN);

    /**
     * Same username and email that signUpUser gives, so tests can look up or sign in as the user
     * it created.
     */
    private final String name = "u" + unique;
    private final String email = unique + "@wific.example";

    /**
     * Removes both the name user and the Google test user, whichever the test made; a username
     * with no row is skipped.
     */
    @After
    public void deleteUsers() throws Exception {
        for (String username : new String[]{name, "g" + unique}) {
            JSONObject found = findUser(username);
            if (found != null)
                server("DELETE", "users/" + found.getString("objectId"), null);
        }
    }

    /**
     * Queries the users class with a URL-encoded JSON where clause on username equality; returns
     * the first row, or null when none matches.
     */
    private static JSONObject findUser(String username) throws Exception {
        String where = URLEncoder.encode(new JSONObject().put("username", username).toString(), "UTF-8");
        JSONArray results = server("GET", "users?where=" + where, null).getJSONArray("results");
        return results.length() == 0 ? null : results.getJSONObject(0);
    }

    /**
     * Idles after the click so the work it posts on the main looper runs before the caller checks
     * anything.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void assertToast(int stringId) {
        assertEquals(activity.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    /** A user of the server who is not the app's current user. */
    private void signUpAndLogOut() throws Exception {
        signUpUser();
        ParseUser.logOut();
    }

    /**
     * Checks the sign-up form's validation in order: name, then password, then email, each empty
     * field stopping the submit with its own toast before the next is checked.
     */
    @Test
    public void registerCreatesServerUserThenTerms() throws Exception {
        startApp();
        click(R.id.buttonSignin);
        assertEquals(FragmentsID.FRAGMENT_SIGNIN, screen());

        click(R.id.buttonLoginAction);
        assertToast(R.string.empty_name);
        type(R.id.editTextName, name);
        type(R.id.editTextPassword, "_gp_"); // the reserved prefix alone counts as no password
        click(R.id.buttonLoginAction);
        assertToast(R.string.empty_pass);
        type(R.id.editTextPassword, "p" + unique);
        click(R.id.buttonLoginAction);
        assertToast(R.string.empty_email);
        assertEquals(FragmentsID.FRAGMENT_SIGNIN, screen());

        type(R.id.editTextEmail, email);
        click(R.id.buttonLoginAction);
        // Sign-up runs in the background, so the test polls until the terms screen appears before
        // reading the server.
        waitForScreen(FragmentsID.FRAGMENT_POLICY);
        JSONObject user = findUser(name);
        assertNotNull(user);
        assertEquals(email, user.getString("email"));
        // Matches the Czech SIM and location that AppTestCase gives the device.
        assertEquals("CZ", user.getString("country"));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void logInWithNameAndPassword() throws Exception {
        signUpAndLogOut();
        startApp();
        click(R.id.buttonLogin);
        assertEquals(FragmentsID.FRAGMENT_LOGIN, screen());
        // The login variant of the form hides the ll_signin section.
        assertEquals(View.GONE, view(R.id.ll_signin).getVisibility());
        type(R.id.editTextName, name);
        type(R.id.editTextPassword, "p" + unique);
        click(R.id.buttonLoginAction);

        // the user accepted the terms at sign-up: straight on to the local database check
        TextView mark = view(R.id.ivConnection);
        // Waits on the connection mark's text rather than on a screen, since the text is set once
        // the login answer arrives.
        waitUntil("logged in", () -> mark.getText().length() > 0);
        assertTrue(PAST_TERMS.contains(screen()));
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertNotNull(ParseUser.getCurrentUser().getSessionToken());
        // the connection mark shows "Online", blinks, then hides
        assertEquals(activity.getString(R.string.h_connected), mark.getText().toString());
        // One blink: 500 ms, repeated 5 times in reverse, so it runs 6 passes, 3 seconds in all,
        // before the view hides.
        assertEquals(1, shadowOf(mark).getAnimations().size());
        Animation blink = shadowOf(mark).getAnimations().get(0);
        assertEquals(500, blink.getDuration());
        assertEquals(5, blink.getRepeatCount());
        assertEquals(Animation.REVERSE, blink.getRepeatMode());
        waitUntil("the blink's end", () -> mark.getVisibility() == View.GONE);
    }

    @Test
    public void wrongPasswordShowsMessageAndGoesOnWithLocalUser() throws Exception {
        signUpAndLogOut();
        startApp();
        click(R.id.buttonLogin);
        type(R.id.editTextName, name);
        type(R.id.editTextPassword, "wrong" + unique);
        click(R.id.buttonLoginAction);

        // a local user, not accepted the terms: the terms screen, marked offline
        waitForScreen(FragmentsID.FRAGMENT_POLICY);
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        // The failed login leaves no Parse user, yet the app goes on with the name it keeps
        // locally in prefs_last_username.
        assertNull(ParseUser.getCurrentUser());
        TextView mark = view(R.id.ivConnection);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(activity.getString(R.string.h_no_connected), mark.getText().toString());
        assertTrue(shadowOf(mark).getAnimations().isEmpty());
        assertEquals(name, app.mPrefs.getString("prefs_last_username", ""));
    }

    /**
     * Counts how many mails the log addresses to the given address; a missing log file counts as
     * zero.
     */
    private int mailsTo(String to) throws Exception {
        if (!Files.exists(MAIL_LOG))
            return 0;
        String log = new String(Files.readAllBytes(MAIL_LOG), StandardCharsets.UTF_8);
        // The limit -1 keeps trailing empty pieces, so n matches always give n + 1 pieces: a log
        // ending with two such headers splits into 3, giving 2. Pattern.quote keeps the address's
        // dots from matching any character.
        return log.split("To: " + java.util.regex.Pattern.quote(to) + "\n", -1).length - 1;
    }

    /**
     * Both reset paths must send a mail: first the sign-in form's button, then the dedicated reset
     * screen.
     */
    @Test
    public void passwordResetMailFromFormAndResetScreen() throws Exception {
        signUpAndLogOut();
        startApp();
        click(R.id.buttonSignin);
        click(R.id.buttonResetPassword);
        assertToast(R.string.empty_email);
        // No mail may go out for the empty-field attempt; checked before the real one so the later
        // counts start from zero.
        assertEquals(0, mailsTo(email));
        type(R.id.editTextEmail, email);
        click(R.id.buttonResetPassword);
        assertToast(R.string.reset_email);
        // Polls, since the request and the mail write run outside the main looper.
        waitUntil("the form's reset mail", () -> mailsTo(email) == 1);

        activity.showFragment(FragmentsID.FRAGMENT_RESET_PASSWORD);
        idle();
        click(R.id.buttonSendResetEmail);
        assertToast(R.string.empty_email);
        // The spaces around the address must be trimmed, or the mail would not be counted under
        // the plain address.
        type(R.id.editTextResetEmail, " " + email + " ");
        click(R.id.buttonSendResetEmail);
        waitUntil("the reset screen's mail", () -> mailsTo(email) == 2);
        waitUntil("the sent message", () -> activity.getString(R.string.reset_email).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FragmentsID.FRAGMENT_RESET_PASSWORD, screen());
    }

    /** Clicks the Google button and answers the account chooser. */
    private void chooseGoogleAccount(int resultCode, String account) {
        // The Google button must start the account chooser with request code 13; the test then
        // feeds the result back as the system would.
        click(R.id.buttonLoginGPlus);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(13, chooser.requestCode);
        Intent answer = new Intent();
        if (account != null)
            answer.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(activity).receiveResult(chooser.intent, resultCode, answer);
        idle();
    }

    @Test
    public void googleSignInCreatesThenFindsUser() throws Exception {
        String gname = "g" + unique;
        String account = gname + "@gmail.com";
        startApp();
        chooseGoogleAccount(Activity.RESULT_CANCELED, null);
        assertToast(R.string.error_sign_in);
        assertEquals(FragmentsID.FRAGMENT_INITIAL, screen());

        chooseGoogleAccount(Activity.RESULT_OK, account);
        waitForScreen(FragmentsID.FRAGMENT_POLICY);
        JSONObject created = findUser(gname);
        assertNotNull(created);
        assertEquals(account, created.getString("email"));

        // the second sign-in, after a restart without a session, finds that user
        ParseUser.logOut();
        // Destroys the first activity so the restart builds a fresh one, as after leaving the app.
        controller.pause().stop().destroy();
        startApp();
        chooseGoogleAccount(Activity.RESULT_OK, account);
        waitUntil("logged in", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getSessionToken() != null);
        // The same objectId proves the second sign-in found the existing user instead of creating
        // another.
        assertEquals(created.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        waitForScreen(FragmentsID.FRAGMENT_POLICY);
    }

    /**
     * Neither provider is available: each shows its own message, and the unregistered start screen
     * stays with no user.
     */
    @Test
    public void facebookAndTwitterRefuseAndLoginScreenStays() throws Exception {
        startApp();
        click(R.id.buttonLoginFacebook);
        waitUntil("facebook's message", () -> "Facebook sign-in is not available".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.buttonLoginTwitter);
        waitUntil("twitter's message", () -> "Twitter sign-in is not available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FragmentsID.FRAGMENT_INITIAL, screen());
        assertEquals(View.VISIBLE, view(R.id.ll_unregistred).getVisibility());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void acceptTermsKeepsThemAndChecksLocalDatabase() throws Exception {
        ParseUser user = signUpUser();
        // Turns the accepted-terms flag off on the server so the start stops at the terms screen.
        user.put(Constants.USER_AGREE_EULA, false);
        user.save();
        startApp();
        assertEquals(FragmentsID.FRAGMENT_POLICY, screen());
        assertFalse(app.mPrefs.contains("prefs_eula"));

        view(R.id.buttonEulaAccepted).performClick();
        // Accepting moves to the local database check at once, without idling, and stores
        // prefs_eula.
        assertEquals(FragmentsID.FRAGMENT_FETCH_LOCAL, screen());
        assertTrue(app.mPrefs.getBoolean("prefs_eula", false));
        // optBoolean gives false while the field is missing, so this waits for the server save to
        // land.
        waitUntil("terms kept on the server", () -> findUser(name).optBoolean(Constants.USER_AGREE_EULA));
        // no local database yet: the check goes on to the download (and may finish it)
        waitUntil("past the local database check", () -> screen() != FragmentsID.FRAGMENT_FETCH_LOCAL);
        assertTrue(PAST_TERMS.contains(screen()));
    }
}
