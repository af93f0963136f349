/*
 * Holds one password with its positive and negative vote counts and converts it three ways: to and
 * from a DB_SEPARATOR-joined string, from a list of maps keyed by KEY_PASS, KEY_VOTES_POS and
 * KEY_VOTES_NEG, and through a Parcel. The string form puts negative before positive, while the
 * Parcel form writes positive first, so each pair of reader and writer must keep its own order.
 */
package com.obnobex.wific;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PasswordItem implements Parcelable
{
	private static final long serialVersionUID = -6804096457619660408L;

	private int mVersion = 1;
	public String pass;
	public int positive;
	public int negative;

	/**
	 * Reads fields in the exact order writeToParcel writes them: version, pass, positive,
	 * negative.
	 */
	protected PasswordItem( Parcel in )
	{
		mVersion = in.readInt();
		pass = in.readString();
		positive = in.readInt();
		negative = in.readInt();
	}

	public PasswordItem( String str )
	{
		convertStringToItem( str );
	}

	public PasswordItem( String pass, int plus, int minus )
	{
		this.pass = pass;
		this.negative = minus;
		this.positive = plus;
	}

	/**
	 * Example: pass "abc", negative 2, positive 5 gives "abc__,__2__,__5".
	 */
	public String convertPassToString()
	{
		return pass + Constants.DB_SEPARATOR + Integer.toString( negative ) + Constants.DB_SEPARATOR
				+ Integer.toString( positive );
	}

	/**
	 * For "abc__,__2__,__5" the split yields three parts, setting pass "abc", negative 2, positive
	 * 5 and returning true. Null or empty input resets to "", 0, 0 and returns false; any other
	 * part count returns false with fields untouched, and split drops trailing empty parts, so
	 * "abc__,__2__,__" fails. With "abc__,__x__,__5", pass is already set to "abc" before the
	 * parse error, and the result is false.
	 */
	public boolean convertStringToItem( String str )
	{
		boolean res = true;
		if ( str == null || str.isEmpty() )
		{
			pass = "";
			negative = 0;
			positive = 0;
			res = false;
		}
		else
		{
			String[] arr = str.split( Constants.DB_SEPARATOR );
			if ( arr.length != 3 )
			{
				res = false;
			}
			else
			{
				try
				{
					pass = arr[0];
					negative = Integer.valueOf( arr[1] );
					positive = Integer.valueOf( arr[2] );
				}
				catch ( NumberFormatException e )
				{
					e.printStackTrace();
					res = false;
				}
			}
		}
		return res;
	}

	public String getRating()
	{
		// Net score, e.g. positive 5 and negative 2 give "3"; more down votes give a negative
		// string such as "-1".
		return Integer.toString( positive - negative );
	}

	public String getPRating()
	{
		return Integer.toString( positive );
	}

	public String getNRating()
	{
		return Integer.toString( negative );
	}

	/**
	 * Null or empty input gives an empty list; a missing vote key counts as 0, a missing password
	 * key gives a null pass, and a vote value that is not an Integer throws ClassCastException.
	 */
	public static ArrayList<PasswordItem> createPasswordList( List<Map<String, Object>> pass )
	{
		ArrayList<PasswordItem> res = new ArrayList<>();
		if ( pass != null && !pass.isEmpty() )
		{
			for ( int i = 0; i < pass.size(); ++i )
			{
				Map<String, Object> p = pass.get( i );
				int pos = 0;
				if ( p.containsKey( Constants.KEY_VOTES_POS ))
				{
					pos = (Integer) p.get( Constants.KEY_VOTES_POS );
				}
				int neg = 0;
				if ( p.containsKey( Constants.KEY_VOTES_NEG ))
				{
					neg = (Integer) p.get( Constants.KEY_VOTES_NEG );
				}
				res.add( new PasswordItem( (String)p.get( Constants.KEY_PASS ), pos, neg ) );
			}
		}
		return res;
	}

	public static final Creator<PasswordItem> CREATOR = new Creator<PasswordItem>()
	{
		@Override
		public PasswordItem createFromParcel( Parcel in )
		{
			return new PasswordItem( in );
		}

		@Override
		public PasswordItem[] newArray( int size )
		{
			return new PasswordItem[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( mVersion );
		dest.writeString( pass );
		dest.writeInt( positive );
		dest.writeInt( negative );
	}
}
