/*
 * Shows the stored call detail log as a pickable list and hands the chosen number back to the
 * caller. onCreate sets up the row click listener and then calls load. load reads the "CLDTL" file
 * from DataStore, splits it into lines and "||" fields, looks up each number in the device
 * contacts for a name and photo, and gives the resulting ListItems to an ArrayAdapter. Tapping a
 * row returns RESULT_OK with the number under Intent.EXTRA_PHONE_NUMBER; releasing the back key
 * finishes without setting a result.
 */
package com.pelreria.core4voip.india24.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class CallLogActivity extends Activity
{
	/**
	 * One list row. When no contact name is found, load puts the raw number in name and the
	 * literal "Unknown" in number.
	 */
	class ListItem
	{
		private String number, name, date, duration;
		private Bitmap image;

		public ListItem(String number, String name, String duration, String date, Bitmap bitmap) 
		{
			this.number = number;
			this.name = name;
			this.image = bitmap;
			this.duration = duration;
			this.date = date;
		}

		public void setNumber(String number) {this.number = number;}
		public String getNumber(){return number;}
		public void setName(String name) {this.name = name;}
		public String getName(){return name;}
		public void setDuration(String duration) {this.duration = duration;}
		public String getDuration(){return duration;}
		public void setImage(Bitmap image) {this.image = image;}
		public Bitmap getImage(){return image;}
		public void setDate(String date) {this.date = date;}
		public String getDate(){return date;}
	}
	private ListView listView = null;
	private LayoutInflater inflator = null;
	private DataStore dStore = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calllog);
		listView = (ListView) findViewById(R.id.listView1);
		inflator = LayoutInflater.from(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ListItem item = (ListItem) listView.getItemAtPosition(position);
				String number = item.getNumber();
				// This undoes load's swap for rows with no contact match, so the caller receives
				// the dialled number rather than "Unknown".
				if (number.toLowerCase().equals("unknown"))
				{
					number = item.getName();
				}
				Intent returnIntent = new Intent();
				returnIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		dStore = DataStore.getInstance();
		
		load();
	}

	/**
	 * Returns null when Id is null or not numeric (parseLong throws), when the contact has no
	 * photo, or when opening or decoding the photo fails. The stream is closed either way.
	 */
	private Bitmap fetchContactPhoto(String Id)
	{
		InputStream input = null;
		Bitmap photo = null;
		long contactId;
		try
		{
			contactId = Long.parseLong(Id);
		}
		catch (Throwable t)
		{
			return null;
		}
		try 
		{
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			if (input != null) 
			{
				photo = BitmapFactory.decodeStream(input);
			}
		} 
		catch (Throwable e) 
		{
			;
		} 
		try 
		{
			if (input != null)
				input.close();
		} 
		catch (Throwable e) 
		{
			;
		}
		return photo;
	}

	private String [] fetchContactFromNumber(String address) 
	{
		Cursor phones = null;
		String displayName = null;
		String contactId = null;
		try 
		{
			// Uri.encode escapes characters such as "+" so the number survives as a single path
			// segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			phones = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
			// If the query returns null, this throws, the outer catch swallows it, and both
			// results stay null. The close in finally then throws as well, which is also
			// swallowed.
			if(phones.moveToFirst()) 
			{
				// each column is read on its own so one failure does not lose the other
				try
				{
					displayName = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
				catch (Throwable t)
				{
					;
				}
				try
				{
					contactId = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup._ID));
				}
				catch (Throwable t)
				{
					;
				}
			}
		} 
		catch (Throwable e) 
		{
			;
		} 
		finally
		{
			try
			{
				phones.close();
			}
			catch (Throwable t)
			{
				;
			}
		}
		// Always has two entries, display name then contact id, and either may be null.
		return new String[]{displayName, contactId};
	}

	/**
	 *  CLDTL call detail log: one record per line, fields separated by "||"
	 */

	private void load() 
	{
		byte [] b = dStore.readFile(this, "CLDTL");
		if ((b == null) || (b.length == 0))
		{
			if (Const._DEBUG_ == 1)
				dStore.showToast(this, "Call log length zero.");
			return;					
		}
		try 
		{
			String [] sLine = (new String(b)).split("\n");
			String [] sToken;
			String strNumber = "", strName = "";
			ArrayList<ListItem> arrayOfList = new ArrayList<ListItem>();
			for (int i=0; i<sLine.length; i++)
			{
				sToken = sLine[i].split("\\|\\|");
				try
				{
					// Drops the first two characters of the first field, so "ab12345" becomes
					// "12345". A blank line or a field shorter than two characters throws, and
					// that line is skipped.
					strNumber = sToken[0].substring(2);
					strName = "";
					String [] name = fetchContactFromNumber(strNumber); 
					// A null id from a failed lookup makes fetchContactPhoto return null, so the
					// row shows no photo.
					Bitmap photo = fetchContactPhoto(name[1]);
					if (name[0] != null && !name[0].equals(""))
					{
						strName = name[0];
					}
					else
					{
						strName = strNumber;
						strNumber = "Unknown";
					}
					// The constructor takes duration before date, so sToken[2] is stored as
					// duration and sToken[1] as date. A line with fewer than three fields throws
					// here and is skipped.
					arrayOfList.add(new ListItem (strNumber, strName, sToken[2], sToken[1], photo));
				}
				catch (Throwable e)
				{
					if (Const._DEBUG_ == 1)
					{
						File f = new File(getFilesDir(), "CLDTL");
						dStore.showToast(this, "" + f.length() + " " + b.length + " " + i + " " + sLine.length + " " + sLine[i]);
					}
				}
			}
			// If every line failed, the "no data" text stays visible over an empty list.
			if (arrayOfList.size() > 0)
			{
				View v = findViewById(R.id.txt_cdr_no_data);
				v.setVisibility(View.GONE);
			}
			listView.setAdapter(new ArrayAdapter<ListItem>(this, R.layout.log_list_item, arrayOfList) 
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					// A new view is inflated for every row and convertView is never reused. A row
					// with no photo keeps the layout's default image.
					View inflated = inflator.inflate(R.layout.log_list_item, null);
					ListItem item = getItem(position);
					ImageView imageView = (ImageView) inflated.findViewById(R.id.imageView);
					Bitmap image = item.getImage();
					if (image != null)
					{
						imageView.setImageBitmap(image);				
					}
					TextView textView = (TextView) inflated.findViewById(R.id.nameView);
					textView.setText(item.getName());
					textView = (TextView) inflated.findViewById(R.id.numberView);
					textView.setText(item.getNumber());
					textView = (TextView) inflated.findViewById(R.id.durationView);
					textView.setText(item.getDuration());
					textView = (TextView) inflated.findViewById(R.id.timeView);
					// The time view is always blanked, so the stored date is never shown.
					textView.setText(" ");
					return inflated;
				}
			});
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
			if (Const._DEBUG_ == 1)
				dStore.showToast(this, e.getClass().toString());
		} 
	}

	/**
	 * Consuming back on key-down stops the default back handling, so onKeyUp's onCancel is the
	 * only thing the back key triggers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			onCancel();
			return true;
		}
		else
		{
			return super.onKeyUp(keyCode, keyEvent);
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; the view itself is ignored.
	 */
	public void onCancel(View v) 
	{
		onCancel();
	}

	public void onCancel() 
	{
		// No setResult is called here, so the caller gets Activity.RESULT_CANCELED and no number.
		finish();
	}
}
