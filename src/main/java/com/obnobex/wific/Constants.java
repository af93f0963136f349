/*
 * Holds app-wide fixed values in one final class: build switches, key strings for preferences,
 * intent arguments, remote configuration and server-side record fields, analytics labels, numeric
 * limits and request codes. Apart from one private instance method, every member is static and is
 * read directly by other classes. The only mapping logic is getLoginTypeString, which turns a
 * LOGIN_TYPE into its string through LOGIN_TYPE_STR by ordinal, so the enum and the array must
 * keep the same order. DB_SEPARATOR is the field delimiter PasswordItem uses to write and split
 * its string form.
 */
package com.obnobex.wific;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

public final class Constants
{
	/**
	 * Compile-time switches, all false here; as static final boolean constants they are inlined
	 * into any class that reads them, so flipping one takes a rebuild of those classes rather than
	 * a runtime change.
	 */
	public static final boolean CREATE_DB = false;
	public static final boolean DRY_RUN = false;
	public static final boolean IS_BETA = false;
	public static final boolean SHOW_SPECIAL_NETWORKS_AS_ADS = false;
	public static final boolean IS_DEBUG = false;
	public static final boolean NO_DATE_RESTRICTION = false;

	public static final String SPECIAL_GPSTRING = "_gp_";

	public enum RENAME_TYPE_DEF
	{
		RENAME_WIFI,
		RENAME_DESC
	}

	public static final String RENAME_TYPE = "rename_type";
	
	public static final String EMAIL_ADDRESS = "android@contact.example";
	public static final String ARG_MARKET_PAGE = "arg_market_page";
	public static final String USER_AGREE_EULA = "schvalilPodminky01";

	public static final String PREFS_LAST_ZOOM = "prefs_last_zoom";
	public static final String KEY_IS_RATE = "is_rate";
	public static final String KEY_CHANGE_POSITION = "key_change_position";

    public static final String PREFS_ENABLE_CLUSTERING = "prefs_enable_clustering";

	public static final String NET_NO_PASS = "bezhesla";
	public static final String NET_CREATED_AT = "CreatedAt";
	public static final String NET_UPDATED_AT = "UpdatedAt";
	public static final String NET_PASSWORDS = "hesla";
	public static final String PARSE_ADDED_PASSWORDS = "PridanaHesla";
	public static final String PARSE_USER_ACTIVITY = "aktivita";

	/**
	 * Differs from USER_RATED_VERSION only in the case of its first letter; string keys are
	 * compared case-sensitively, so the two name different fields.
	 */
	public static final String PARSE_RATED_VERSION = "ohodnotilAndroidVerzi";
    public static final String KEY_PASS = "heslo";
    public static final String KEY_VOTES_POS = "plusu";
    public static final String KEY_VOTES_NEG = "minusu";
	public static final String USER_RATED_VERSION = "OhodnotilAndroidVerzi";
    protected static final long PREPOPULATED_DB_DATE = 1502652084467L;
    protected static final String PARSE_REDEEM_KEY = "code";
    public static final String PARSE_REDEEM_KEY_FREE_SITES = "freeSite";
    public static final String PARSE_REDEEM_KEY_EXTRA_SITES = "extraSite";
	public static final String USER_RUN_APP = "pustilAplikaci";
	
	/**
	 * QUERY_BASIC2 and QUERY_JINE both begin with QUERY_PREFIX, so a startsWith test on "W"
	 * matches either of them, while DELETED_NETWORKS_QUERY and the two REDEEM values do not.
	 */
	public static final String QUERY_BASIC2 = "WCZ";
	public static final String QUERY_JINE = "WJINE";
	public static final String QUERY_PREFIX = "W";
	public static final String DELETED_NETWORKS_QUERY = "DELETED";
	public static final String REDEEM_CODE_QUERY = "REDEEM";
	/**
	 * REDEEM_CODE_USED_QUERY begins with REDEEM_CODE_QUERY, so a startsWith test for "REDEEM"
	 * matches both; only an exact equals comparison tells them apart.
	 */
	public static final String REDEEM_CODE_USED_QUERY = "REDEEM_USED";
	

	public static final String USER_INVITED_TO_RATE = "bylVyzvanOhodnotitVerzi";
	public static final String USER_INVITED_TO_LIKE = "bylVyzvanLajkovat";

