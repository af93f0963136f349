/*
 * Holds one shared Wi-Fi network record: its identifiers, location, password list and ownership
 * flags, plus a distance that search code fills in. The record moves through several encodings. A
 * Parcel uses writeToParcel and the Parcel constructor, and Java object streams use writeObject
 * and readObject. SQLite rows use createContentValues and createFromCursor, where the passwords
 * become one joined string. Each pair must read fields in the exact order and form the other
 * writes them. It also acts as a map cluster item, giving the clustering library its position and
 * marker title.
 */
package com.obnobex.wific;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WifiItem implements Parcelable, ClusterItem
{
	
	/**
	 * Both arrays are indexed by getResourceMapMarkerIndex, so their entries must stay in the same
	 * black, green, red order.
	 */
	public static final int[] MARKER_COLOR_IDS = new int[]{R.color.map_black,R.color.map_green, R.color.map_red};
	public static int[] MARKER_IDS = {R.drawable.pinblack, R.drawable.pingreen, R.drawable.pinred}; //drawable id
	/**
	 * Format version, written first in both the parcel and the object stream and read back first
	 * on restore.
	 */
	private int mVersion = 1;
	
	public String objectID; 
	public String bssid;
	public ParseGeoPoint geopoint;
	public String ssid;
	public boolean noPassword;  //specifies if this wifi has no password
	public ArrayList<PasswordItem> passwords_list; //list of all passwords of this network
	public boolean bExtraNetwork;
	public String name;
	public Date createdAt;
	public Date updatedAt;
	public String userId;
	/**
	 * Distance in kilometres from a reference point, starting at 0; SearchAdapter fills it in, and
	 * getDistanceText treats 0 as unknown.
	 */
	public double distance;
	private String username;
	public int toRemove;
	public boolean bCreatedByUser;
	public String country;
	public long lastUpdate;
	
	public WifiItem(String objectID,String bssid, ParseGeoPoint geopoint, String ssid,
			boolean noPass, ArrayList<PasswordItem> pass_list, 
			boolean bExtraNetwork, String name, String username, 
			String userId, Date createdat, Date updatedat, int toRemove,
			boolean bCreatedByUser, String country, long lastupdate)
	{
			// A null object id becomes an empty string, which createContentValues later leaves out
			// because it is shorter than three characters.
			this.objectID = objectID == null? "" : objectID;
			this.bssid = bssid; 
			this.geopoint = geopoint;
			this.ssid = ssid;	 
			this.noPassword = noPass;	 
			this.passwords_list = pass_list;
			this.bExtraNetwork = bExtraNetwork;
			this.name = name;
			this.username = username;
			this.userId = userId;
			this.createdAt = createdat;
			this.updatedAt = updatedat;
			this.toRemove = toRemove;
			this.bCreatedByUser = bCreatedByUser;
			this.country = country;
			this.lastUpdate = lastupdate;
			this.distance = 0;
	}
		
	
	protected WifiItem(Parcel in) 
	{
		mVersion = in.readInt();
		objectID = in.readString();
		bssid = in.readString();
        // Java evaluates arguments left to right, so the first double read is the latitude,
        // matching the write order.
        geopoint = new ParseGeoPoint(in.readDouble(),in.readDouble());
		ssid = in.readString();
		noPassword = in.readByte() != 0;     
		// A presence byte comes before the list: 1 means a list follows, and anything else
		// restores null.
		if (in.readByte() != 1)
			passwords_list = null;
		else 
		{
			passwords_list = new ArrayList<PasswordItem>();
            in.readList(passwords_list, PasswordItem.class.getClassLoader());
        }		
        bExtraNetwork = in.readByte() != 0;
        name = in.readString();
        long tmpCreatedAt = in.readLong();
        // -1 is the marker writeToParcel uses for a null date.
        createdAt = tmpCreatedAt != -1 ? new Date(tmpCreatedAt) : null;
        long tmpUpdatedAt = in.readLong();
        updatedAt = tmpUpdatedAt != -1 ? new Date(tmpUpdatedAt) : null;
        userId = in.readString();
        distance = in.readDouble();
        username = in.readString();
        toRemove = in.readInt();
        bCreatedByUser = (in.readByte() == 0) ? false : true; 
        country = in.readString();
        lastUpdate = in.readLong();
	}
	
	public int getResourceMapMarker()
	{	
		return MARKER_IDS[getResourceMapMarkerIndex()];
	}
	
	public int getResourceMapMarkerIndex()
	{
		// The extra-network flag wins over the no-password flag, so an extra network without a
		// password still gets the black marker.
		if(bExtraNetwork)
			return 0; //black
		else if(noPassword)
			return 1; //green
		else
			return 2;//red
	}
	
	public String getObjectID()
	{
		return objectID;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
		// Field order here must match readObject exactly, since the stream holds no field names.
		oos.writeInt(mVersion);
		oos.writeObject(objectID);
		oos.writeObject(bssid);
		oos.writeDouble(geopoint.getLatitude());
		oos.writeDouble(geopoint.getLongitude());
		oos.writeObject(ssid);
		oos.writeBoolean(noPassword);
		oos.writeObject(passwords_list);	
		oos.writeBoolean(bExtraNetwork);
		oos.writeObject(name);
		// A null username is stored as an empty string, so it comes back as empty rather than
		// null.
		oos.writeObject(username == null ? "" : username);
		oos.writeObject(createdAt);
		oos.writeObject(updatedAt);
		oos.writeObject(userId);
		oos.writeDouble(distance);
		oos.writeObject(toRemove);
		oos.writeBoolean(bCreatedByUser);	
		oos.writeObject(country);
		oos.writeObject(lastUpdate);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		mVersion = ois.readInt();
		objectID = (String)ois.readObject();
		bssid = (String)ois.readObject();
		double latitude = ois.readDouble();
		double longitude = ois.readDouble();
		geopoint = new ParseGeoPoint(latitude,longitude);
		ssid = (String)ois.readObject();
		noPassword = ois.readBoolean();
		passwords_list = (ArrayList<PasswordItem>)ois.readObject();	
		bExtraNetwork = ois.readBoolean();
		name = (String)ois.readObject();
		username = (String)ois.readObject();
		createdAt = ((Date)ois.readObject());
		updatedAt = ((Date)ois.readObject());
		userId = (String)ois.readObject();
		distance = ois.readDouble();
		toRemove = ois.readInt();
		bCreatedByUser = ois.readBoolean();
		country = (String)ois.readObject();
		lastUpdate =  ois.readLong();
	}
	
	public boolean passExists(String pass)
	{
		boolean ret = false;
        // passwords_list is read without a null check, so it must be set before this is called;
        // the first equal non-null password ends the loop.
        for (int i = 0; i < passwords_list.size(); i++) 
        {
        	String pass1 =(passwords_list.get(i)).pass;
        	if(pass1 != null && pass1.equals(pass))
        	{
        		ret = true;
        		break;
        	}
        }
        return ret;
	}
	
	public boolean isMyWifi(String userid)
	{
		// True only for records the user added whose owner id equals the given id.
		return bCreatedByUser && userId != null && userId.equals(userid);
	}
	

	public String getSSIDNotNull()
	{
		// Falls back from an empty or null SSID to the name, and to an empty string when both are
		// absent.
		if(ssid != null && !ssid.isEmpty())
			return ssid;
		else if(name != null)
			return name;
		return "";
	}
	
	public ContentValues createContentValues()
	{
		ContentValues values = new ContentValues();
	     
		String objectID = getObjectID();
		  
		// An id of two characters or fewer, including the empty string the constructor uses for
		// null, is left out of the values.
		if(objectID != null && objectID.length() > 2)
			values.put(WificSQLiteOpenHelper.KEY_OBJECT_ID,objectID);
		
		values.put(WificSQLiteOpenHelper.KEY_BSSID,bssid);
		
		LatLng ll = getLatLng();
		// Coordinates are written only when there is a geo point.
		if(ll != null)
		{
			values.put(WificSQLiteOpenHelper.KEY_LAT,ll.latitude);
			values.put(WificSQLiteOpenHelper.KEY_LON,ll.longitude);
		}
	    values.put(WificSQLiteOpenHelper.KEY_SSID,ssid);
		values.put(WificSQLiteOpenHelper.KEY_NO_PASSWORD,noPassword?1:0);
		values.put(WificSQLiteOpenHelper.KEY_COUNTRY,country);
		values.put(WificSQLiteOpenHelper.KEY_PASSWORDS,createPassDBString());
		values.put(WificSQLiteOpenHelper.KEY_EXTRA,bExtraNetwork?1:0);
		values.put(WificSQLiteOpenHelper.KEY_LAST_UPDATE,lastUpdate);
		values.put(WificSQLiteOpenHelper.KEY_NAME,name);
		values.put(WificSQLiteOpenHelper.KEY_TO_DELETE,toRemove);
        values.put(WificSQLiteOpenHelper.KEY_OWNER_ID,userId);
        values.put(WificSQLiteOpenHelper.KEY_WIFI_ADDED_BY_USER,bCreatedByUser?1:0);
        Date save_date;
        // A missing date is saved as the current time. Both dates use Date.toString, whose format
        // createFromCursor parses back.
        if(createdAt == null)
        	save_date = new Date();
        else
        	save_date = createdAt;
        values.put(WificSQLiteOpenHelper.KEY_CREATED_AT, save_date.toString()); 
        
       if(updatedAt == null)
    	   save_date = new Date();
    	else
    		save_date = updatedAt;
        values.put(WificSQLiteOpenHelper.KEY_UPDATED_AT, save_date.toString());
        return values;
	}
	
	public String createPassDBString()
	{
		String res = "";
		
		// A null or empty list gives an empty string.
		if(passwords_list ==  null || passwords_list.isEmpty())
		{
		}else
		{
			for (int i = 0; i < passwords_list.size(); i++) 
	         {
				PasswordItem pass = passwords_list.get(i);
				res += pass.convertPassToString();
				// The separator goes only between entries, so two passwords become first,
				// separator, second, with none at the end.
				if(i < passwords_list.size() - 1)
		        res += Constants.DB_ITEM_SEPARATOR; 
	         }
		}
		
		return res;
	}
	
	public static ArrayList<PasswordItem> createPasswordList(String string)
	{
		ArrayList<PasswordItem> res = new ArrayList<PasswordItem>();
		if(string != null && !string.isEmpty())
		{
			// String.split treats the separator as a regular expression and drops trailing empty
			// pieces; a null or empty string yields an empty list.
			String[] data = string.split(Constants.DB_ITEM_SEPARATOR);
			for (int i = 0; i < data.length; i++) 
			{
				res.add(new PasswordItem(data[i]));
			}
		}
		return res;
	}
	
	/*************************************************
	 * load data from cursor; the geopoint is not read from the cursor,
	 * cgeo is used instead
	 ****************************************************/
	public static WifiItem createFromCursor(Cursor cursor, ParseGeoPoint cgeo)
	{
		 ArrayList<PasswordItem> pass = createPasswordList(cursor.getString(
			        cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_PASSWORDS)));
		 // Both dates default to now. If parsing throws, the catch leaves any date not yet parsed
		 // at now, so a failed update date still keeps a parsed creation date.
		 Date date_created = new Date();
		 Date date_updated = new Date();
		 
		 // This pattern matches the text Date.toString writes in createContentValues, with US
		 // locale names for days and months.
		 SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		 try 
		 {
			 date_created = format.parse(cursor.getString(
	           cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_CREATED_AT)));
			 date_updated = format.parse(cursor.getString(
	           cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_UPDATED_AT)));
		} catch (ParseException e) {
		}
		 
		 // createContentValues stores no username column, so the username is restored as empty.
		 return new WifiItem(cursor.getString(
	           cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_OBJECT_ID)),
	           cursor.getString(
	        		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_BSSID)),        		
	        	cgeo,
	        	cursor.getString(
	        		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_SSID)),   
	        	cursor.getInt(
	        		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_NO_PASSWORD)) == 1,
	        	pass,
	        	cursor.getInt(
        		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_EXTRA)) == 1,	              	
                cursor.getString(
           		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_NAME)),
            	"", 
            	cursor.getString(
               	cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_OWNER_ID)),
                date_created, 
            	date_updated, 
                cursor.getInt(
                cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_TO_DELETE)), 
                cursor.getInt(
           		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_WIFI_ADDED_BY_USER)) == 1,
           		cursor.getString(
           		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_COUNTRY)),

                cursor.getLong(
           		cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAST_UPDATE)));
	}
	
	public String getMapMarkerTitleOBSOLETE()
	{
		if(!(ssid == null) && !ssid.isEmpty())
			return ssid;
		else
			return name;
	}
	
	public String getMapMarkerTitle()
	{
		if(ssid != null && !ssid.isEmpty())
		{
			// For example, SSID Home and name Cafe give Home[Cafe]; without an SSID the name is
			// returned as is, possibly null.
			if(name != null && !name.isEmpty())
				return ssid + "[" + name + "]";
			else
				return ssid;
		}else
		{
			return name;
		}
	}
	
	public String getCreatedBy(Resources res)
	{
		// A null Resources yields an empty string instead of a lookup.
		if(res == null)
			return "";
		if(bExtraNetwork)
			return res.getString(R.string.created_by_us);
		else
			return res.getString(R.string.created_by_user);
	}
	
	/**
	 * format the distance of this wifi item
	 * @param formatter
	 * @return string in km or m with right format
	 */
	public String getDistanceText(DecimalFormat formatter)
	{
		String ret = "";
		// distance is in kilometres. Below 10 km it is shown in metres, so 2.345 gives 2345 m;
		// from 10 km on it is shown in whole kilometres, so 12.6 gives 13 km.
		if(distance == 0)
			return ret;
		else if(distance < 10)
		{
			ret = formatter.format(Math.round(distance * 1000)) +" m";
		}else
		{
			ret = formatter.format(Math.round(distance)) +" km";
		}
		return ret;
	}
	

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Write order must mirror the Parcel constructor field for field.
		dest.writeInt(mVersion);
		dest.writeString(objectID);
		dest.writeString(bssid);
		// geopoint is dereferenced without a check, so it must be non-null when parcelling.
		dest.writeDouble(geopoint.getLatitude());
        dest.writeDouble(geopoint.getLongitude());
		dest.writeString(ssid);
		dest.writeByte((byte) (noPassword ? 1 : 0));    //if myBoolean == true, byte == 1
		if (passwords_list == null) 
		{
            dest.writeByte((byte) (0));
        } 
		else 
		{
            dest.writeByte((byte) (1));
            dest.writeList(passwords_list);
        }
		dest.writeByte((byte) (bExtraNetwork ? 1 : 0));
	    dest.writeString(name);
	    // Null dates are written as -1, which the Parcel constructor turns back into null.
	    dest.writeLong(createdAt != null ? createdAt.getTime() : -1L);
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        dest.writeString(userId);
        dest.writeDouble(distance);
        dest.writeString(username);
        dest.writeInt(toRemove);
        dest.writeByte((byte) (bCreatedByUser ? 1 : 0));
        dest.writeString(country);
        dest.writeLong(lastUpdate);
        
	}
	
	public static final Parcelable.Creator<WifiItem> CREATOR =new Parcelable.Creator<WifiItem>() 
	{
		   @Override
		   public WifiItem createFromParcel(Parcel in) 
		   {
		     return new WifiItem(in);
		   }
		
		   @Override
		   public WifiItem[] newArray(int size) 
		   {
				 return new WifiItem[size];
			}
	};
	
	 @Override
	  public LatLng getPosition() 
	 {
		 // Returns null when there is no geo point.
		 return getLatLng(); 
	 }

	@Override
	public String getTitle()
	{
		return getMapMarkerTitle();
	}

	@Override
	public String getSnippet()
	{
		return null;
	}
	
	public LatLng getLatLng()
	{
		LatLng res = null;
		if(geopoint != null)
			res = new LatLng(geopoint.getLatitude(), geopoint.getLongitude());
		return res;
	}
}
