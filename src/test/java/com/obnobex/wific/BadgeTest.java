/*
 * Drives the badges screen end to end against the test server. A signed-up user is given two
 * earned badges and an activity count, then the app is started. The test checks the badge button's
 * new-badge count, the beginner and master progress texts and the reward texts. The tweet badge is
 * then earned by three shares. Each share goes through the share dialog, a chooser started for
 * result and a faked RESULT_OK. The final badge list is then polled from the server's copy of the
 * user.
 */
package com.obnobex.wific;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.obnobex.wific.ui.EQFragmentManager.FragmentsID;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The badges screen shows each badge's progress and reward; sharing counts for the tweet badge. */
public class BadgeTest extends AppTestCase {

    @Test
    public void badgesShowProgressRewardsAndCountShares() throws Exception {
        allowSaveEventually();
        ParseUser user = signUpUser();
        // two beginner badges won earlier, and enough activity for the third
        user.addAll(Constants.USER_BADGES, Arrays.asList("SberacSiti1", "LovecPripojeni1"));
        user.put(Constants.PARSE_USER_ACTIVITY, 6);
        user.save();
        app.mPrefs.edit().putInt(Constants.PREFS_KEY_LAST_BADGES, 3).commit(); // the two were seen
        startApp();
        waitForScreen(FragmentsID.FRAGMENT_MAIN);
        // Read by reflection from the button's private mNewBadges field, and polled until it
        // equals 1, the one badge beyond those already counted as seen.
        waitUntil("the new badge counted on the badge button",
                () -> ReflectionHelpers.<Integer>getField(view(R.id.imageButtonBadges), "mNewBadges") == 1);

        view(R.id.imageButtonBadges).performClick();
        idle();
        assertEquals("Completed: done", text(R.id.textViewBadgeCompleteGatherer));
        assertEquals("Completed: done", text(R.id.textViewBadgeCompleteHunter));
        assertEquals("Completed: done", text(R.id.textViewBadgeCompleteHelper));
        assertEquals(app.getString(R.string.badges_first_level_reward_done), text(R.id.tvBeginnerBadgeDone));

        view(R.id.buttonBadgesMaster).performClick();
        assertTrue(view(R.id.llMasterBadges).isShown());
        assertEquals("0", text(R.id.textViewGathererNum2));
        // 6 of 36 is 16.67 percent, so showing 16 means the fraction is cut down, not rounded.
        assertEquals("Completed: 16%", text(R.id.textViewBadgeCompleteHelper2)); // 6 of 36
        assertEquals("Completed: 0%", text(R.id.textViewBadgeCompleteTweeter));
        assertEquals(app.getString(R.string.badges_second_level_reward), text(R.id.tvMasterBadgeDone));

        ShadowActivity shadow = shadowOf(activity);
        for (int share = 1; share <= 3; share++) {
            view(R.id.llMasterBadgeTwitter).performClick();
            idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("send_email_dialog");
            dialog.getDialog().findViewById(R.id.buttonSendEmailAction).performClick();
            idle();
            ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
            // Each share must start a chooser with request code 99, and the text to share sits in
            // the intent the chooser wraps as EXTRA_INTENT.
            assertEquals(99, chooser.requestCode);
            Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(app.getString(R.string.badge_tweet_text), send.getStringExtra(Intent.EXTRA_TEXT));
            // receiveResult looks up the request code of the chooser intent and feeds RESULT_OK
            // back to the activity's onActivityResult; after three such results the tweet badge
            // reads done.
            shadow.receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
            idle();
        }
        assertEquals("Completed: done", text(R.id.textViewBadgeCompleteTweeter));

        final String path = "users/" + user.getObjectId();
        // Polled, since the badges reach the server apart from the UI; the server-side badges
        // array must hold both Pomocnik1 and Tweet.
        waitUntil("badges saved on the user", () -> {
            String badges = server("GET", path, null).optJSONArray("badges").toString();
            return badges.contains("\"Pomocnik1\"") && badges.contains("\"Tweet\"");
        });
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