	public static final String ARG_SHOW_ON_MAP = "arg_show_on_map";
	public static final String ARG_LATITUDE = "arg_lat";
	public static final String ARG_LONGTITUDE = "arg_lon";
	public static final String ARG_LATLNG = "arg_latlng";
	public static final String ARG_ZOOM = "arg_zoom";
	public static final String KEY_SHOW_ON_MAP = "key_show_on_map";
	public static final String KEY_SHOW_ON_MAP_INFO = "pref_show_on_map_info";
	public static final float SHOW_ON_MAP_ZOOM = 16;

	public static final String PREFS_RATE = "prefs_rate";
	public static final String PREFS_LIKE = "prefs_like";
	public static final String PREFS_LAST_USERNAME = "prefs_last_username";

	public static final String URL_FB_LIKE = "https://www.facebook.com/wificapp";
	public static final String URL_APP_RATE = "http://play.google.com/store/apps/details?id=com.obnobex.wific";
	public static final String URL_EQS = "https://www.studio.example";

	/**
	 * Each value spells the name of a LOGIN_TYPE constant (TYPE_TWITTER is "TYPE_TW", TYPE_NORMAL
	 * is "TYPE_ACC"), so LOGIN_TYPE.valueOf on one of these strings returns the matching constant.
	 */
	public static final String TYPE_TWITTER = "TYPE_TW";
	public static final String TYPE_FB = "TYPE_FB";
	public static final String TYPE_NORMAL = "TYPE_ACC";
	public static final String TYPE_GPLUS = "TYPE_GPLUS";

	/**
	 * Must list the strings in LOGIN_TYPE declaration order, because getLoginTypeString indexes
	 * this array by ordinal; swapping two entries silently maps each enum constant to the other's
	 * string.
	 */
	public static String[] LOGIN_TYPE_STR = { TYPE_FB, TYPE_TWITTER,
			TYPE_NORMAL, TYPE_GPLUS };

	/**
	 * Declaration order is significant: ordinals 0 to 3 index LOGIN_TYPE_STR, so a constant added
	 * or moved here needs the same change there.
	 */
	public enum LOGIN_TYPE
	{
		TYPE_FB,
		TYPE_TW,
		TYPE_ACC,
		TYPE_GPLUS
	}

    /**
     * Neither separator contains a regex metacharacter, so String.split with them matches the text
     * literally; DB_SEPARATOR splits a PasswordItem string, and a password that itself contains
     * "__,__" produces extra parts and cannot be read back.
     */
    public static final String DB_ITEM_SEPARATOR = "__;__";
	public static final String DB_SEPARATOR = "__,__";
	/**
	 * Uppercase two-letter codes; String.equals and contains checks against these arrays are
	 * case-sensitive, so "cz" matches no entry.
	 */
	public static String[] DB_SUPPORTED_COUNTRIES = { "CZ", "CY", "AE", "AM", "AT", "AU", "AZ",
			"BA", "BE", "BG", "CA", "CH", "CL", "CN", "CO", "CR", "CV", "DE", "DK", "DO", "DZ", "EG",
			"ES", "FI", "FR", "GB", "GE", "GR", "HK", "HR", "HU", "ID", "IE", "IL", "IN", "IQ", "IR",
			"IT", "JP", "KH", "KR", "LK", "LU", "MA", "MD", "ME", "MT", "MU", "MV", "MX", "MY", "NG", "NO",
			"NX", "NZ", "PH", "PK", "PL", "PT", "QA", "RO", "RS", "RU", "SA", "SE", "SG", "SI", "SK", "TH",
			"TR", "TZ", "UA", "UK", "US", "VN", "YE", "ZA" };
	
	public static String[] SUPPORTED_COUNTRIES = { "CZ", "SK", "AT", "DE",
			"BG", "HR", "HU", "ES", "GR", "GB", "IT", "NL",
            "PL", "US" };

	public static String PREFS_USE_GA = "prefs_use_analytics";

