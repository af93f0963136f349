/*
 * Tracks the user's achievement badges and in-app purchases and turns them into unlocked app
 * features. updateBadges reads the current Parse user's counters, the user's own wifi list and a
 * local tweet count, keeps a per-badge progress array that never shrinks, and marks each badge
 * earned once its progress reaches the badge's demanded value. Earning all three beginner or all
 * three captain badges sets a level flag that is also stored in preferences, and newly earned
 * badge names are appended to the user's remote badge list. Purchase flags come from preferences
 * through init or buyProduct, and hasFeature combines them with the level flags.
 */
package com.obnobex.wific;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class WificProduct
{
    //Beginner
    private static final int BEGINNER_NETPICKER_DEMANDED = 2;
    /**
     * Compared against the stored app-run counter, not against any network count.
     */
    private static final int BEGINNER_CONNECTIONHUNTER_DEMANDED = 40;
    private static final int BEGINNER_HELPER_DEMANDED = 6;
    public static final int BEGINNER_BADGES_COUNT = 3; //badges demanded
    //Captain
    private static final int CAPTAIN_NETPICKER_DEMANDED = 5;
    /**
     * Public because a remote tweet badge is turned back into this much progress in updateBadges.
     */
    public static final int CAPTAIN_TWEET_DEMANDED = 3;
    private static final int CAPTAIN_HELPER_DEMANDED = 36;
    //***********
    public static String[] PARSE_BADGES_ID = {"SberacSiti1", "LovecPripojeni1", "Pomocnik1", "SberacSiti2", "Tweet", "Pomocnik2"};
    /**
     * The ordinals index mBadges, mBadgesProgress, PARSE_BADGES_ID and the bit positions used by
     * badgesToInt and intToBadges.
     */
    public static enum BADGES_ID{ BEGINNER_NETPICKER, BEGINNER_CONNECTIONHUNTER, BEGINNER_HELPER, CAPTAIN_NETPICKER, CAPTAIN_TWEET, CAPTAIN_HELPER };
    public static enum PAID_PRODUCTS_ID {PAID_PRODUCT_FREE_NETWORKS, PAID_PRODUCT_EXTENDED_NETWORKS };
    public static enum FEATURES_ID {FEATURE_NO_ADS, FEATURE_FREE_NETWORKS, FEATURE_EXTENDED_NETWORKS };

    private WificApp mApp=null;
    private boolean mBeginnerBadge=false;
    private boolean mCaptainBadge=false;
    /**
     * Both arrays stay null until updateBadges runs with a logged-in user, then hold one slot per
     * BADGES_ID ordinal.
     */
    private boolean[] mBadges=null;
    private int[] mBadgesProgress=null;
    private boolean mInit=false;

    //Produkty z vnitro aplikacniho obchodu - IAP
    private boolean mPaidFreeSites=false;
    /**
     * Loaded from preferences by init and set by buyProduct.
     */
    private boolean mPaidExtendedSites=false;

    /**
     * Matches case-insensitively and returns the constant at the same index, or null when no
     * remote name matches.
     */
    public static BADGES_ID convertBadgeFromString(String sbadge)
    {
        for (int i=0; i<PARSE_BADGES_ID.length; i++)
        {
            if (PARSE_BADGES_ID[i].equalsIgnoreCase(sbadge)) return BADGES_ID.values()[i];
        }
        return null;
    }
    /**
     * Any ordinal outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static String getParseBadgeID(int ordinal)
    {
        return PARSE_BADGES_ID[ordinal];
    }

    public WificProduct(WificApp app)
    {
        mApp=app;
        mInit=false;
    }

    /**
     * Aktualizace nabytych merit a zamerit/uzesu hracovi
     */
    public void updateBadges(WificActivity activity)
    {
        // With no logged-in user nothing is computed and both arrays may stay null.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            if (mBadges == null) mBadges = new boolean[BADGES_ID.values().length];
            if (mBadgesProgress == null) mBadgesProgress = new int[BADGES_ID.values().length];

            int freenets=0;//merity
            int allnets=0;
            ArrayList<WifiItem> userWifis = mApp.mParseDBHelper.getMyWifiList();
            if (userWifis!=null)
            {
                allnets=userWifis.size();
                for(int i=0; i<userWifis.size(); i++)
                {
                    WifiItem item = userWifis.get(i);
                    // Only networks without a password count toward the beginner net picker badge,
                    // while all of the user's networks count for the captain one.
                    if (item.noPassword) freenets++;
                }
            }
            int irun = 0;
            if (user.containsKey(Constants.USER_RUN_APP))
            {
                irun = user.getNumber(Constants.USER_RUN_APP).intValue();
            }
            int user_activity=0;
            if (user.containsKey(Constants.PARSE_USER_ACTIVITY))
                user_activity=user.getNumber(Constants.PARSE_USER_ACTIVITY).intValue();

            List<String> list = user.getList(Constants.USER_BADGES);
            // A tweet badge already stored remotely counts as the full 3 tweets, so a local count
            // of 1 becomes 3, while a local count of 5 stays 5.
            int iTweets = Math.max(mApp.mPrefs.getInt(Constants.PREFS_KEY_BADGE_TWEETS, 0), ((list != null) && list.contains(PARSE_BADGES_ID[BADGES_ID.CAPTAIN_TWEET.ordinal()]))?CAPTAIN_TWEET_DEMANDED:0);

            // Each slot takes the larger of the fresh count and the earlier value, so progress
            // never drops between calls even if the wifi list shrinks.
            mBadgesProgress[BADGES_ID.BEGINNER_NETPICKER.ordinal()]=Math.max(freenets, mBadgesProgress[BADGES_ID.BEGINNER_NETPICKER.ordinal()]);
            mBadgesProgress[BADGES_ID.BEGINNER_CONNECTIONHUNTER.ordinal()]=Math.max(irun, mBadgesProgress[BADGES_ID.BEGINNER_CONNECTIONHUNTER.ordinal()]);
            mBadgesProgress[BADGES_ID.BEGINNER_HELPER.ordinal()]=Math.max(user_activity, mBadgesProgress[BADGES_ID.BEGINNER_HELPER.ordinal()]);

            mBadgesProgress[BADGES_ID.CAPTAIN_NETPICKER.ordinal()]=Math.max(allnets, mBadgesProgress[BADGES_ID.CAPTAIN_NETPICKER.ordinal()]);
            mBadgesProgress[BADGES_ID.CAPTAIN_TWEET.ordinal()]=Math.max(iTweets, mBadgesProgress[BADGES_ID.CAPTAIN_TWEET.ordinal()]);
            // Both helper badges read the same activity counter, so 10 activities earn the
            // beginner helper badge (6) but not the captain one (36).
            mBadgesProgress[BADGES_ID.CAPTAIN_HELPER.ordinal()]=Math.max(user_activity, mBadgesProgress[BADGES_ID.CAPTAIN_HELPER.ordinal()]);

            // Runs before the checks below, so a badge already listed remotely is earned again
            // even when the local counts are lower.
            syncBadgesProgressWithRemote(mBadgesProgress, user.getList(Constants.USER_BADGES));//stahnou se navykove odznaky a doplnim progress na max

            //beginner
            mBadges[BADGES_ID.BEGINNER_NETPICKER.ordinal()]=checkBadge(BADGES_ID.BEGINNER_NETPICKER, mBadgesProgress[BADGES_ID.BEGINNER_NETPICKER.ordinal()]) ;
            mBadges[BADGES_ID.BEGINNER_CONNECTIONHUNTER.ordinal()]=checkBadge(BADGES_ID.BEGINNER_CONNECTIONHUNTER, mBadgesProgress[BADGES_ID.BEGINNER_CONNECTIONHUNTER.ordinal()]) ;
            mBadges[BADGES_ID.BEGINNER_HELPER.ordinal()]=checkBadge(BADGES_ID.BEGINNER_HELPER, mBadgesProgress[BADGES_ID.BEGINNER_HELPER.ordinal()]) ;

            //captain
            mBadges[BADGES_ID.CAPTAIN_NETPICKER.ordinal()]=checkBadge(BADGES_ID.CAPTAIN_NETPICKER, mBadgesProgress[BADGES_ID.CAPTAIN_NETPICKER.ordinal()]) ;
            mBadges[BADGES_ID.CAPTAIN_TWEET.ordinal()]=checkBadge(BADGES_ID.CAPTAIN_TWEET, mBadgesProgress[BADGES_ID.CAPTAIN_TWEET.ordinal()]) ;
            mBadges[BADGES_ID.CAPTAIN_HELPER.ordinal()]=checkBadge(BADGES_ID.CAPTAIN_HELPER, mBadgesProgress[BADGES_ID.CAPTAIN_HELPER.ordinal()]) ;

            // Once set, the level flags are not cleared by this method, so a later drop in
            // progress does not take a level back.
            if (mBadges[BADGES_ID.BEGINNER_NETPICKER.ordinal()] && mBadges[BADGES_ID.BEGINNER_CONNECTIONHUNTER.ordinal()] && mBadges[BADGES_ID.BEGINNER_HELPER.ordinal()]) mBeginnerBadge=true;
            // The preference is written only when it is not already true, which avoids a commit on
            // every update.
            if (mBeginnerBadge && !mApp.mPrefs.getBoolean(Constants.PREFS_KEY_BADGE_BEGINNER, false)) mApp.mPrefs.edit().putBoolean(Constants.PREFS_KEY_BADGE_BEGINNER, true).commit();
            if (mBadges[BADGES_ID.CAPTAIN_NETPICKER.ordinal()] && mBadges[BADGES_ID.CAPTAIN_TWEET.ordinal()] && mBadges[BADGES_ID.CAPTAIN_HELPER.ordinal()]) mCaptainBadge=true;
            if (mCaptainBadge && !mApp.mPrefs.getBoolean(Constants.PREFS_KEY_BADGES_CAPTAIN, false)) mApp.mPrefs.edit().putBoolean(Constants.PREFS_KEY_BADGES_CAPTAIN, true).commit();

            mInit=true;
            // Needs mBadges, which is allocated above, so it is called only inside the logged-in
            // branch.
            checkAndSaveBadges(user);
        }
    }

    /**
     * For each remote name found in the list, raises that slot to at least its demanded value,
     * e.g. a remote captain helper name lifts slot 5 from 10 to 36. The lookup uses contains, so
     * it is case-sensitive.
     */
    private void syncBadgesProgressWithRemote(int[] badgesProgress, List<Object> list)
    {
        if (list!=null)
        {
            for (int i=0; i<PARSE_BADGES_ID.length; i++)
            {
                if (list.contains(PARSE_BADGES_ID[i])) badgesProgress[i]=Math.max(badgesProgress[i], getDemandedValueFroBadge(BADGES_ID.values()[i]));
            }
        }
    }

    /**
     * Throws NullPointerException until updateBadges has allocated the progress array.
     */
    public int getBadgeProgress(BADGES_ID id)
    {
        return mBadgesProgress[id.ordinal()];
    }

    /**
     * For example 20 app runs against the 40 demanded gives 0.5, and any progress at or above the
     * demand gives 1.0.
     */
    public float getBadgeProgressRatio(BADGES_ID id)
    {
        int progress=getBadgeProgress(id);
        int demanded=getDemandedValueFroBadge(id);
        return getBadgeProgressRatioInternal(id, progress, demanded);
    }

    /**
     * Every constant has a case, so the default branch runs only if the enum gains a constant
     * without a case here.
     */
    public int getDemandedValueFroBadge(BADGES_ID id)
    {
        int demanded;
        switch(id)
        {
            case BEGINNER_NETPICKER: demanded=BEGINNER_NETPICKER_DEMANDED; break;
            case BEGINNER_CONNECTIONHUNTER: demanded=BEGINNER_CONNECTIONHUNTER_DEMANDED; break;
            case BEGINNER_HELPER: demanded=BEGINNER_HELPER_DEMANDED; break;
            case CAPTAIN_NETPICKER: demanded=CAPTAIN_NETPICKER_DEMANDED; break;
            case CAPTAIN_TWEET: demanded=CAPTAIN_TWEET_DEMANDED; break;
            case CAPTAIN_HELPER: demanded=CAPTAIN_HELPER_DEMANDED; break;
            default: throw new IndexOutOfBoundsException();
        }
        return demanded;
    }

    private float getBadgeProgressRatioInternal(BADGES_ID badge, int progress, int demanded) {
        // All demanded values are positive, so the division never divides by zero.
        return progress>=demanded?1.0f: (float)progress/(float)demanded;
    }

    /**
     * Uses the same thresholds as getDemandedValueFroBadge, so both must be changed together.
     */
    private boolean checkBadge(BADGES_ID id, int count)
    {
        boolean bRes=false;
        switch(id)
        {
            case BEGINNER_NETPICKER: bRes= (count>=BEGINNER_NETPICKER_DEMANDED); break;
            case BEGINNER_CONNECTIONHUNTER: bRes= (count>=BEGINNER_CONNECTIONHUNTER_DEMANDED); break;
            case BEGINNER_HELPER: bRes=(count>=BEGINNER_HELPER_DEMANDED); break;
            case CAPTAIN_NETPICKER:  bRes=(count>=CAPTAIN_NETPICKER_DEMANDED); break;
            case CAPTAIN_TWEET:  bRes=(count>=CAPTAIN_TWEET_DEMANDED); break;
            case CAPTAIN_HELPER:  bRes=(count>=CAPTAIN_HELPER_DEMANDED); break;
        }
        return bRes;
    }

    /**
     * Appends the remote name of each earned badge that is not yet in the user's list and saves
     * the user only when at least one name was added. Returns whether a save was issued. mBadges
     * must be allocated first.
     */
    public boolean checkAndSaveBadges(ParseUser user)
    {
        List<String> list = user.getList(Constants.USER_BADGES);
        boolean bSave=false;
        // A missing remote list is treated as empty, so every earned badge counts as new.
        if (list==null) list=new ArrayList<String>();
        for(int i=0; i<mBadges.length; i++)
        {
             if (mBadges[i])
             {
                 boolean bFound=false;
                 for(int j=0; j<list.size(); j++)
                 {
                     String sbadge=list.get(j);
                     // The comparison ignores case, so a remote name in other casing is not added
                     // a second time.
                     if (PARSE_BADGES_ID[i].equalsIgnoreCase(sbadge))
                     {
                         bFound=true;
                         break;
                     }
                 }
                 if (!bFound) { list.add(getParseBadgeID(i)); bSave=true; }
             }
        }
        if (bSave)
        {
            // addAllUnique merges the whole list into the field, skipping entries it already
            // holds.
            user.addAllUnique(Constants.USER_BADGES, list);
            ParseDBHelper.parseSaveUser(user);
        }
        return bSave;
    }

    public boolean[] getBadges()
    {
        // Returns a copy, so callers cannot change the stored flags, and it throws
        // NullPointerException before the first update.
        return mBadges.clone();
    }

    /**
     * Bit i maps to the badge with ordinal i, e.g. value 5 (binary 101) marks badges 0 and 2, and
     * bits above the sixth are ignored.
     */
    public static boolean[] intToBadges(int value)
    {
        int mult=1 << (BADGES_ID.values().length - 1);
        boolean[] res=new boolean[BADGES_ID.values().length];
        for (int i=res.length-1; i>=0; i--)
        {
            res[i]=(value & mult)!=0;
            mult>>=1;
        }
        return res;
    }

    /**
     * Inverse of intToBadges: badge i adds 2 to the power i, so earned badges 0 and 2 give 5, and
     * no array gives 0.
     */
    public int  badgesToInt()
    {
        int res=0;
        if (mBadges!=null && mBadges.length!=0)
        {
            int mult=1;
            for(int i=0; i<mBadges.length; i++)
            {
                if (mBadges[i]) res+=mult;
                mult*=2;
            }
        }
        return res;
    }

    /**
     * Ads go away with either purchase or the beginner level, free networks open with their
     * purchase or the captain level, and extended networks need their purchase.
     */
    public boolean hasFeature(FEATURES_ID feature)
    {
        boolean bRes=false;
        switch (feature)
        {
            case FEATURE_NO_ADS: bRes=(mPaidFreeSites || mPaidExtendedSites || mBeginnerBadge); break;
            case FEATURE_FREE_NETWORKS: bRes=(mPaidFreeSites || mCaptainBadge); break;
            case  FEATURE_EXTENDED_NETWORKS: bRes=mPaidExtendedSites; break;
        }
        return bRes;
    }

    /**
     * Reports only whether the feature was unlocked by a badge level, so FEATURE_EXTENDED_NETWORKS
     * always gives false.
     */
    public boolean hasBadge(FEATURES_ID feature)
    {
        boolean bRes=false;
        switch (feature)
        {
            case FEATURE_NO_ADS: bRes=mBeginnerBadge; break;
            case FEATURE_FREE_NETWORKS: bRes=mCaptainBadge; break;
        }
        return bRes;
    }

    /**
     * Reads the purchase flags through the activity's application, and a null activity or
     * application leaves the current flags unchanged.
     */
    public void init(WificActivity activity)
    {
        if (activity != null && activity.mApplication != null)
        {
            mPaidFreeSites = activity.mApplication.mPrefs.getBoolean("prefs_product_free_sites", false);
            mPaidExtendedSites = activity.mApplication.mPrefs.getBoolean("prefs_product_extended_sites", false);
        }
    }

    /**
     * Stores the flag in preferences before setting it in memory, so a later init restores the
     * purchase.
     */
    public void buyProduct(WificActivity activity, PAID_PRODUCTS_ID product)
    {
        if (activity != null && activity.mApplication != null)
        {
            switch (product)
            {
                case PAID_PRODUCT_FREE_NETWORKS:
                    activity.mApplication.mPrefs.edit().putBoolean("prefs_product_free_sites", true).commit();
                    mPaidFreeSites=true;
                    break;
                case PAID_PRODUCT_EXTENDED_NETWORKS:
                    activity.mApplication.mPrefs.edit().putBoolean("prefs_product_extended_sites", true).commit();
                    mPaidExtendedSites=true;
                    break;
                default: assert(false);
            }
        }
    }

    /**
     * Records each flagged purchase, then calls back the activity only when something was bought,
     * bSilent is false and the activity is not finishing.
     */
    public void setInAppProducts(WificActivity activity, boolean bFree, boolean bExtra, boolean bSilent)
    {
        if (activity != null)
        {
            if (bFree) buyProduct(activity, PAID_PRODUCTS_ID.PAID_PRODUCT_FREE_NETWORKS);
            if (bExtra) buyProduct(activity, PAID_PRODUCTS_ID.PAID_PRODUCT_EXTENDED_NETWORKS);
            if (!bSilent && activity!=null && !activity.isFinishing() &&  (bFree || bExtra) ) activity.afterSuccessMarketAction(bFree, bExtra);
        }
    }

    /**
     * Zeroes both progress arrays and resets the tweet count, level and purchase preferences, so
     * the next updateBadges rebuilds progress from fresh counts and the remote list.
     */
    public void deleteLocalBadges()
    {
        mBadges= new boolean[BADGES_ID.values().length];
        mBadgesProgress= new int[BADGES_ID.values().length];
        mApp.mPrefs.edit().putInt(Constants.PREFS_KEY_BADGE_TWEETS, 0).commit();
        mApp.mPrefs.edit().putBoolean(Constants.PREFS_KEY_BADGE_BEGINNER, false).commit();
        mApp.mPrefs.edit().putBoolean(Constants.PREFS_KEY_BADGES_CAPTAIN, false).commit();
        mApp.mPrefs.edit().putBoolean("prefs_product_free_sites", false).commit();
        mApp.mPrefs.edit().putBoolean("prefs_product_extended_sites", false).commit();
    }
}
