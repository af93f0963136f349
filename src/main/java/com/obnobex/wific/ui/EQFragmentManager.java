/*
 * Creates and displays the app's screens, child screens, dialogs and toasts for one
 * FragmentActivity. Top-level screens are chosen by FragmentsID: getFragment builds the fragment
 * with its arguments, and showFragment swaps it into R.id.main_container under a tag looked up by
 * the enum's ordinal, recording the id on success. The dialog helpers each build a dialog
 * fragment, attach the WifiItem and flags as arguments and show it under a fixed tag. Screen
 * swaps, toasts and error dialogs first check that the activity is still reachable through a
 * static weak reference and is not finishing.
 */
package com.obnobex.wific.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.ResetPasswordFragment;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.gps.EQErrorDialogFragment;
import com.obnobex.wific.ui.dialogs.RedeemDialog;
import com.obnobex.wific.ui.dialogs.SendEmailDialog;
import com.obnobex.wific.ui.dialogs.WifiAddPasswordDialogFragment;
import com.obnobex.wific.ui.dialogs.WifiDetailDialogFragment;
import com.obnobex.wific.ui.dialogs.WifiDetailTechnicalDialogFragment;
import com.obnobex.wific.ui.dialogs.WifiModifyDialogFragment;
import com.obnobex.wific.ui.dialogs.WifiRenameDialogFragment;

import java.lang.ref.WeakReference;

public class EQFragmentManager {
	/**
	 * Indexed by FragmentsID ordinal, so its order and length must match the enum:
	 * FRAGMENT_FORCE_UPDATE, ordinal 11, maps to "wific_force_update", and an enum constant beyond
	 * the array's end makes getFragmentScreenString throw ArrayIndexOutOfBoundsException.
	 */
	static String[] FragmentsString = { "wific_init", "wific_login", "wific_singin", "wific_reset_pass", "wific_main",
			"wific_wifi", "wific_gps", "wific_policy", "wific_fetch_local", "wific_like", "wific_rate",
			"wific_force_update", "wific_login_fb", "wific_login_gplus", "wific_download_db" };

	public static enum FragmentsID {
		FRAGMENT_INITIAL, FRAGMENT_LOGIN, FRAGMENT_SIGNIN, FRAGMENT_RESET_PASSWORD, 
		FRAGMENT_MAIN, FRAGMENT_WIFI, FRAGMENT_GPS, FRAGMENT_POLICY, FRAGMENT_FETCH_LOCAL, 
		FRAGMENT_LIKE, FRAGMENT_RATE, FRAGMENT_FORCE_UPDATE, FRAGMENT_LOGIN_FB, FRAGMENT_LOGIN_GPLUS, 
		FRAGMENT_DOWNLOAD_DB
	}

	public static enum ChildFragmentsID {
		FRAGMENT_CLOSEST, FRAGMENT_MAP, FRAGMENT_ADD_WIFI, FRAGMENT_SETTINGS
	}

	
	static String getFragmentScreenString(FragmentsID fragmentID) {
		return FragmentsString[fragmentID.ordinal()];
	}

	/**
	 * Static, so each new EQFragmentManager replaces the reference that every instance checks;
	 * mActivity keeps a strong reference to the activity this instance was built with.
	 */
	private static WeakReference<FragmentActivity> wActivity = null;
	/**
	 * Null until a showFragment commit returns without throwing.
	 */
	private FragmentsID lastFragment;
	private FragmentManager fragmentManager;
	FragmentActivity mActivity;

	public EQFragmentManager(FragmentActivity activity) {
		mActivity = activity;
		wActivity = new WeakReference<FragmentActivity>(activity);
		lastFragment = null;
		fragmentManager = mActivity.getSupportFragmentManager();
	}

