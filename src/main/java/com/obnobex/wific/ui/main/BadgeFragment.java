/*
 * Shows the badge screen: a beginner group and a master group of badges, only one of which is
 * visible at a time. onCreateView looks up the views, wires the two tab buttons and the Twitter
 * badge row, selects the beginner tab, fills the badges from the product held by WificApp and then
 * registers itself with WificActivity; onDestroyView undoes that registration. refreshBadges reads
 * each badge's progress ratio and count from that product. A ratio of 1 or more marks a badge as
 * complete, which picks the coloured image and background from the static tables indexed by badge
 * ordinal, and the completed label instead of a percentage.
 */
package com.obnobex.wific.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;

public class BadgeFragment extends Fragment {
    /**
     * Tab buttons and the two containers they switch between; switchBadgesTab restyles both
     * buttons and shows exactly one container.
     */
    private Button buttonBadgesBeginner;
    private Button buttonBadgesMaster;
    private LinearLayout llBeginnerBadges;
    private LinearLayout llMasterBadges;
    /**
     * Beginner-group labels: the gatherer count and one completion label per beginner badge.
     */
    private TextView textViewGathererNum;
    private TextView textViewBadgeCompleteGatherer;
    private TextView textViewBadgeCompleteHunter;
    private TextView textViewBadgeCompleteHelper;
    /**
     * The 2-suffixed labels are the master-group counterparts of the beginner ones above.
     */
    private TextView textViewGathererNum2;
    private TextView textViewBadgeCompleteGatherer2;
    private TextView textViewBadgeCompleteTweeter;
    private TextView textViewBadgeCompleteHelper2;
    private LinearLayout llMasterBadgeTraveler;
    private LinearLayout llMasterBadgeHelper;
    private LinearLayout llMasterBadgeTwitter;
    private LinearLayout llMasterBadgeGatherer;
    /**
     * Badge rows whose icon and background colour updateBadgeBG rewrites.
     */
    private LinearLayout llBeginnerBadgeHelper;
    private LinearLayout llBeginnerBadgeHunter;
    private LinearLayout llBeginnerBadgePicker;
    /**
     * Reward labels; refreshBadges replaces their text once the matching feature is held.
     */
    private TextView tvBeginnerBadgeDone;
    private TextView tvMasterBadgeDone;

    public static int[] BADGES_LAYOUT_ID = {R.id.llBeginnerBadgePicker, R.id.llBeginnerBadgeHunter, R.id.llBeginnerBadgeHelper,
            R.id.llMasterBadgeGatherer, R.id.llMasterBadgeTwitter, R.id.llMasterBadgeHelper};
    /**
     * The image and colour tables are read with BADGES_ID ordinal as the index, so their entry
     * order has to follow the order of that enum's constants, with one slot per badge shown here.
     */
    public static int[] BADGES_IMAGE_DONE_ID = {R.drawable.ribbon_white, R.drawable.nuz_barva, R.drawable.ruce_barva,
            R.drawable.ribbon_white, R.drawable.twitter_barva, R.drawable.ruce_barva};
    /**
     * Icons used while a badge's ratio is below 1; slots holding the same image in both tables
     * show progress only through the background colour.
     */
    public static int[] BADGES_IMAGE_PROGRESS_ID = {R.drawable.ribbon_white, R.drawable.nuz_grey, R.drawable.ruce_gray,
            R.drawable.ribbon_white, R.drawable.twitter_gray, R.drawable.ruce_gray};
    /**
     * Background colours for completed badges; slots that are white in both tables keep their
     * background and show progress only through the icon.
     */
    public static int[] BADGES_COLOR_BG_DONE_ID = {R.color.dark_orange, R.color.white, R.color.dark_orange,
            R.color.dark_orange, R.color.white, R.color.dark_orange};
    public static int[] BADGES_COLOR_BG_PROGRESS_ID = {R.color.lighter_grey, R.color.white, R.color.lighter_grey,
            R.color.lighter_grey, R.color.white, R.color.lighter_grey};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View badgeView = inflater.inflate(R.layout.fragment_badges, container, false);

