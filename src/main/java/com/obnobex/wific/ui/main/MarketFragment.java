/*
 * Shows a two-product store page. Tapping the free or extra tab updates the title, description,
 * picture, buy button and tab highlight for that product. onCreateView finds the views, wires the
 * click handlers, fills in the price labels once and selects the starting tab from the page
 * argument. The static product field links tab selection to the buy button: refreshMarketProduct
 * writes it and the buy handler reads it to pick the store item id. Ownership of each product
 * comes from the activity's WificProduct features, and prices come from the application's
 * BillingHelper.
 */
package com.obnobex.wific.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnobex.wific.Constants;
import com.obnobex.wific.Constants.PRODUCTS;
import com.obnobex.wific.R;
import com.obnobex.wific.WificActivity;
import com.obnobex.wific.WificProduct;
import com.obnobex.wific.billing.BillingHelper;
import com.obnobex.wific.ui.EQFragmentManager;

public class MarketFragment extends Fragment {

	private TextView textViewMarketProduct;
	private TextView textViewMarketProductDesc;
	private ImageView imageViewMarketContent;
	private LinearLayout ll_free;
	private LinearLayout ll_extra;
	private Button buttonBuyAction;
	private TextView prize_free_nets;
	private TextView prize_extra_nets;
	private Button buttonRedeemCode;

	/**
	 * Static, so one value is shared by every instance of this fragment and outlives view
	 * recreation; it holds the product last passed to refreshMarketProduct and starts as the
	 * free-networks product.
	 */
	public static PRODUCTS product = PRODUCTS.PRODUCT_FREE_NETS;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// initialize page from bundle argument
		int page = 0;
		
		// Without arguments or without the key, page stays 0 and the free tab is selected; any
		// nonzero page selects the extra tab.
		Bundle args = getArguments();
		