	/**
	 * The GA_CAT_, GA_ACT_ and GA_LAB_ constants form three groups, and GA_ACT_FAILED and
	 * GA_LAB_FAILED share the value "failed", so the string alone does not show which group it
	 * came from.
	 */
	public static final String GA_CAT_LOCALDB = "local_db";
	public static final String GA_CAT_MARKET = "market";
	public static final String GA_CAT_WIFI = "wifi";
	public static final String GA_ACT_CONNECTED = "connected";
	public static final String GA_ACT_CONNECTING = "connecting";
	public static final String GA_ACT_FAILED = "failed";
	public static final String GA_ACT_PURCHASE = "purchase";
	public static final String GA_ACT_REDEEM = "redeem";
	public static final String GA_ACT_REPURCHASE = "repurchase";
	public static final String GA_ACT_STORE = "store";
	public static final String GA_ACT_UPDATE = "update";
	public static final String GA_LAB_EXTRA = "extra";
	public static final String GA_LAB_FAILED = "failed";
	public static final String GA_LAB_FREE = "free";
	public static final String GA_LAB_SUCCESS = "success";

	public static final String KEY_SIGN_IN = "signin";
	
	public static final String KEY_LOG_IN_TYPE = "login_type";
	public static final int MIN_PASSWORD_LENGTH = 3; 
	public static final int MAX_PASSWORD_LENGTH = 32; 

	public static final float CUSTOM_DIALOG_WIDTH = 0.8f;
	public static final int MIN_SEARCH_STRING_LENGTH = 1;
	public static final int MIN_STARTS_TO_ADS = 5;
	/**
	 * The default of 5 lies inside the upper bound of 50 set by MAX_CUSTOM_DISTANCE.
	 */
	public static final int DEFAULT_CUSTOM_DISTANCE = 5;
	public static final int MAX_CUSTOM_DISTANCE = 50;
	public static final int MAX_SEARCH_HISTORY = 6;
	public static final int MAX_STRING_LENGTH = 64;
	/**
	 * The three query sizes rise in steps: 200 for MAX_LOCAL_QUERY_SIZE, 500 for QUERY_SIZE, 1000
	 * for MAX_QUERY_SIZE.
	 */
	public static final int MAX_LOCAL_QUERY_SIZE = 200;
	public static final int MAX_QUERY_SIZE = 1000;
	public static final int QUERY_SIZE = 500;
	public static final int QUERY_MAX_SKIP = 10000;
	public static final int MIN_SSID_LENGTH = 2;
	public static final int MIN_BSSID_LENGTH = 3;
	public static final int PIN_OBJECTS_COUNT = 1000;
	public static final int PIN_OBJECTS_TRY_COUNT = 3;

	public static final String TAG = "wificApp";

    public static final String PREFS_LAST_SAVED_LOCATION_LAT = "wific_last_saved_location_lat";
	public static final String PREFS_LAST_SAVED_LOCATION_LON = "wific_last_saved_location_lon";
	public static final String PREFS_LAST_SAVED_LOCATION_TIME = "wific_last_saved_location_time";

    public static final String KEY_UPDATES_REQUESTED = "com.android.location.KEY_UPDATES_REQUESTED";

    /**
     * A value stored under one of these key strings is found again only by the exact same string,
     * so editing a value here separates it from data saved under the old text.
     */
    public static final String PREFS_KEY_LAST_UPDATE = "prefs_last_update";
	/**
	 * Ends in an underscore, as do PREFS_KEY_LAST_SEARCH_PREFIX and NETS_COUNT_PREFIX, leaving a
	 * clean boundary when a suffix is appended to build a per-item key.
	 */
	public static final String PREFS_KEY_LAST_UPDATE_COUNTRY = "prefs_last_counry_update_";
	public static final String PREFS_KEY_LAST_SEARCH_PREFIX = "prefs_search_";
	public static final String PREFS_KEY_LAST_SEARCH_INDEX = "prefs_search_index";
	public static final String PREFS_ADDED_WIFI = "prefs_added_wifi";
	public static final String PREFS_RATED_WIFI = "prefs_rated_wifi";
	public static final String PREFS_RUN_APP = "prefs_run_app";
	public static final String PREFS_USER_WIFI_DOWNLOADED = "prefs_user_wifi_downloaded";
	public static final String PREFS_ADS_RUN_APP = "prefs_ads_run_app";

	public static final String PREFS_EULA_ACCEPTED = "prefs_eula";
	public static final String PREFS_LAST_SKU = "prefs_last_sku";

	public static final String PREFS_LAST_SSID_ADDED = "prefs_last_ssid_added";

	public static final String PREFS_LAST_COUNTRY = "prefs_last_country";