        // set badge view elements
        buttonBadgesBeginner = (Button) badgeView.findViewById(R.id.buttonBadgesBeginner);
        buttonBadgesMaster = (Button) badgeView.findViewById(R.id.buttonBadgesMaster);
        llBeginnerBadges = (LinearLayout) badgeView.findViewById(R.id.llBeginnerBadges);
        llMasterBadges = (LinearLayout) badgeView.findViewById(R.id.llMasterBadges);
        textViewGathererNum = (TextView) badgeView.findViewById(R.id.textViewGathererNum);
        textViewBadgeCompleteGatherer = (TextView) badgeView.findViewById(R.id.textViewBadgeCompleteGatherer);
        textViewBadgeCompleteHunter = (TextView) badgeView.findViewById(R.id.textViewBadgeCompleteHunter);
        textViewBadgeCompleteHelper = (TextView) badgeView.findViewById(R.id.textViewBadgeCompleteHelper);
        llBeginnerBadgePicker = (LinearLayout)  badgeView.findViewById(R.id.llBeginnerBadgePicker);
        llBeginnerBadgeHunter = (LinearLayout)  badgeView.findViewById(R.id.llBeginnerBadgeHunter);
        llBeginnerBadgeHelper = (LinearLayout)  badgeView.findViewById(R.id.llBeginnerBadgeHelper);
        tvBeginnerBadgeDone = (TextView) badgeView.findViewById(R.id.tvBeginnerBadgeDone);
        textViewGathererNum2 = (TextView) badgeView.findViewById(R.id.textViewGathererNum2);
        textViewBadgeCompleteGatherer2 = (TextView) badgeView.findViewById(R.id.textViewBadgeCompleteGatherer2);
        textViewBadgeCompleteTweeter = (TextView) badgeView.findViewById(R.id.textViewBadgeCompleteTweeter);
        textViewBadgeCompleteHelper2 = (TextView) badgeView.findViewById(R.id.textViewBadgeCompleteHelper2);
        llMasterBadgeGatherer = (LinearLayout)  badgeView.findViewById(R.id.llMasterBadgeGatherer);
        llMasterBadgeTwitter = (LinearLayout)  badgeView.findViewById(R.id.llMasterBadgeTwitter);
        llMasterBadgeHelper = (LinearLayout)  badgeView.findViewById(R.id.llMasterBadgeHelper);
        tvMasterBadgeDone = (TextView) badgeView.findViewById(R.id.tvMasterBadgeDone);