	public Fragment getFragment(FragmentsID fragmentID) {
		Fragment fragment = null;
		// One bundle per call; only the cases that call setArguments pass it on, so INITIAL, MAIN
		// and the other plain screens get no arguments.
		Bundle bundle = new Bundle();
		switch (fragmentID) {
		case FRAGMENT_INITIAL:
			fragment = new InitialFragment();
			break;
		// The three login variants differ only in KEY_LOG_IN_TYPE; FRAGMENT_SIGNIN sets
		// KEY_SIGN_IN true and puts no login type.
		case FRAGMENT_LOGIN:
			bundle.putBoolean(Constants.KEY_SIGN_IN, false);
			bundle.putString(Constants.KEY_LOG_IN_TYPE, Constants.TYPE_NORMAL);
			fragment = new LoginFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_LOGIN_FB:
			bundle.putBoolean(Constants.KEY_SIGN_IN, false);
			bundle.putString(Constants.KEY_LOG_IN_TYPE, Constants.TYPE_FB);
			fragment = new LoginFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_LOGIN_GPLUS:
			bundle.putBoolean(Constants.KEY_SIGN_IN, false);
			bundle.putString(Constants.KEY_LOG_IN_TYPE, Constants.TYPE_GPLUS);
			fragment = new LoginFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_SIGNIN:
			bundle.putBoolean(Constants.KEY_SIGN_IN, true);
			fragment = new LoginFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_RESET_PASSWORD:
			fragment = new ResetPasswordFragment();
			break;
		case FRAGMENT_MAIN:
			fragment = new MainFragment();
			break;
		case FRAGMENT_WIFI:
			fragment = new WifiFragment();
			break;
		case FRAGMENT_GPS:
			fragment = new GPSFragment();
			break;
		case FRAGMENT_POLICY:
			fragment = new PolicyFragment();
			break;
		// Fetch-local and download-db reuse InitialFragment and select its action through
		// FRAGMENT_INITIAL_KEY_ACTION; FRAGMENT_INITIAL itself carries no action.
		case FRAGMENT_FETCH_LOCAL:
			bundle.putString(Constants.FRAGMENT_INITIAL_KEY_ACTION, Constants.FRAGMENT_INITIAL_VAL_FETCH);
			fragment = new InitialFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_DOWNLOAD_DB:
			bundle.putString(Constants.FRAGMENT_INITIAL_KEY_ACTION, Constants.FRAGMENT_INITIAL_VAL_DOWNLOAD);
			fragment = new InitialFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_LIKE:
			bundle.putBoolean(Constants.KEY_IS_RATE, false);
			fragment = new LikeRateFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_RATE:
			bundle.putBoolean(Constants.KEY_IS_RATE, true);
			fragment = new LikeRateFragment();
			fragment.setArguments(bundle);
			break;
		case FRAGMENT_FORCE_UPDATE:
			fragment = new ForceUpdateFragment();
			break;
		// Every current constant has its own case, so this branch applies only to a constant
		// without one.
		default:
			fragment = new InitialFragment();
			break;
		}
		return fragment;
	}

	/**
	 * Returns null when the weak reference has been cleared or the commit throws; the fragment is
	 * built before either check.
	 */
	public Fragment showFragment(FragmentsID fragmentID) {
		Fragment fragment = null;
		Fragment newFragment = null;
		boolean bok = true;
		newFragment = getFragment(fragmentID);

		FragmentActivity activity = wActivity.get();
		if (activity != null) {
			// When mActivity is finishing, no transaction is made and lastFragment is unchanged,
			// but bok stays true, so the new fragment is still returned.
			if (!mActivity.isFinishing()) {
				try {
					// replace removes whatever is in the main container; commit can throw
					// IllegalStateException once the activity has saved its state, and that is
					// caught below.
					fragmentManager.beginTransaction()
							.replace(R.id.main_container, newFragment, getFragmentScreenString(fragmentID)).commit();
					// Set only after commit returns, so getLastFragmentID gives the last screen
					// whose transaction was committed.
					lastFragment = fragmentID;
				} catch (Exception e) {
					e.printStackTrace();
					bok = false;
				}
			}
			if (bok) {
				fragment = newFragment;
			}
		}

		return fragment;
	}

	public FragmentsID getLastFragmentID() {
		return lastFragment;
	}