		if (args != null && args.containsKey(Constants.ARG_MARKET_PAGE))
			page = args.getInt(Constants.ARG_MARKET_PAGE);
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_market, container, false);
		
		// initialize controls
		buttonBuyAction = (Button) view.findViewById(R.id.buttonBuyAction);
		buttonBuyAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity returns null once the fragment is detached, so each handler checks
				// for null before using it.
				WificActivity activity = (WificActivity) getActivity();
				if (activity != null)
				{
					// The main fragment is shown before the purchase flow starts.
					activity.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_MAIN); // show main			
                    // The free product maps to "wific_free_wifi" and any other value maps to
                    // "wific_extended_wifi", the same ids used for the price lookups in
                    // refreshPrizesIfAvailable.
                    int resultCode = activity.runBuyingProcess((product == PRODUCTS.PRODUCT_FREE_NETS) ? "wific_free_wifi" : "wific_extended_wifi");
                    // A result code of 3 shows the gp_not_prepared message; other codes give no
                    // feedback here.
                    if (resultCode == 3 && activity != null && !activity.isFinishing())
                    {
                    	Toast.makeText(activity, getString(R.string.gp_not_prepared), Toast.LENGTH_LONG).show();
                    }
				}
				
			}
		});

		ll_free = (LinearLayout) view.findViewById(R.id.ll_free_nets_layout);
		ll_extra = (LinearLayout) view.findViewById(R.id.ll_extra_nets_layout);
		
		textViewMarketProduct = (TextView) view.findViewById(R.id.textViewMarketProduct);
		textViewMarketProductDesc = (TextView) view.findViewById(R.id.textViewMarketProductDesc);
		imageViewMarketContent = (ImageView) view.findViewById(R.id.imageViewMarketContent);

		prize_free_nets = (TextView) view.findViewById(R.id.prize_free_nets); 
		prize_extra_nets = (TextView) view.findViewById(R.id.prize_extra_nets);
		
		buttonRedeemCode = (Button) view.findViewById(R.id.buttonRedeemCode);
		buttonRedeemCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WificActivity activity = (WificActivity) getActivity();
				if (activity != null)
				{
					activity.showRedeemDialog();
				}
			}
		});
		
		// Responses if user switching between pages
		ll_free.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Tapping a tab reruns refreshMarketProduct, which also updates the static product
				// that the buy button reads.
				refreshMarketProduct(PRODUCTS.PRODUCT_FREE_NETS);
			}
		});
		
		ll_extra.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {		
				refreshMarketProduct(PRODUCTS.PRODUCT_EXTRA_NETS);			
			}
		});
	
		
		// first-time initialization
		refreshPrizesIfAvailable();
		// select product from page argument
		refreshMarketProduct((page == 0) ? PRODUCTS.PRODUCT_FREE_NETS : PRODUCTS.PRODUCT_EXTRA_NETS);

		// Both refresh calls above write to the view fields, so they must run after every
		// findViewById has assigned them.
		return view;
	}

	/**
	 * For each product, shows the activated text when the feature is owned, and otherwise shows
	 * the store price when BillingHelper returns a non-empty one. With no activity or no
	 * BillingHelper nothing changes, and the labels keep their layout text. Example: free owned
	 * and the extended price available gives the free label "activated" and the extra label that
	 * price string.
	 */
	private void refreshPrizesIfAvailable()
	{
		WificActivity activity = (WificActivity) getActivity();
		if (activity != null)
		{
			boolean bFreeAcquired = false, bSpecAcquired = false; 
			
			// A null product counts as owning neither feature.
			WificProduct product = activity.getProduct();
			if (product != null)
			{
				if (product.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS)) bFreeAcquired = true;
				if (product.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS)) bSpecAcquired = true;
			}
			
			BillingHelper billingHelper = activity.mApplication.getBillingHelper();
			if (billingHelper != null)
			{
				if (bFreeAcquired)
					prize_free_nets.setText(getText(R.string.market_product_activated));
				else
				{
					String freep = billingHelper.getAvailablePrice("wific_free_wifi");
                    // A null or empty price leaves the label's previous text in place.
                    if (freep != null && !freep.isEmpty() && prize_free_nets != null)
                    	prize_free_nets.setText(freep);
				}

				if (bSpecAcquired)
					prize_extra_nets.setText(getText(R.string.market_product_activated));
				else
				{
					String extrap = billingHelper.getAvailablePrice("wific_extended_wifi");
                    if (extrap != null && !extrap.isEmpty() && prize_extra_nets != null)
                    	prize_extra_nets.setText(extrap);
				}
			}
		}
	}
	
	/**
	 * Renders the chosen product in the shared detail area, highlights its tab and clears the
	 * other tab. The buy button is disabled and relabelled activated when that product's feature
	 * is already owned. If the activity or its product is null, both flags stay false and the
	 * button stays enabled. Example: extra selected while owning only free networks gives bExtra
	 * false, an enabled button with buy text and a green extra tab.
	 */
	private void refreshMarketProduct(PRODUCTS selectedProduct)
	{
		boolean bFree = false;
		boolean bExtra = false;
		
		WificActivity activity = (WificActivity) getActivity();
		if (activity != null)
		{
			WificProduct product = activity.getProduct();
			
			if (product != null)
			{
				bFree = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS);
				bExtra = product.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS);
			}
		}

		// Any value other than PRODUCT_FREE_NETS takes the extra branch.
		if (selectedProduct == PRODUCTS.PRODUCT_FREE_NETS)
    	{
			textViewMarketProduct.setText(getString(R.string.market_free_nets_title));
			textViewMarketProductDesc.setText(getString(R.string.market_free_nets_desc1));
			imageViewMarketContent.setImageResource(R.drawable.green_pins);
			buttonBuyAction.setEnabled(!bFree);
			buttonBuyAction.setText((bFree) ? getString(R.string.market_product_activated) : getString(R.string.market_buy_action));
			ll_free.setBackgroundColor(getResources().getColor(R.color.bg_green));
			ll_extra.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	}
    	else
    	{
    		textViewMarketProduct.setText(getString(R.string.market_extra_nets_title));
    		textViewMarketProductDesc.setText(getString(R.string.market_extra_nets_desc1));
    		imageViewMarketContent.setImageResource(R.drawable.black_pins);
    		buttonBuyAction.setEnabled(!bExtra);
    		buttonBuyAction.setText((bExtra) ? getString(R.string.market_product_activated) : getString(R.string.market_buy_action));
    		ll_extra.setBackgroundColor(getResources().getColor(R.color.bg_green));
    		ll_free.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    	}
		// Written last, so the buy button charges for the product now on screen.
		product = selectedProduct;
	}
	
}
