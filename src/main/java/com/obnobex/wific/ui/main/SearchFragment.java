/*
 * Looks up saved networks in a local database, either by the text the user types or, when that
 * text is too short, by the SSIDs and BSSIDs from a fresh Wi-Fi scan. Each lookup runs on a new
 * background thread and passes every database row through addToList, which filters by delete count
 * and product features and merges duplicates. The finished list goes to the adapter on the UI
 * thread, where enableSearch(true) ends the searching state. Typed searches are stored in shared
 * preferences as numbered string slots plus a last-index key, which readHistory, saveHistory and
 * fillHistory keep in step with the row of tappable history labels. The fragment registers itself
 * with its activity while its view exists.
 */
package com.obnobex.wific.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.R;
import com.obnobex.wific.SearchAdapter;
import com.obnobex.wific.SearchItem;
import com.obnobex.wific.WifiItem;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificApp;
import com.obnobex.wific.WificProduct;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment 
{		
	private Button buttonStartSearch;
	private EditText editTextSearch;
	private LinearLayout llSearchPB;
	private LinearLayout llLastSearch;
	private TextView tvHistory;
	private ListView listViewSearchResult;
	private TextView textViewNoResults;
	private SearchAdapter searchAdapter;
	/**
	 * One listener shared by every history label; the label's tag holds the search text to run.
	 */
	private View.OnClickListener historyListener;
	/**
	 * Rows whose toRemove count is above this are dropped in addToList; the value is replaced from
	 * preferences in onCreateView.
	 */
	private int mMaxDeleteRequests = Constants.DEFAULT_ALLOWED_DELETE_REQUEST_COUNT;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View searchView = inflater.inflate(R.layout.fragment_search, container, false);
		
		// The activity holds this reference until onDestroyView clears it.
		WificActivity activity = (WificActivity) getActivity();
		if (activity != null)
			activity.setSearchFragment(this);
		
		WificApp app = (WificApp) getActivity().getApplication();
		mMaxDeleteRequests = app.mPrefs.getInt(Constants.PREFS_ALLOWED_DELETE_REQUEST_COUNT, Constants.DEFAULT_ALLOWED_DELETE_REQUEST_COUNT);
	
		historyListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHistory(v.getTag());	
			}};
		
		editTextSearch = (EditText)searchView.findViewById(R.id.editTextSearch);
		// A key-down Enter runs the same path as tapping the button, and returning true consumes
		// the key event.
		editTextSearch.setOnKeyListener(new View.OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
		        {
		            buttonStartSearch.performClick();
		            return true;
		        }
		        return false;
		    }
	    });
		
		llSearchPB = (LinearLayout) searchView.findViewById(R.id.llSearchPB);
		llSearchPB.setVisibility(View.GONE);
	
		buttonStartSearch = (Button)searchView.findViewById(R.id.buttonStartSearch);
		buttonStartSearch.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				String searching = editTextSearch.getText().toString();
				// Empty text or text shorter than MIN_SEARCH_STRING_LENGTH is not searched as
				// text; it triggers a search by the networks currently in range.
				if (searching == null || searching.length() < Constants.MIN_SEARCH_STRING_LENGTH)
				{
					WificApp app = (WificApp) getActivity().getApplication();
					// Scanning needs Wi-Fi, so with Wi-Fi off only a toast is shown and the button
					// keeps its idle state.
					if (!app.isWifiTurnedOn())
					{
						Toast.makeText(getActivity(), getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
					}
					else
					{
						// The searching state stays on through the scan and the lookup; the
						// doSearch result callback turns it off again.
						enableSearch(false);
						app.startScan(new FinishListener() 
						{
							@Override
							public void onDone(List<ScanResult> scanResults) 
							{
								// A null scan result starts no search and gives the button back.
								if (scanResults != null)
								{				
									ArrayList<String> bssids = new ArrayList<String>();
									ArrayList<String> ssids = new ArrayList<String>();		
	
									// SSID and BSSID are checked separately, so one scan entry can
									// feed one list and not the other. Repeated names are not
									// removed here; their rows are merged later by addToList.
									for (int i = 0; i < scanResults.size(); i++)
									{
										ScanResult scan = scanResults.get(i);
										if (scan != null && scan.SSID != null && !scan.SSID.isEmpty())
											ssids.add(scan.SSID);
										if (scan != null && scan.BSSID != null && !scan.BSSID.isEmpty())
											bssids.add(scan.BSSID);
									}
								
									doSearch(ssids, bssids);
								}
								else
									enableSearch(true);
							}});		
					}
				}
				else
				{
					enableSearch(false);
					doSearch(searching);
				}
			}});

		listViewSearchResult = (ListView)searchView.findViewById(R.id.listViewSearchResult);

		// One adapter lives for the whole view; every finished search replaces its content through
		// setResult.
		searchAdapter = new SearchAdapter(activity);
		
		listViewSearchResult.setAdapter(searchAdapter);

		textViewNoResults = (TextView)searchView.findViewById(R.id.textViewNoResults);
		textViewNoResults.setVisibility(View.GONE);
		
		tvHistory = (TextView)searchView.findViewById(R.id.tvHistory);
		llLastSearch = (LinearLayout)searchView.findViewById(R.id.llLastSearch);
		
		// The history row is filled from preferences and stays visible until the first search
		// hides it.
		fillHistory(llLastSearch);
		showHistory(true);

		// Asks for the soft keyboard so typing can start at once; enableSearch(false) hides it
		// when a search begins.
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		
		return searchView;
	}

	/**
	 * Runs a stored search. Any tag that is not a String is ignored. Because doSearch records the
	 * text again, the entry becomes the newest in history.
	 */
	protected void onClickHistory(Object tag)
	{
		if (tag instanceof String)
		{
			String text = (String)tag;
	
			enableSearch(false);
			editTextSearch.setText(text);
			doSearch(text);
		}
	}

	/**
	 * Called from scan and worker-thread callbacks that can arrive after the fragment is detached,
	 * where getString and getActivity would fail, hence the isAdded guard. Disabling shows the
	 * searching label, removes the icon, shows the progress bar and hides the keyboard.
	 */
	protected void enableSearch(boolean bEnable)
	{
		if (!isAdded())
			return;
		
		if (!bEnable && editTextSearch != null)
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
		}
		buttonStartSearch.setText(bEnable ? getString(R.string.search) : getString(R.string.searching));
		// A resource id of 0 clears the left icon.
		buttonStartSearch.setCompoundDrawablesWithIntrinsicBounds(bEnable ? android.R.drawable.ic_menu_search : 0, 0, 0, 0);
		buttonStartSearch.setEnabled(bEnable);
		llSearchPB.setVisibility(bEnable ? View.GONE : View.VISIBLE);
	}
	
	private void doSearch(final ArrayList<String> ssids, final ArrayList<String> bssids) 
	{
		if (!isAdded())
			return;

		showHistory(false);
		// The count covers only non-empty SSIDs; for example, a scan of 5 entries that includes
		// one with an empty SSID reports 4.
		Toast.makeText(getActivity(), String.format(getString(R.string.nets_scanned), ssids.size()), Toast.LENGTH_LONG).show();

		Runnable searchRunnable = new Runnable() {
		    @Override
		    public void run() 
		    {
		    	// Runs on the worker thread. The activity is read again here so that a search
		    	// whose screen is already closing does nothing.
		    	WificActivity activity = (WificActivity) getActivity();
		        if (activity == null || activity.isFinishing())
		        	return;

		        final ArrayList<SearchItem> slist = new ArrayList<SearchItem>();

		        WificProduct product = activity.getProduct();
		        boolean bNoPassNets = false;
		        boolean bExtraNets = false;
		        if (product != null)
		        {
		        	bNoPassNets = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS);
		        	bExtraNets = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS);
		        }

		        WificApp app = activity.getWificApplication();
				ArrayList<WifiItem> list;

				//search by SSID:
				for (int i = 0; i < ssids.size(); i++)
				{
					// Each SSID is queried, then each BSSID. A row returned by both queries is
					// added once, because the second time findExisting finds it and addToList only
					// sets its match flag.
					list = app.mParseDBHelper.getNetworksWithSSID(ssids.get(i));
					if (list != null)
					{
						for (int j = 0; j < list.size(); j++)
						{
							addToList(bNoPassNets, bExtraNets, list.get(j), slist);
						}
					}
				}

				//search by BSSID:
				for (int i = 0; i < bssids.size(); i++)
				{
					list = app.mParseDBHelper.getNetworksWithBSSID(bssids.get(i));
					if (list != null)
					{
						for (int j = 0; j < list.size(); j++)
						{
							addToList(bNoPassNets, bExtraNets, list.get(j), slist);
						}
					}
				}
				
		        // The check repeats because the database queries may take a while, and the
		        // activity can start finishing in the meantime.
		        if (activity != null && !activity.isFinishing()) 
		        {
		        	// The adapter and views may only be changed on the UI thread;
		        	// enableSearch(true) there restores the button after the results are shown.
		        	activity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() 
			            {
							if (searchAdapter != null)
							{
								searchAdapter.setResult(slist);								
								updateEmptyText();
								enableSearch(true);
							}
			            }});
		        }
		    }};
		    
		new Thread(searchRunnable).start();
	}

	/**
	 * Drops null rows and rows with too many delete requests. For example, with a limit of 3, a
	 * row with toRemove 4 is skipped and one with 3 is kept. A row equal to one already in slist
	 * only sets that item's match flag instead of adding a second entry.
	 */
	private void addToList(boolean bNoPassNets, boolean bExtraNets, WifiItem item, ArrayList<SearchItem> slist)
	{
		if (item == null || slist == null)
			return;
		if (item.toRemove > mMaxDeleteRequests)
			return;
		
		SearchItem dupl = findExisting(item, slist);
		if (dupl != null)
		{
			dupl.setMatch(true);
		}
		else
		{
			// extra and password-free networks are listed only when the matching feature is available
			SearchItem sitem = new SearchItem(item);
			// For example, a row that is both extra and password-free is added if either feature
			// is available, and never when neither is.
			if (bExtraNets && item.bExtraNetwork)
				slist.add(sitem);
			else if (bNoPassNets && item.noPassword)
				slist.add(sitem);
			else if (!item.bExtraNetwork && !item.noPassword)
				slist.add(sitem);
		}
	}
	
	/**
	 * A linear scan using SearchItem.isEqual, so building a list of n results takes on the order
	 * of n squared comparisons.
	 */
	private SearchItem findExisting(WifiItem item, ArrayList<SearchItem> list)
	{
		if (list == null || list.isEmpty())
			return null;
		
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).isEqual(item))
			{
				return list.get(i);
			}
		}
		
		return null;
	}

	/**
	 * The text is recorded in history before the lookup starts, so repeating a search moves it to
	 * the newest position.
	 */
	protected void doSearch(final String searching) 
	{
		addSearchToHistory(searching);
		if (!isAdded())
			return;
		
		showHistory(false);
		Runnable searchRunnable = new Runnable() {
		    @Override
		    public void run() 
		    {
		    	WificActivity activity = (WificActivity) getActivity();
		        if (activity == null || activity.isFinishing())
		        	return;

		        WificApp app = activity.getWificApplication();
		        ArrayList<WifiItem> list;
		        
				// Text that SearchItem.isBSSID accepts is looked up as an exact BSSID; any other
				// text goes through the wildcard SSID query.
				if (SearchItem.isBSSID(searching))
					list = app.mParseDBHelper.getNetworksWithBSSID(searching);
				else
					list = app.mParseDBHelper.getNetworksWithSSIDWildCard(searching);

				final ArrayList<SearchItem> slist = new ArrayList<SearchItem>();
				if (list != null)
				{
					// The feature flags are read only when the query returned rows. A null list
					// leaves slist empty, which shows the no-results text.
					WificProduct product = activity.getProduct();
					boolean bNoPassNets = false;
					boolean bExtraNets = false;
					if (product != null)
					{
						bNoPassNets = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS);
						bExtraNets = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS);
					}
					for (int i = 0; i < list.size(); i++)
					{
						addToList(bNoPassNets, bExtraNets, list.get(i), slist);
					}
				}
		        if (activity != null && !activity.isFinishing()) 
		        {
		        	activity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() 
			            {
							if (searchAdapter != null)
							{
								searchAdapter.setResult(slist);	
								updateEmptyText();
								enableSearch(true);
							}
			            }});
		        }
		    }};
		    
		new Thread(searchRunnable).start();
	}
	
	/**
	 * The history heading and the label row are always shown or hidden together.
	 */
	private void showHistory(boolean bShow)
	{
		if (!isAdded())
			return;
		
		int nVisibility = bShow ? View.VISIBLE : View.GONE;
		if (llLastSearch != null)
			llLastSearch.setVisibility(nVisibility);
		if (tvHistory != null)
			tvHistory.setVisibility(nVisibility);
	}
	
	/**
	 * Writes the search to the slot after the stored last index and removes an earlier slot with
	 * the same text, found through getHistoryKey. Slots are not renumbered here.
	 */
	protected void addSearchToHistoryOBS(String searching)
	{
		if (searching == null || searching.isEmpty())
			return;
		
		String key = getHistoryKey(searching);

		SharedPreferences prefs = ((WificApp)getActivity().getApplication()).mPrefs;
		
		int last = prefs.getInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, -1);
		last++;

		if (key != null)
			prefs.edit().remove(key).commit();
		prefs.edit().putString(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + last, searching).commit();
		prefs.edit().putInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, last).commit();
	}
	
	/**
	 * Moves a repeated search to the end. For example, [a, b, c] plus b gives [a, c, b], because
	 * remove drops the first equal entry and add appends.
	 */
	protected void addSearchToHistory(String searching)
	{
		ArrayList<String> history = readHistory();
		history.remove(searching);
		history.add(searching);
		saveHistory(history);	
	}
	
	private void saveHistory(ArrayList<String> history)
	{
		if (history == null)
			return;
		
		// Only the newest 6 searches are kept. For example, 8 entries give subList(2, 8). They are
		// rewritten to slots 0..n-1, and n-1, the last slot, is stored as the index.
		List<String> historyPart = history.subList(Math.max(0, history.size() - Constants.MAX_SEARCH_HISTORY), history.size());

		// Each slot is committed on its own. Slots past the new last index keep their old values,
		// but readHistory never reads beyond the stored index.
		SharedPreferences prefs = ((WificApp)getActivity().getApplication()).mPrefs;
		for (int i = 0; i < historyPart.size(); i++)
		{
			prefs.edit().putString(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i, historyPart.get(i)).commit();
		}
		prefs.edit().putInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, historyPart.size() - 1).commit();
	}
	
	/**
	 * Reads slots 0 to the last index, oldest first, and skips empty or removed slots. Holes left
	 * by deleteHistoryItem therefore vanish from the result, and the next saveHistory writes the
	 * slots back without gaps.
	 */
	private ArrayList<String> readHistory()
	{
		ArrayList<String> result = new ArrayList<String>();
		SharedPreferences prefs = ((WificApp) getActivity().getApplication()).mPrefs;
		int last = prefs.getInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, -1);
		for (int i = 0; i <= last; i++)
		{
			String search = prefs.getString(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i, "");
			if (search != null && !search.isEmpty())
				result.add(search);
		}
	
		return result;
	}
	
	/**
	 * Returns the preference key of a slot whose text matches exactly, or null when nothing is
	 * stored or nothing matches.
	 */
	private String getHistoryKey(String text)
	{
		if (text == null || text.isEmpty())
			return null;
		
		SharedPreferences prefs = ((WificApp)getActivity().getApplication()).mPrefs;
		
		int last = prefs.getInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, -1);
		if (last == -1)
			return null;

		for (int i = 0; i < last; i++)
		{
			String adept = prefs.getString(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i, "");
			if (adept == null || adept.isEmpty())
				continue;
			if (adept.equals(text))
			{
				return Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i;
			}
		}
		return null;
	}
	
	/**
	 * Removes every slot that holds this text but keeps the last index, then rebuilds the label
	 * row; readHistory skips the holes that are left.
	 */
	private void deleteHistoryItem(String tag)
	{
		if (tag == null || tag.isEmpty())
			return;
		SharedPreferences prefs = ((WificApp)getActivity().getApplication()).mPrefs;
		
		int last = prefs.getInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, -1);
		if (last < 0)
			return;
		
		for (int i = 0; i <= last; i++)
		{
			String hist = prefs.getString(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i, null);
			if (hist == null)
				continue;
			if (tag.equals(hist))
			{
				prefs.edit().remove(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i).commit();
			}
		}
		fillHistory(llLastSearch);
	}
	
	/**
	 * Removes every slot up to the last index and the index itself, so readHistory then returns an
	 * empty list. The visible labels are not rebuilt here.
	 */
	protected void deleteHistory()
	{
		SharedPreferences prefs = ((WificApp) getActivity().getApplication()).mPrefs;
		int last = prefs.getInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, -1);
		if (last >= 0)
		{
			for (int i = 0; i <= last; i++)
				prefs.edit().remove(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i).commit();
			prefs.edit().remove(Constants.PREFS_KEY_LAST_SEARCH_INDEX).commit();
		}
	}
	
	/**
	 * Rebuilds the label row from stored history, newest first; for example, history [a, b, c]
	 * shows c, b, a. Each label keeps its text as a tag for clicks and for the context menu.
	 */
	protected void fillHistory(ViewGroup parent)
	{
		if (parent == null || !isAdded())
			return;

		parent.removeAllViews();
		
		ArrayList<String> history = readHistory();
		
		int last = history.size();
		if (last == 0)
		{
			parent.setVisibility(View.GONE);
		}
		else
		{
			boolean bShow = false;
			// Walks down from the newest entry and shows at most MAX_SEARCH_HISTORY labels.
			for (int i = last - 1; i >= Math.max(0, last - Constants.MAX_SEARCH_HISTORY); i--)
			{
				String search = history.get(i);
				if (!search.isEmpty())
				{
					bShow = true;
					TextView tv = new TextView(parent.getContext());
					tv.setPadding(16, 0, 16, 0);
					tv.setText(search);
					tv.setBackgroundResource(R.drawable.search_history_bg);
					tv.setTag(search);
					tv.setOnClickListener(historyListener);
					
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					
					param.setMargins((int) getResources().getDimension(R.dimen.indent), 2,
									 (int) getResources().getDimension(R.dimen.indent), 2);
					parent.addView(tv, param);
					
					// A long press on a label opens the menu built in onCreateContextMenu.
					registerForContextMenu(tv);
				}
			}
			parent.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Text of the label whose menu is open. The selected menu item does not carry the view, so the
	 * text is kept here until a choice is made.
	 */
	private String mLastItemCM;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		Object tag = v.getTag();
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		if (tag != null)
		{
			// Only views that carry a tag, which here are the history labels, get the history
			// menu.
			mLastItemCM = (String)tag;
			getActivity().getMenuInflater().inflate(R.menu.search_history_actions, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean result = true;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// The text is copied and the field cleared, so a later menu cannot reuse an old value.
		String tag = new String(mLastItemCM);
		mLastItemCM = null;
		
		switch (item.getItemId()) 
		{
			case R.id.hasearch:
					onClickHistory(tag);
					break;
			case R.id.hadelete:
					deleteHistoryItem(tag);
					break;
			default:
				// Ids not handled here go to the superclass handler.
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}
	
	/**
	 * Removes TextViews other than the history heading, then adds a label for each non-empty slot,
	 * from the last index downward, covering at most MAX_SEARCH_HISTORY slots.
	 */
	protected void fillHistoryOBS(ViewGroup parent)
	{
		if (parent == null)
			return;
		
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View v = parent.getChildAt(i);
			if (v instanceof TextView && ((TextView)v).getId() != R.id.tvHistory)
				parent.removeView(v);
		}
		SharedPreferences prefs = ((WificApp)getActivity().getApplication()).mPrefs;
		
		int last = prefs.getInt(Constants.PREFS_KEY_LAST_SEARCH_INDEX, -1);
		if (last == -1)
		{
			parent.setVisibility(View.GONE);
		}
		else
		{
			parent.setVisibility(View.VISIBLE);
			for (int i = last; i >= Math.max(0, last - Constants.MAX_SEARCH_HISTORY + 1); i--)
			{
				String search = prefs.getString(Constants.PREFS_KEY_LAST_SEARCH_PREFIX + i, "");
				if (!search.isEmpty())
				{
					TextView tv = new TextView(parent.getContext());
					tv.setPadding(16, 0, 16, 0);
					tv.setText(search);
					tv.setBackgroundResource(R.drawable.search_history_bg);
					tv.setTag(search);
					tv.setOnClickListener(historyListener);
					
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					
					param.setMargins((int) getResources().getDimension(R.dimen.indent), 2,
									 (int) getResources().getDimension(R.dimen.indent), 2);
					parent.addView(tv, param);
				}
			}
		}
	}

	@Override
	public void onDestroyView() 
	{
		// Clears the registration made in onCreateView before the view is torn down.
		WificActivity activity = (WificActivity) getActivity();
		if (activity != null)
			activity.setSearchFragment(null);
		super.onDestroyView();
	}

	/**
	 * Shows the no-results text only when the adapter is empty; both search paths call this after
	 * setting results.
	 */
	public void updateEmptyText() 
	{
		if (isAdded() && searchAdapter != null)
		{
			if (searchAdapter.getCount() == 0)
			{
				textViewNoResults.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewNoResults.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Callback handed to WificApp.startScan. A null list means no scan results, and the search
	 * button is then enabled again.
	 */
	public interface FinishListener 
	{
		public void onDone(List<ScanResult> scanResults);
	}
	
}
