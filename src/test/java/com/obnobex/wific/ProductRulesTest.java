/*
 * Checks WificProduct's badge and feature rules directly, without going through the app's screens.
 * updateBadges derives badges from counters and names stored on the Parse user and holds them as a
 * six-element boolean array, with an int form that has one bit per badge; complete sets of badges
 * unlock features. In-app products unlock features separately and are kept, so a new WificProduct
 * sees them after init. New badges are saved with saveEventually, so each step waits for that save
 * before changing the user again.
 */
package com.obnobex.wific;

import com.obnobex.wific.WificProduct.BADGES_ID;
import com.obnobex.wific.WificProduct.FEATURES_ID;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** WificProduct: badges from the user's data, their bits, and the features of badges and products. */
public class ProductRulesTest extends AppTestCase {

    @Test
    public void badgesFromUserDataTheirBitsAndRewards() throws Exception {
        allowSaveEventually(); // new badges are saved eventually
        final ParseUser user = signUpUser();
        user.put(Constants.PARSE_USER_ACTIVITY, 36); // both helper badges
        user.put(Constants.USER_RUN_APP, 39);        // one start short of the connection hunter
        user.put(Constants.USER_BADGES, new ArrayList<>(Arrays.asList("Tweet"))); // won earlier
        user.save();
        WificProduct product = new WificProduct(app);
        product.updateBadges(null);
        // Badges 2, 4 and 5 are won, so the int form is 4 + 16 + 32 = 52.
        boolean[] won = {false, false, true, false, true, true};
        assertArrayEquals(won, product.getBadges());
        assertEquals(4 + 16 + 32, product.badgesToInt()); // bit i is badge i
        assertArrayEquals(won, WificProduct.intToBadges(product.badgesToInt()));
        // The int 1 sets only bit 0, the first badge.
        assertArrayEquals(new boolean[]{true, false, false, false, false, false}, WificProduct.intToBadges(1));
        // Progress toward the connection hunter is the run-app count, here 39.
        assertEquals(39, product.getBadgeProgress(BADGES_ID.BEGINNER_CONNECTIONHUNTER));
        assertFalse(product.hasFeature(FEATURES_ID.FEATURE_NO_ADS));
        assertFalse(product.hasFeature(FEATURES_ID.FEATURE_FREE_NETWORKS));
        assertFalse(product.checkAndSaveBadges(user)); // updateBadges saved the new ones already
        assertTrue(ParseTestReset.waitForEventualSave()); // or its answer could come back over the next change

        // Run-app count 40 together with SberacSiti1 completes the beginner set checked below.
        user.put(Constants.USER_RUN_APP, 40);
        user.put(Constants.USER_BADGES, new ArrayList<>(Arrays.asList("SberacSiti1")));
        user.save();
        product.updateBadges(null);
        assertTrue(product.hasFeature(FEATURES_ID.FEATURE_NO_ADS)); // all three beginner badges
        // hasBadge is true here because the feature came from badges; a bought feature gives
        // false, as the product test shows.
        assertTrue(product.hasBadge(FEATURES_ID.FEATURE_NO_ADS));
        assertFalse(product.hasFeature(FEATURES_ID.FEATURE_FREE_NETWORKS));
        assertTrue(ParseTestReset.waitForEventualSave());

        user.put(Constants.USER_BADGES, new ArrayList<>(Arrays.asList("SberacSiti2")));
        user.save();
        product.updateBadges(null);
        // 63 sets bits 0 to 5, so all six badges are won.
        assertEquals(63, product.badgesToInt());
        assertTrue(product.hasFeature(FEATURES_ID.FEATURE_FREE_NETWORKS)); // all three master badges
        assertTrue(product.hasBadge(FEATURES_ID.FEATURE_FREE_NETWORKS));
        assertFalse(product.hasFeature(FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
        // The eventual save lands later, so the user's badges array on the server is polled until
        // it holds all six.
        waitUntil("all six badges saved on the user", () ->
                server("GET", "users/" + user.getObjectId(), null).getJSONArray("badges").length() == 6);
    }

    @Test
    public void productsGiveTheirFeaturesAndAreKept() {
        // setInAppProducts and init both take an activity, so a created one is built here.
        WificActivity activity = Robolectric.buildActivity(WificActivity.class).create().get();
        WificProduct product = new WificProduct(app);
        // With these flags the product grants extended networks and no ads but not free networks,
        // and a bought feature does not count as a badge.
        product.setInAppProducts(activity, false, true, true);
        assertTrue(product.hasFeature(FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
        assertTrue(product.hasFeature(FEATURES_ID.FEATURE_NO_ADS));
        assertFalse(product.hasFeature(FEATURES_ID.FEATURE_FREE_NETWORKS));
        assertFalse(product.hasBadge(FEATURES_ID.FEATURE_NO_ADS));

        WificProduct nextStart = new WificProduct(app);
        // init reads the stored products back, so a fresh instance keeps extended networks.
        nextStart.init(activity);
        assertTrue(nextStart.hasFeature(FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
        assertFalse(nextStart.hasFeature(FEATURES_ID.FEATURE_FREE_NETWORKS));
        // Setting products on the new instance adds free networks, again without a badge.
        nextStart.setInAppProducts(activity, true, false, true);
        assertTrue(nextStart.hasFeature(FEATURES_ID.FEATURE_FREE_NETWORKS));
        assertFalse(nextStart.hasBadge(FEATURES_ID.FEATURE_FREE_NETWORKS));
    }
}