	public static final String PREFS_LAST_CONFIG = "prefs_last_config";

	public static final String PREFS_LAST_COUNTRIES = "prefs_last_countries";

	public static final String PREFS_DISTANCE = "prefs_dist";

	public static final String PREFS_ALLOWED_DELETE_REQUEST_COUNT = "prefs_allowed_del_request_count";

	/**
	 * The two SKU strings reappear, in the same order, in INAPP_WIFIC_SKU.
	 */
	public static final String SKU_FREE_NETS = "wific_free_wifi";
	public static final String SKU_EXTRA_NETS = "wific_extended_wifi";

	public static final String PREFS_KEY_PRODUCT_FREE_SITES = "prefs_product_free_sites";
	public static final String PREFS_KEY_PRODUCT_EXTENDED_SITES = "prefs_product_extended_sites";

	public static final String PREFS_KEY_BADGE_BEGINNER = "prefs_badge_beginner";
	public static final String PREFS_KEY_BADGE_TWEETS = "prefs_badge_tweets";
	public static final String PREFS_KEY_BADGES_CAPTAIN = "prefs_badge_captain";

	public static final String PREFS_KEY_LAST_BADGES = "prefs_last_badges";
 	public static final String PREFS_KEY_LAST_DELETED = "prefs_last_deleted";

	public static final String PREFS_KEY_LAST_LOGIN_TYPE = "prefs_last_login_type";

	public static final String PARSE_SSID_RENAME = "PojmenovaneSSID";
	
	public static final double MAX_VALID_LOCATION_DISTANCE = 0.05;
	/**
	 * DateUtils.DAY_IN_MILLIS is 86,400,000, so UPDATE_TIME is one day in milliseconds.
	 */
	public static final long UPDATE_TIME = DateUtils.DAY_IN_MILLIS;
    /**
     * Five days: 5 × 86,400,000 = 432,000,000 milliseconds.
     */
    public static final long DELETE_TIME = 5 * DateUtils.DAY_IN_MILLIS;
	public static final long GAME_UPDATE_INTERVAL = 5000;
	public static final String NETS_COUNT_PREFIX = "net_count_";
	public static final String WIFI_ITEM = "wifi_item";
	public static final String SHARED_NETWORK = "pref_nets";
	public static final String SHARED_PREFERENCES = "prefs";


	/**
	 * The seven codes 11, 12, 13, 98, 99, 10001 and 10002 are all distinct, so a comparison
	 * against one of them never matches another; a new code must avoid these values.
	 */
	public static final int activityCodeFBLogin = 11;
    public static final int activityCodeGMailLogin = 13;
    public static final int activityCodeTwLogin = 12;
    public static final int activityCodeShare = 98;
	public static final int activityCodeTweet = 99;

    public static final int activityCodeMarket = 10001;
    public static final int activityRequestPermission = 10002;

	public static final int MAX_AGE_LOCATION = 3;
	/**
	 * Default of 4 for the count that PREFS_ALLOWED_DELETE_REQUEST_COUNT and
	 * CONFIG_ALLOWED_DELETE_REQUEST_COUNT name as keys.
	 */
	public static final int DEFAULT_ALLOWED_DELETE_REQUEST_COUNT = 4;

	public static final String CONFIG_FORBIDDEN_SSID_PREFIX = "forbiddenSSIDPrefix";
	public static final String CONFIG_FORBIDDEN_BSSID_PREFIX = "forbiddenBSSIDPrefix";
	public static final String CONFIG_ALLOWED_DELETE_REQUEST_COUNT = "androidAllowedDeleteRequestCount";
	public static final String CONFIG_SUPPORTED_COUNTRIES = "supportedCountries";

	public static final String USER_WIFI_DISTANCE_TO = "zobrazovatDoVzdalenosti";
	/**
	 * Same key string "country" as NET_COUNTRY; the two constants are separate names for one
	 * value.
	 */
	public static final String USER_COUNTRY = "country";
	public static final String USER_PLATFORM = "Platform";
	public static final String USER_IS_ADMIN = "isAdmin";
	public static final String USER_BOUGHT_EXTRA_SITE = "koupilExtraSite";
	public static final String USER_BOUGHT_FREE_SITE = "koupilFreeSite";
	public static final String USER_COUNTRIES = "countries";
	public static final String USER_CAN_EDIT = "canEdit";
	public static final String USER_BADGES = "badges";