        // set OnClick events
        buttonBadgesBeginner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBadgesTab(BadgesGroup.BADGE_BEGINNER);
            }
        });
        // Tapping the master Twitter badge row opens the tweet dialog through the host activity.
        llMasterBadgeTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTweetDialog();
            }
        });
        buttonBadgesMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBadgesTab(BadgesGroup.BADGE_MASTER);
            }
        });

        // Start on the beginner tab and populate every badge before the view is returned.
        switchBadgesTab(BadgesGroup.BADGE_BEGINNER);
        refreshBadges();

        // attach us as a reference in activity
        WificActivity activity = (WificActivity)getActivity();
        if (activity != null) activity.setBadgeFragment(this);

        return badgeView;
    }

    @Override
    public void onDestroyView() {
        // detach us from activity
        WificActivity activity = (WificActivity)getActivity();
        if (activity != null) activity.setBadgeFragment(null);
        super.onDestroyView();
    }

    protected void showTweetDialog() {
        // Does nothing when detached or when the activity is finishing, so no dialog is opened on
        // a closing activity.
        WificActivity activity = (WificActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.showTweetDialog();
        }
    }

    /**
     * Rewrites every badge row and label from app.mProduct, and does nothing while the fragment is
     * detached or mProduct is null. Each badge gets its icon and background through updateBadgeBG
     * and a label of the form "<completed text> <state>", where state comes from
     * getBadgeProgressText.
     */
    public void refreshBadges() {
        FragmentActivity ac = getActivity();
        if (ac != null) {
            WificApp app = ((WificApp)ac.getApplication());
            if (app.mProduct != null) {
                String pre = getString(R.string.badges_completed);
                // update beginner badges UI elements
                updateBadgeBG(WificProduct.BADGES_ID.BEGINNER_NETPICKER, llBeginnerBadgePicker,
                        app.mProduct.getBadgeProgressRatio(WificProduct.BADGES_ID.BEGINNER_NETPICKER));
                // Appending an empty string turns the count into text; setText with a bare int
                // would be taken as a string resource id.
                textViewGathererNum.setText(app.mProduct.getBadgeProgress(WificProduct.BADGES_ID.BEGINNER_NETPICKER) + "");
                textViewBadgeCompleteGatherer.setText(pre + " " + getBadgeProgressText(app, WificProduct.BADGES_ID.BEGINNER_NETPICKER));
                updateBadgeBG(WificProduct.BADGES_ID.BEGINNER_CONNECTIONHUNTER, llBeginnerBadgeHunter,
                        app.mProduct.getBadgeProgressRatio(WificProduct.BADGES_ID.BEGINNER_CONNECTIONHUNTER));
                textViewBadgeCompleteHunter.setText(pre + " " + getBadgeProgressText(app, WificProduct.BADGES_ID.BEGINNER_CONNECTIONHUNTER));
                updateBadgeBG(WificProduct.BADGES_ID.BEGINNER_HELPER, llBeginnerBadgeHelper,
                        app.mProduct.getBadgeProgressRatio(WificProduct.BADGES_ID.BEGINNER_HELPER));
                textViewBadgeCompleteHelper.setText(pre + " " + getBadgeProgressText(app, WificProduct.BADGES_ID.BEGINNER_HELPER));
                // update master badges UI elements
                updateBadgeBG(WificProduct.BADGES_ID.CAPTAIN_NETPICKER, llMasterBadgeGatherer,
                        app.mProduct.getBadgeProgressRatio(WificProduct.BADGES_ID.CAPTAIN_NETPICKER));
                textViewGathererNum2.setText(app.mProduct.getBadgeProgress(WificProduct.BADGES_ID.CAPTAIN_NETPICKER) + "");
                textViewBadgeCompleteGatherer2.setText(pre + " " + getBadgeProgressText(app, WificProduct.BADGES_ID.CAPTAIN_NETPICKER));
                updateBadgeBG(WificProduct.BADGES_ID.CAPTAIN_TWEET, llMasterBadgeTwitter,
                        app.mProduct.getBadgeProgressRatio(WificProduct.BADGES_ID.CAPTAIN_TWEET));
                textViewBadgeCompleteTweeter.setText(pre + " " + getBadgeProgressText(app, WificProduct.BADGES_ID.CAPTAIN_TWEET));
                updateBadgeBG(WificProduct.BADGES_ID.CAPTAIN_HELPER, llMasterBadgeHelper,
                        app.mProduct.getBadgeProgressRatio(WificProduct.BADGES_ID.CAPTAIN_HELPER));
                textViewBadgeCompleteHelper2.setText(pre + " " + getBadgeProgressText(app, WificProduct.BADGES_ID.CAPTAIN_HELPER));
                // check features
                if (app.mProduct.hasBadge(WificProduct.FEATURES_ID.FEATURE_NO_ADS)) {
                    tvBeginnerBadgeDone.setText(R.string.badges_first_level_reward_done);
                }
                if (app.mProduct.hasBadge(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS)) {
                    tvMasterBadgeDone.setText(R.string.badges_second_level_reward_done);
                }

            }
        }
    }

    /**
     * Looks at the row's first child and, if it is a ViewGroup, swaps the first ImageView inside
     * it for the done or in-progress icon, then sets the row background; r >= 1 counts as done. If
     * the first child is not a ViewGroup the row is left unchanged. Example: r = 0.75 picks
     * BADGES_IMAGE_PROGRESS_ID and BADGES_COLOR_BG_PROGRESS_ID at id.ordinal().
     */
    private void updateBadgeBG(WificProduct.BADGES_ID id, LinearLayout li, float r) {
        if (li.getChildAt(0) instanceof ViewGroup) {
            // change badge image and background color
            ViewGroup vg = (ViewGroup) li.getChildAt(0);
            for (int j = 0; j < vg.getChildCount(); j++) {
                if (vg.getChildAt(j) instanceof ImageView) {
                    ((ImageView) vg.getChildAt(j)).setImageResource(r >= 1 ? BADGES_IMAGE_DONE_ID[id.ordinal()] :
                            BADGES_IMAGE_PROGRESS_ID[id.ordinal()]);
                    // Only the first ImageView found is changed.
                    break;
                }
            }
            if (r >= 1) {
                li.setBackgroundColor(getResources().getColor(BADGES_COLOR_BG_DONE_ID[id.ordinal()]));
            } else {
                li.setBackgroundColor(getResources().getColor(BADGES_COLOR_BG_PROGRESS_ID[id.ordinal()]));
            }
        }
    }

    /**
     * A ratio of 1 or more yields the completed string; below that the percentage is truncated,
     * not rounded, so 0.756 gives (int) 75.6 = 75, shown as "75%".
     */
    private String getBadgeProgressText(WificApp app, WificProduct.BADGES_ID id) {
        float r = app.mProduct.getBadgeProgressRatio(id);
        return (r >= 1 ? getString(R.string.badges_completed_yes) : (((int) (r * 100)) + "%"));
    }

    /**
     * Hides the unselected container with GONE so it takes no space; the selected button gets the
     * dark switcher background and white2 text, the other the light background and the text
     * colour.
     */
    protected void switchBadgesTab(BadgesGroup group) {
        llBeginnerBadges.setVisibility(group == BadgesGroup.BADGE_BEGINNER ? View.VISIBLE : View.GONE);
        llMasterBadges.setVisibility(group == BadgesGroup.BADGE_MASTER ? View.VISIBLE : View.GONE);
        buttonBadgesBeginner.setTextColor(getResources().getColor(group == BadgesGroup.BADGE_BEGINNER ? R.color.white2 : R.color.text));
        buttonBadgesBeginner.setBackgroundResource(group == BadgesGroup.BADGE_BEGINNER ? R.drawable.btn_switcher_dark_l : R.drawable.btn_switcher_light_l);
        buttonBadgesMaster.setTextColor(getResources().getColor(group == BadgesGroup.BADGE_MASTER ? R.color.white2 : R.color.text));
        buttonBadgesMaster.setBackgroundResource(group == BadgesGroup.BADGE_MASTER ? R.drawable.btn_switcher_dark_r : R.drawable.btn_switcher_light_r);
    }

    // widget group ids for switching the layouts
    public enum BadgesGroup {
        BADGE_BEGINNER,
        BADGE_MASTER
    }
}