	public WifiDetailDialogFragment showWifiDetailDialog(WifiItem item, boolean bShowOnMap, boolean bIncludeChangePosition, 
			WifiDetailDialogFragment.EQDialogOnFinishListener listener) {
		WifiDetailDialogFragment wifiDetailDialogFragment = new WifiDetailDialogFragment();
		wifiDetailDialogFragment.setCancelable(true);
		if (listener != null) {
			wifiDetailDialogFragment.setOnFinishListener(listener);
		}
		Bundle args = new Bundle();
		args.putParcelable(Constants.WIFI_ITEM, item);
		args.putSerializable(Constants.KEY_SHOW_ON_MAP, bShowOnMap);
		args.putSerializable(Constants.KEY_CHANGE_POSITION, bIncludeChangePosition);
		wifiDetailDialogFragment.setArguments(args);
		wifiDetailDialogFragment.show(fragmentManager, "wifi_detail_dialog");
		return wifiDetailDialogFragment;
	}

	public WifiDetailTechnicalDialogFragment showWifiTechnicalDetailDialog(WifiItem item) {
		WifiDetailTechnicalDialogFragment wifiDetailTechnicalDialogFragment = new WifiDetailTechnicalDialogFragment();
		wifiDetailTechnicalDialogFragment.setCancelable(true);
		Bundle args = new Bundle();
		args.putParcelable(Constants.WIFI_ITEM, item);
		wifiDetailTechnicalDialogFragment.setArguments(args);
		wifiDetailTechnicalDialogFragment.show(fragmentManager, "wifi_technical_detail_dialog");
		return wifiDetailTechnicalDialogFragment;
	}

	public WifiModifyDialogFragment showWifiModifyDialog(WifiItem item, boolean bIncludeChangePosition) {
		WifiModifyDialogFragment wifiModifyDialogFragment = new WifiModifyDialogFragment();
		wifiModifyDialogFragment.setCancelable(true);
		Bundle args = new Bundle();
		args.putParcelable(Constants.WIFI_ITEM, item);
		args.putSerializable(Constants.KEY_CHANGE_POSITION, bIncludeChangePosition);
		wifiModifyDialogFragment.setArguments(args);
		wifiModifyDialogFragment.show(fragmentManager, "wifi_modify_dialog");
		return wifiModifyDialogFragment;
	}

	public WifiRenameDialogFragment showWifiRenameDialog(WifiItem item) {
		WifiRenameDialogFragment wifiRenameDialogFragment = new WifiRenameDialogFragment();
		wifiRenameDialogFragment.setCancelable(true);
		Bundle args = new Bundle();
		args.putParcelable(Constants.WIFI_ITEM, item);
		// The same dialog class handles both renames; the RENAME_TYPE ordinal, RENAME_WIFI here
		// and RENAME_DESC in showDescRenameDialog, tells the two apart.
		args.putInt(Constants.RENAME_TYPE, Constants.RENAME_TYPE_DEF.RENAME_WIFI.ordinal());
		wifiRenameDialogFragment.setArguments(args);
		wifiRenameDialogFragment.show(fragmentManager, "wifi_rename_dialog");
		return wifiRenameDialogFragment;
	}
	
	public WifiRenameDialogFragment showDescRenameDialog(WifiItem item) {
		WifiRenameDialogFragment descRenameFragment = new WifiRenameDialogFragment();
		descRenameFragment.setCancelable(true);
		Bundle args = new Bundle();
		args.putParcelable(Constants.WIFI_ITEM, item);
		args.putInt(Constants.RENAME_TYPE, Constants.RENAME_TYPE_DEF.RENAME_DESC.ordinal());
		descRenameFragment.setArguments(args);
		descRenameFragment.show(fragmentManager, "desc_rename_dialog");
		return descRenameFragment;
	}

	public WifiAddPasswordDialogFragment showWifiAddPasswordDialog(WifiItem item) {
		WifiAddPasswordDialogFragment wifiAddPasswordDialogFragment = new WifiAddPasswordDialogFragment();
		wifiAddPasswordDialogFragment.setCancelable(true);
		Bundle args = new Bundle();
		args.putParcelable(Constants.WIFI_ITEM, item);
		wifiAddPasswordDialogFragment.setArguments(args);
		wifiAddPasswordDialogFragment.show(fragmentManager, "wifi_add_password_dialog");
		return wifiAddPasswordDialogFragment;
	}