	public static final String NET_SSID = "SSID";
	public static final String NET_BSSID = "BSSID";
	public static final String NET_OBJECT_ID = "objectId";

	public static final String NET_VENUE_ID = "venueId";
	public static final String NET_USER_NAME = "username";
	public static final String NET_LAST_UPDATE = "lastUpdate";
	public static final String NET_TO_DELETE = "pocetPozadavkuNaSmazani";
	public static final String NET_EXTRA = "jeExtraSit";
	public static final String NET_WIFI_ADDED_BY_USER = "uzivatelska";
    
    public static final String NET_NAME = "name";
    public static final String NET_USER_ID = "userId";
    public static final String NET_GEOPOINT = "GeoPoint";
    public static final String NET_COUNTRY = "country";


    public static final LatLng DEFAULT_LOCATION = new LatLng(50.083087, 14.415196);
    public static final String ARG_WIFI_COUNTRY = "arg_wifi_country";
    public static final String ARG_WIFI_ID = "arg_wifi_id";
    public static final String CONFIG_FORCE_UPDATE_LAST_VERSION = "androidForcingUpdateLastVersion";
    public static final String CONFIG_FORCE_UPDATE = "androidForcingUpdate";
    public static final String FRAGMENT_INITIAL_KEY_ACTION = "initial_action";
    public static final String FRAGMENT_INITIAL_VAL_DOWNLOAD = "download_db";
	public static final String FRAGMENT_INITIAL_VAL_FETCH = "fetch_local";
	public static final double MAX_DISTANCE_TO_TEST_DUPLICATES = 1.0;

    public static final float DEFAULT_USER_ZOOM = 20f;
    public static final float DEFAULT_ZOOM = 15f;

	public static final int MAX_ITEMS_WIFI_ADAPTER = 40;
	public static final int MAX_WIFI_ITEMS_ON_MAP = 500;

	public static final int RUN_2_RATE = 7;
	/**
	 * Derived from RUN_2_RATE: 7 − 3 = 4, so changing RUN_2_RATE moves this threshold by the same
	 * amount.
	 */
	public static final int RUN_2_LIKE = RUN_2_RATE - 3;

	public static final int ERROR_GOOGLE_PLAY_NOT_PREPARED = 3;

	/**
     * LOGS
     */
	public static final String LOG_DIR = "/Wific/Log";
	/**
	 * Positional format string: String.format(LOG_FILE, "a", "b") yields "Wific_va__b.log", the
	 * first argument after the "v" and the second after the double underscore.
	 */
	public static final String LOG_FILE = "Wific_v%1$s__%2$s.log";
	public static final int LOG_LEVEL = Log.DEBUG;

    public enum PRODUCTS
	{
		PRODUCT_FREE_NETS,
		PRODUCT_EXTRA_NETS,
	}

	/**
	 * Listed in the same order as PRODUCTS, so index i holds the SKU for the constant whose
	 * ordinal is i.
	 */
	public static final String[] INAPP_WIFIC_SKU = {Constants.SKU_FREE_NETS, Constants.SKU_EXTRA_NETS};

	/**
	 * Seven string resource ids in a fixed order; an index into this array picks one of them, so
	 * reordering entries changes which text a given index yields.
	 */
	public static final int[] SUGGEST_TO_REMOVE_LIST = {
			R.string.wifi_suggest_to_delete_not_exists,
			R.string.wifi_suggest_to_delete_duplicity,
			R.string.wifi_suggest_to_delete_provider,
			R.string.wifi_suggest_to_delete_movable,
			R.string.wifi_suggest_to_delete_paying_hotspot,
			R.string.wifi_suggest_to_delete_scam,
			R.string.wifi_suggest_to_delete_other_reason,
	};

	public static final String PARSE_REDEEM_KEY_USED_BY_EMAIL = "email";

	/**
	 * Looks the string up by ordinal, e.g. TYPE_ACC has ordinal 2 and returns "TYPE_ACC"; a null
	 * argument throws NullPointerException on the ordinal call.
	 */
	public static String getLoginTypeString( LOGIN_TYPE type )
	{
		return LOGIN_TYPE_STR[type.ordinal()];
	}

	private String generateSecureRandom()
	{
		UUID id = UUID.randomUUID();
		return id.toString();
	}

}
