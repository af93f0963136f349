/*
 * Feeds a list view with one row per password of a WifiItem, showing the password text and its
 * rating. Rows are recycled through a ViewHolder kept in each row's tag, and every bind re-tags
 * four clickable views (action button, rating text, plus and minus buttons) with the current
 * PasswordItem. A click reads that tag and forwards the item with a ButtonType to the
 * ButtonActionListener, so the caller decides what connecting, copying or voting does, and a
 * recycled row always reports the item it shows now.
 */
package com.obnobex.wific;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class PassAdapter extends BaseAdapter
{
	private ArrayList<PasswordItem> mPasswords = null;
	public static class ViewHolder
	{
		public PasswordItem item;
		public final TextView tvPass;
		public Button buttonAction;
		public ImageButton buttonPlus;
		public ImageButton buttonMinus;
		public TextView textViewRatingPassword;

		public ViewHolder( PasswordItem item, TextView tvPass, Button buttonAction, ImageButton buttonPlus, ImageButton buttonMinus, TextView textViewRatingPassword )
		{
			this.item = item;
			this.tvPass = tvPass;
			this.buttonAction = buttonAction;
			this.buttonPlus = buttonPlus;
			this.buttonMinus = buttonMinus;
			this.textViewRatingPassword = textViewRatingPassword;
		}
	}

	private LayoutInflater inflater;
	private TextView textViewRatingPassword;
	public enum ButtonType
	{
		CONNECT,
		COPY_TO_CLIPBOARD,
		RATE_PLUS,
		RATE_MINUS
	}

	private WifiItem mWifiItem;
	private WificActivity mActivity = null;
	private ButtonActionListener mActionListener = null;

	public interface ButtonActionListener
	{
		void onAction(PasswordItem item, ButtonType type);
	}

	public PassAdapter(WificActivity activity, WifiItem item, ButtonActionListener listener)
	{
		mWifiItem = item;
		mActivity = activity;
		// Keeps a reference to the item's own list, not a copy, so changes to that list appear
		// after the adapter is told its data changed.
		mPasswords = item.passwords_list;
		inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mActionListener = listener;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the list view then never calls getView.
		return mPasswords == null ? 0 : mPasswords.size();
	}

	@Override
	public Object getItem( int position )
	{
		return mPasswords == null ? null : mPasswords.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		return mPasswords == null ? 0 : position;
	}

	@Override
	public View getView( int position, View view, ViewGroup parent )
	{
		PasswordItem passItem = mPasswords.get( position );
		TextView tvPass = null;
		Button buttonAction = null;
		ImageButton buttonPlus = null;
		ImageButton buttonMinus = null;

		if ( view == null )
		{
			view = inflater.inflate( R.layout.pass_row, parent, false );
			tvPass = view.findViewById( R.id.textViewWIPass );
			// Stored in a field rather than a local, so every bind overwrites it and the rest of
			// getView uses the value just set.
			textViewRatingPassword = view.findViewById( R.id.textViewRatingPassword );
			buttonAction = view.findViewById( R.id.buttonAction );
			buttonPlus = view.findViewById( R.id.buttonPlus );
			buttonMinus = view.findViewById( R.id.buttonMinus );
			ViewHolder viewHolder = new ViewHolder( passItem, tvPass, buttonAction, buttonPlus, buttonMinus, textViewRatingPassword );
			view.setTag( viewHolder );
		}
		else
		{
			// A recycled row always carries the ViewHolder set when it was inflated, so this cast
			// holds for rows made here.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			tvPass = viewHolder.tvPass;
			buttonAction = viewHolder.buttonAction;
			buttonPlus = viewHolder.buttonPlus;
			buttonMinus = viewHolder.buttonMinus;
			textViewRatingPassword = viewHolder.textViewRatingPassword;
			viewHolder.item = passItem;
		}
		updateButton( buttonAction, passItem, ButtonType.CONNECT );
		// The rating text is also clickable and reports COPY_TO_CLIPBOARD for the row's item.
		updateButton( textViewRatingPassword, passItem, ButtonType.COPY_TO_CLIPBOARD );
		updateButton( buttonPlus, passItem, ButtonType.RATE_PLUS );
		updateButton( buttonMinus, passItem, ButtonType.RATE_MINUS );

		tvPass.setText( passItem.pass );
		textViewRatingPassword.setText( passItem.getRating() );

		return view;
	}

	/**
	 * Re-tags the view with the current item and installs a new listener on every bind; a view
	 * missing from the layout comes back null and is skipped. The click reads the item from the
	 * tag at click time, while the action type is fixed per view.
	 */
	private void updateButton( View actionView, final PasswordItem passItem, final ButtonType action )
	{
		if ( actionView != null )
		{
			actionView.setTag( passItem );
			actionView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					Object tag = v.getTag();
					if ( tag != null )
					{
						PasswordItem item = (PasswordItem) tag;
						// With no listener set, clicks are ignored.
						if( mActionListener != null )
						{
							mActionListener.onAction( item, action );
						}
					}
				}
			} );
		}
	}
}