	/**
	 * Item actions depend on the order of Constants.SUGGEST_TO_REMOVE_LIST. Every index calls
	 * suggestToDelete, passing true only for index 2.
	 */
	public AlertDialog showSuggestToDeleteDialog(final WifiItem item) {
		// Built on mActivity rather than the weak reference; the item texts come from
		// getCommandListSuggestToDelete, so item positions line up with
		// Constants.SUGGEST_TO_REMOVE_LIST.
		AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
		b.setTitle(R.string.wifi_suggest_to_delete);

		b.setNegativeButton(mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		String[] list = getCommandListSuggestToDelete();

		b.setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				default:
					// The host must be a WificActivity, or the cast throws ClassCastException; the
					// null check covers a null mActivity.
					WificActivity activity = (WificActivity) mActivity;
					if (activity != null) {
						activity.suggestToDelete(item, which == 2);
					}
					break;
				}

				// Dismissed after the action runs, whichever item was picked.
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
		return dialog;
	}

	private String[] getCommandListSuggestToDelete() {
		// Same length and order as the constants array, with each resource id resolved to its
		// text; an empty constants array gives a dialog with no items.
		String[] result = new String[Constants.SUGGEST_TO_REMOVE_LIST.length];
		for (int i = 0; i < Constants.SUGGEST_TO_REMOVE_LIST.length; i++) {
			result[i] = mActivity.getString(Constants.SUGGEST_TO_REMOVE_LIST[i]);
		}
		return result;
	}

	/**
	 * Uses the caller's fragment manager, which shadows the field and may differ from the
	 * activity's own; the int tag becomes a string, so 2 becomes "2". Returns true only if commit
	 * returned without throwing.
	 */
	public boolean showChildFragment(FragmentManager fragmentManager, Fragment fragment, int tag) {

		FragmentActivity activity = wActivity.get();
		if (activity != null && !activity.isFinishing()) {
			try {
				fragmentManager.beginTransaction().replace(R.id.container, fragment, "" + tag).commit();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;

	}
	
	public void showUpdateDoneToast(int updatedCount, int addedCount){
		FragmentActivity activity = wActivity.get();
		if (activity != null && !activity.isFinishing()) {
			// Only updatedCount is passed to the format of update_done_with_data2.
			String message = String.format(activity.getString(R.string.update_done_with_data2), updatedCount);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	}

	public void showPinDoneToast(boolean bSuccess) {
		FragmentActivity activity = wActivity.get();
		// A failed pin shows no toast at all.
		if (activity != null && !activity.isFinishing() && bSuccess) {
			Toast.makeText(activity, activity.getString(R.string.pin_done), Toast.LENGTH_LONG).show();
		}
	}	
	
	public SendEmailDialog showSendEmailDialog() {
		SendEmailDialog sendEmailDialog = new SendEmailDialog();
		sendEmailDialog.setCancelable(true);
		Bundle args = new Bundle();
		sendEmailDialog.setArguments(args);
		sendEmailDialog.show(fragmentManager, "send_email_dialog");
		return sendEmailDialog;
	}
	
	public PostMarketDialog showPostMarketDialog() {
		PostMarketDialog postMarketDialog = new PostMarketDialog();
		postMarketDialog.setCancelable(true);
		Bundle args = new Bundle();
		postMarketDialog.setArguments(args);
		postMarketDialog.show(fragmentManager, "post_market_dialog");
		return postMarketDialog;	
	}

	public void showError(EQErrorDialogFragment errorFragment, String tag) {
		// Shown on the support fragment manager of the activity held by the weak reference, not on
		// the manager captured at construction.
		if (((wActivity.get() != null) && !wActivity.get().isFinishing())) {
			errorFragment.show(wActivity.get().getSupportFragmentManager(), tag);
		}
	}
	
	public RedeemDialog showRedeemDialog(){
		RedeemDialog redeemDialog = new RedeemDialog();
		redeemDialog.setCancelable(true);
		Bundle args = new Bundle();
		redeemDialog.setArguments(args);
		redeemDialog.show(fragmentManager, "redeem_dialog");
		return redeemDialog;	
	}
	
	
}
