/*
 * Dial-pad home screen of a VoIP dialer. Digit keys edit a number field, and the call key, menu
 * and contact button open the call, call log, settings, menu and contact-picker screens through
 * startActivityForResult. onActivityResult feeds their results back into the field or into
 * follow-up actions. Shared state lives in the DataStore and SettingsHandler singletons, and a
 * FTimerScheduler tick polls DataStore flags on the UI thread to reconnect, log calls, save
 * settings and redraw the status views. onCreate registers a call-state listener, raises
 * voice-call volume to maximum and opens settings when they are invalid; the overridden finish
 * releases the listener and restores the volume. Runtime permissions are requested on demand, and
 * onRequestPermissionsResult resumes the action that asked for them.
 */
package com.pelreria.core4voip.india24.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.base.utility.FTimerScheduler;
import com.pelreria.core4voip.india24.exception.HandlerException;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.handler.TelephonyHandler;
import com.pelreria.core4voip.india24.listener.TimerListener;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

public class HomeActivity extends Activity implements View.OnClickListener, TimerListener {
	/**
	 * Digit keys indexed by their digit value, so mB[0] is the zero key; setKeys must fill all ten
	 * slots before the loop that attaches listeners to each one.
	 */
	private ImageButton[] mB = new ImageButton[10];
	private ImageButton mBStar, mBHash, mBphonebook, mBCall, mBack;
	private DataStore dStore;
	private EditText numberEdit;
	private ImageView authImg, connectImg, regImg;
	private TextView strengthText, amountText, brandText, statusText, errorText, detailsText, footerText;
	private SettingsHandler handler;
	RelativeLayout layMenu;
	private boolean bForeground = false;
	/**
	 * Static, so one call-state listener instance is shared by every HomeActivity; onCreate calls
	 * init and registers it with the TelephonyManager, and finish calls release.
	 */
	private static final TelephonyHandler teleHandler = new TelephonyHandler();
	/**
	 * Voice-call volume captured in onCreate before it is forced to maximum; -1 means nothing was
	 * captured, and finish restores the volume only when the value is above -1.
	 */
	private int originalVolume = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure during setup is printed and swallowed, and the contact button wiring after
		// this block still runs.
		try
		{
			setContentView(R.layout.activity_home);
		
			getResources();
			
			setKeys();
			
			authImg = (ImageView)findViewById(R.id.authBall);
			connectImg = (ImageView)findViewById(R.id.connectBall);
			regImg = (ImageView)findViewById(R.id.regBall);
			
			strengthText = (TextView) findViewById(R.id.strengthText);
			amountText = (TextView) findViewById(R.id.amountText);
			brandText = (TextView) findViewById(R.id.brandText);
			statusText = (TextView) findViewById(R.id.statusText);
			errorText = (TextView) findViewById(R.id.errorText);
			detailsText = (TextView) findViewById(R.id.detailsText);
			footerText = (TextView) findViewById(R.id.footerText);
			layMenu = (RelativeLayout) findViewById(R.id.layMenu);
			layMenu.setOnClickListener(this);

			numberEdit = (EditText)findViewById(R.id.editText);
			numberEdit.requestFocus();
			// Keep the soft keyboard hidden; input comes from the dial pad
			numberEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Forwards the touch so the EditText still places the cursor where it was
					// tapped, then hides the keyboard and consumes the event.
					v.onTouchEvent(event);
					InputMethodManager inputMethodManager=(InputMethodManager)v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
				        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					return true;
				}
			}); 

			teleHandler.init();
			
			hideKeyboard();
			
			TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			telManager.listen(teleHandler,PhoneStateListener.LISTEN_CALL_STATE);

			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audio.setSpeakerphoneOn(false);
			// Saves the current level first so finish can put it back after the override to the
			// stream maximum.
			originalVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) , 0);
			
			dStore = DataStore.getInstance();
			// Registers for periodic ticks that drive onTickInMilli; onDestroy removes the
			// registration again.
			FTimerScheduler.addTimerListener(this);
			
			handler = SettingsHandler.getInstance();
			
			// With invalid settings the settings screen opens at once; its SETTINGS_REQUEST result
			// either finishes the app or, after a save, starts the phone-state permission and
			// reconnect path.
			if(!handler.isValidSettings())
			{
				startActivityForResult(new Intent(this, SettingsActivity.class), Const.SETTINGS_REQUEST);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
		
		// The contact button is the same view as mBphonebook and gets its own listener here
		// instead of the shared onClick. It opens the phone-number picker once READ_CONTACTS is
		// granted; otherwise it requests the permission, and onRequestPermissionsResult opens the
		// picker on grant.
		ImageButton mBBookUp = (ImageButton)findViewById(R.id.contactBtn);
		mBBookUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				{
					if (ContextCompat.checkSelfPermission(HomeActivity.this,
							Manifest.permission.READ_CONTACTS)
							!= PackageManager.PERMISSION_GRANTED) {
						// Both branches issue the same request; no explanation is shown first.
						if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
								Manifest.permission.READ_CONTACTS)) {
							ActivityCompat.requestPermissions(HomeActivity.this,
									new String[]{Manifest.permission.READ_CONTACTS},
									Const.MY_PERMISSIONS_REQUEST_READ_CONTACT);
						}
						else
						{
							ActivityCompat.requestPermissions(HomeActivity.this,
									new String[]{Manifest.permission.READ_CONTACTS},
									Const.MY_PERMISSIONS_REQUEST_READ_CONTACT);
						}
					}
					else
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType(Phone.CONTENT_TYPE);
							startActivityForResult(intent, Const.CONTACT_REQUEST);
						}
						catch(Throwable ex)
						{
							// Reached when starting the picker throws, for example when no app can
							// handle the pick intent.
							dStore.showToast(HomeActivity.this, "Not Supported");
						}
					}
				}
			}
		});
	}
	
	@Override
     protected void onResume() { 
         super.onResume();     
         
         // Returning to the front clears the background notification and the keyboard.
         setForeground(true);
     }
      
     @Override
     protected void onPause() {    
         super.onPause();
         // onPause and onStop both mark the screen as background; only the switch to foreground
         // has side effects.
         setForeground(false);
     }
     
     @Override
     protected void onStop() {    
         super.onStop();
         setForeground(false);
     }
     
     @Override
     protected void onDestroy() {
         // Removed before super so the scheduler no longer calls back into this destroyed
         // activity.
         FTimerScheduler.removeTimerListener(this);
         super.onDestroy();
     }
     
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Swallowing the back key-down keeps the default back handling from finishing the
		// activity; onKeyUp shows the exit dialog instead.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		
		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitMessage();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * The exit dialog and the settings and permission failure paths all call finish, so this
	 * cleanup runs before super.finish. Errors are printed and never stop the close.
	 */
	@Override
	public void finish()
	{
		try
		{
			removeNotification();
			teleHandler.release();
		    
			dStore.handleExiting();
			
			if(originalVolume > -1)
			{
				AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume , 0);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
		super.finish();
	}
	
	@Override
	public void onClick(View v) 
	{
		// The call key needs RECORD_AUDIO; without it the permission is requested, and on grant
		// onRequestPermissionsResult calls call().
		if (v == mBCall)
		{
				if (ContextCompat.checkSelfPermission(HomeActivity.this,
						Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
							Manifest.permission.RECORD_AUDIO)) {
						ActivityCompat.requestPermissions(HomeActivity.this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								Const.MY_PERMISSIONS_REQUEST_MICROPHONE);
					}
					else
					{
						ActivityCompat.requestPermissions(HomeActivity.this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								Const.MY_PERMISSIONS_REQUEST_MICROPHONE);
					}
				}
				else
				{
					call();
				}
		}
		else if(v == layMenu)
		{
			Intent dialogIntent = new Intent(this, MenuActivity.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The menu activity gets MenuType Registered only when the dialer state is exactly
			// E_REGISTERED and no call is active; any other combination sends Unregistered.
			if(dStore.getDialerState() == Const.E_REGISTERED && dStore.getCallState() == Const.E_NOT_IN_CALL)
				dialogIntent.putExtra("MenuType", "Registered");
			else
				dialogIntent.putExtra("MenuType", "Unregistered");
			
			startActivityForResult(dialogIntent, Const.MENU_REQUEST);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else if (v == mBphonebook || v == mBack || v == mBCall) 
		{
			if (v == mBack) 
			{
				isBack(v);
			}
		}
		else
		{
			// Digit, star and hash keys carry the text to insert as their view tag; a view with no
			// tag passes null, which addText ignores.
			String text = (String) v.getTag();
			
			addText(text);
		}
	}

	private void vibratePhone(long milliSec) {
	}

	/**
	 * Replaces the current selection, or inserts at the cursor, and places the cursor after the
	 * first inserted character. For example "1234" with the cursor at 2 and text "9" becomes
	 * "12934" with the cursor at 3. Once the field holds 30 or more characters, input is ignored.
	 */
	private void addText(String text) {
		int cursorStart = numberEdit.getSelectionStart();
		int cursorEnd = numberEdit.getSelectionEnd();

		if (text != null) 
		{
			String phone = numberEdit.getText().toString();
			
	        if(phone.length() < 30)
	        {
				numberEdit.setText(phone.substring(0, cursorStart) + text + phone.substring(cursorEnd, phone.length()));
				numberEdit.setSelection(cursorStart+1);
	        }
		}
	}
	
	/**
	 * Backspace. With no selection it removes the character before the cursor: "12345" with the
	 * cursor at 3 becomes "1245" with the cursor at 2, and position 0 does nothing. With a
	 * selection from 1 to 3 it removes that range, giving "145" with the cursor at 1.
	 */
	private void isBack(View v) 
	{
		int selectionStart = numberEdit.getSelectionStart();
		int selectionEnd = numberEdit.getSelectionEnd();
		String number = numberEdit.getText().toString();

		// An empty field has nothing to delete.
		if (number == null || number.length() <= 0)
		{
			return;
		}
		
		String oldNumber;
		
		if(selectionStart == selectionEnd)
		{
			if (selectionStart > 0)
			{
				oldNumber = number.substring(0, selectionStart - 1) + number.substring(selectionStart);
				numberEdit.setText(oldNumber);
				numberEdit.setSelection(selectionStart - 1);
			}
		}
		else
		{
			oldNumber = number.substring(0, selectionStart) + number.substring(selectionEnd);
			numberEdit.setText(oldNumber);
			numberEdit.setSelection(selectionStart);
		}
	}

	/**
	 * Hides the soft keyboard for the number field's window; called at setup and whenever the
	 * activity returns to the front.
	 */
	private void hideKeyboard()
	{
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(numberEdit.getWindowToken(), 0);
	}
	
	private void setKeys() 
	{
		mB[1] = (ImageButton) findViewById(R.id.One);
		mB[2] = (ImageButton) findViewById(R.id.Two);
		mB[3] = (ImageButton) findViewById(R.id.Three);
		mB[4] = (ImageButton) findViewById(R.id.Four);
		mB[5] = (ImageButton) findViewById(R.id.Five);
		mB[6] = (ImageButton) findViewById(R.id.Six);
		mB[7] = (ImageButton) findViewById(R.id.Seven);
		mB[8] = (ImageButton) findViewById(R.id.Eight);
		mB[9] = (ImageButton) findViewById(R.id.Nine);
		mBStar = (ImageButton) findViewById(R.id.Star);
		mB[0] = (ImageButton) findViewById(R.id.Zero);
		mBHash = (ImageButton) findViewById(R.id.Hash);
		
		// Long-pressing 0 inserts a plus sign; returning true keeps the ordinary click from also
		// adding a 0.
		mB[0].setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibratePhone(Const.VIBRATE_DURATION);
				addText("+");
				return true;
			}
		});
		
		// Long-pressing 1 dials the IVR number through callIVR, with the same registration and
		// in-call checks.
		mB[1].setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibratePhone(Const.VIBRATE_DURATION);
				callIVR();
				return true;
			}
		});
		
		mBphonebook = (ImageButton) findViewById(R.id.contactBtn);
		mBCall = (ImageButton) findViewById(R.id.callBtn);
		mBack = (ImageButton) findViewById(R.id.clearBtn);

		// All ten digit keys share this activity's onClick, which inserts their tag text.
		int i = 0;
		while (i < this.mB.length) {
			this.mB[i].setOnClickListener(this);
			i++;
		}
		this.mBHash.setOnClickListener(this);
		this.mBStar.setOnClickListener(this);
		this.mBack.setOnClickListener(this);
		// Long-pressing clear empties both the field and the number kept in DataStore.
		this.mBack.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibratePhone(Const.VIBRATE_DURATION);
				numberEdit.setText("");
				dStore.setEditorNumber("");
				return true;
			}
		});
		this.mBCall.setOnClickListener(this);
	}
	
	/**
	 * Records the foreground flag. Becoming foreground removes the background notification posted
	 * by the exit dialog and hides the keyboard.
	 */
	private void setForeground(boolean foreground)
	{
		this.bForeground = foreground;
		
		if(this.bForeground)
		{
			removeNotification();
			hideKeyboard();
		}	
	}
	
	/**
	 * Posts an ongoing notification whose tap reopens this activity with its launch intent. It
	 * shares NOTIFICATION_ID with removeNotification, which cancels it on resume and on finish.
	 */
	private void addNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if(null != notificationManager)
		{
            Intent intent = getIntent();
    	    PendingIntent pendingIntent = PendingIntent.getActivity(this, Const.LAUNCH_REQUEST, intent, 0);
    	    Notification.Builder mBuilder = new Notification.Builder(this);
    	    mBuilder.setAutoCancel(true);
    	    mBuilder.setTicker("India24 running in background");
    	    mBuilder.setContentTitle("India24 Mobile Dialer");
    	    mBuilder.setContentText("Tap to open");
    	    mBuilder.setSmallIcon(R.drawable.ic_launcher);
    	    mBuilder.setContentIntent(pendingIntent);
    	    mBuilder.setOngoing(true);
    	    mBuilder.build();
    	    notificationManager.notify(Const.NOTIFICATION_ID, mBuilder.getNotification());
		}
	}
	
	private void removeNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if(null != notificationManager)
		{
			notificationManager.cancel(Const.NOTIFICATION_ID);
		}
	}
	
	/**
	 * Starts an outgoing call only when no mobile call is active, the dialer state is at least
	 * E_REGISTERED and the call state is at most E_NOT_IN_CALL. These comparisons rely on the
	 * numeric order of the Const state values.
	 */
	private void call() 
	{
		if(dStore.isGsmActive())
		{
			dStore.showToast(this, "End active mobile call first");
			return;
		}
		
		if(dStore.getDialerState() >= Const.E_REGISTERED && dStore.getCallState() <= Const.E_NOT_IN_CALL)
		{
			// Earlier status and error messages are cleared before either screen opens.
			dStore.clearMessages();
			String phone = numberEdit.getText().toString();
			// An empty number opens the call log instead; a number picked there comes back under
			// CALL_LOG_REQUEST and fills the field.
			if (phone.length() == 0) {
				startActivityForResult(new Intent(this, CallLogActivity.class), Const.CALL_LOG_REQUEST);
			} else {
				Intent CallIntent = new Intent(this, CallActivity.class);
				CallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phone);
				startActivityForResult(CallIntent, Const.CALL_REQUEST);
			}
		}
		else
		{
			dStore.showToast(this, "Action not allowed");
		}
	}
	
	/**
	 * Dials the IVR number from DataStore once the dialer is at least registered; the call screen
	 * opens only when checkCallInProgress returns false.
	 */
	private void callIVR() 
	{
		if(dStore.getDialerState() < Const.E_REGISTERED)
		{
			dStore.showToast(this, "Action not allowed");
			return;
		}
		
		if(!dStore.checkCallInProgress(this))
		{
	       	Intent CallIntent = new Intent(this, CallActivity.class);
	       	CallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, dStore.getIvrNum());
	       	startActivityForResult(CallIntent, Const.CALL_REQUEST);
		}
	}
	
	/**
	 * While the call state is below E_CALLING, shows a three-button confirmation. The first
	 * listener finishes the app, the second posts the background notification and moves the task
	 * to the back, and the third only dismisses. Each one clears DataStore's popup flag, which the
	 * tick handler reads before its exit check.
	 */
	public void exitMessage()
	{
		if(dStore.getCallState() < Const.E_CALLING)
		{
			dStore.confirmExit(this, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	        		dStore.setPopupShown(false);
	           		finish();
	            }
	        }, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	dStore.setPopupShown(false);
	                dialog.cancel();
    				addNotification();
    				moveTaskToBack(true);
	            }
	        },new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	dStore.setPopupShown(false);
	                dialog.cancel();
	            }
	        } );
		}
		else
		{
			dStore.showToast(this, "End active call first");
		}
	}
	
	/**
	 * Routes each child screen's result by request code; in every case the cursor ends up at the
	 * end of the field.
	 */
	@Override
	protected void onActivityResult (int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);
		
		if (reqCode == Const.CONTACT_REQUEST) {
			if (resCode == RESULT_OK) {
				if (data != null) {
					Uri contactURI = data.getData();
					if (contactURI != null) {
						Cursor cursor = null;
						try {
							// Reads the first row's number; verifyPhoneNumber strips it to
							// dialable characters, and an empty result leaves the field unchanged.
							cursor = getContentResolver().query(contactURI,new String[] { Phone.NUMBER, Phone.TYPE }, null, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								String phone = verifyPhoneNumber(cursor.getString(0));
								
								if(!phone.equals(""))
								{
									numberEdit.setText(phone);
									dStore.setEditorNumber(phone);
								}
								else
								{
									vibratePhone(Const.VIBRATE_DURATION);
								}
							}
						} catch (Throwable ex) {
						} finally {
							// When the query returned no cursor the selection moves to the end
							// here; the method's last line does the same for every result.
							if (cursor != null) {
								cursor.close();
							}
							else
								numberEdit.setSelection(numberEdit.getText().toString().length());
						}
					}
				}
			}
		} else if (reqCode == Const.CALL_LOG_REQUEST) {
			// The result code is not checked; any returned intent carrying a number replaces the
			// field.
			if (data != null) {
				String phone = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			    if(phone != null)
			    {
			    	numberEdit.setText(phone);
					dStore.setEditorNumber(phone);
			    }
			}
		} else if (reqCode == Const.SETTINGS_REQUEST) {
			// Settings are re-read after the screen closes; if they are still invalid, the app
			// finishes.
			handler = SettingsHandler.getInstance();
			if(!handler.isValidSettings())
			{
				finish();
				return;
			}
			
			if (data != null) {
			    // Only an explicit SAVED flag triggers the phone-state permission check, which
			    // leads to a reconnect.
			    if(data.getBooleanExtra("SAVED", false))
			    {
					requestForDeviceIdPermission();
				}
			}
		} else if (reqCode == Const.MENU_REQUEST) {
			if(resCode == RESULT_OK)
		    {
				if (data != null) {
				    // -10000 marks a missing menu_item_id, so no page opens.
				    int id = data.getIntExtra("menu_item_id", -10000);
					if(id != -10000)
				    	displayPage(id);
				}
		    }
		} 
		numberEdit.setSelection(numberEdit.getText().toString().length());
	}

	/**
	 * Maps a layout id chosen in the menu activity to its action; unknown ids do nothing.
	 */
	public void displayPage(int id) {
		switch (id) {
		case R.id.LayCallLog:
			startActivityForResult(new Intent(this, CallLogActivity.class), Const.CALL_LOG_REQUEST);
			break;
		
		case R.id.LayIVR:
			callIVR();
			break;
			
		case R.id.LayReconnect:
			try
			{
				// Reconnect errors are shown as a toast with the exception's message.
				dStore.handleReconnect(this, false);
			}
			catch(Throwable ex)
			{
				dStore.showToast(this, ex.getMessage());
				ex.printStackTrace();
			}
			break;
		
		case R.id.LayoutSettings:
			startActivityForResult(new Intent(this, SettingsActivity.class), Const.SETTINGS_REQUEST);
			break;
		
		case R.id.LayAbout:
			showAboutDialog();
			break;
			
		default:
			break;
		}
	}
    
    public void showAboutDialog()
    {
        dStore.showInfoDialog(this, "India24 Mobile Dialer\nVersion 6.21\n\n" +
        		"Copyright ©2005-2019, Example Telecom Ltd. All rights reserved.\n\n" +
				"User of this application is solely responsible for any regulatory violation of the state law.");
    }
	
	/**
	 * Opening the options menu launches the custom menu activity through onClick(layMenu) instead;
	 * returning false keeps the system menu from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{   
		onClick(layMenu);

		return false;
	}
	
	/**
	 * Handles system menu item ids with the same actions as displayPage.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch(item.getItemId())
		{
		case R.id.call_log:
			startActivityForResult(new Intent(this, CallLogActivity.class), Const.CALL_LOG_REQUEST);
			break;
			
		case R.id.ivr:
			
			callIVR();
			
			break;

		case R.id.reconnect:
			
			try
			{
				dStore.handleReconnect(this, false);
			}
			catch(Throwable ex)
			{
				dStore.showToast(this, ex.getMessage());
				ex.printStackTrace();
			}
			break;
		
		case R.id.settings:
			
			startActivityForResult(new Intent(this, SettingsActivity.class), Const.SETTINGS_REQUEST);
			break;
		
		case R.id.about:
			
			showAboutDialog();
			break;
			
		default:
			
			return super.onOptionsItemSelected(item);
		}
		
		return true;
    }

	@Override
	public void onTickInMilli(long arg0)
	{     
		// Each scheduler tick posts its work to the UI thread, because it touches views and starts
		// activities.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				 // && binds tighter than ||. The tick stops early when forceExit is set, or when
				 // no popup is showing and checkExit reports an exit; everything below is skipped
				 // in that case.
				 if(dStore.forceExit() || !dStore.isPopupShown() && dStore.checkExit())
				 {
					 return;
				 }
				
				if(dStore.doReconnect())
				{
					// The flag is cleared before initiate, so an attempt that fails is not
					// repeated on every tick; its error is ignored.
					dStore.setDoReconnect(false);
					try
					{
						dStore.initiate(HomeActivity.this);
					}
					catch(Throwable ex)
					{
						
					}
				}
				
				if(dStore.isBringToFront())
				{
					// The bring-to-front request is only acknowledged by clearing the flag.
					dStore.setBringToFront(false);
				}
				
				// A finished call is written to the call log once, then the flag is cleared.
				if(dStore.isCallNotLogged())
		  		{
		  			dStore.entryToCallLog(HomeActivity.this);
		  			dStore.setCallNotLogged(false);
		  		}
		  		
				if(dStore.IsSaveSettings())
		  		{
		  			// Pending settings are committed to this app's private preferences file from
		  			// the UI thread.
		  			SettingsHandler.getInstance().commit(HomeActivity.this.getSharedPreferences("India24_Settings", Context.MODE_PRIVATE).edit());
		  			dStore.setSaveSettings(false);
		  		}
				
				// The three status balls and the text fields are redrawn from DataStore on every
				// tick that gets this far.
				authImg.setImageResource(dStore.getFirstBallId());
				connectImg.setImageResource(dStore.getSecondBallId());
				regImg.setImageResource(dStore.getThirdBallId());
				dStore.updateStrength(strengthText);
				dStore.updateBalance(amountText);
				dStore.updateBrandName(brandText);
				dStore.updateStatusMessage(statusText);
				dStore.updateErrorMessage(errorText);
				dStore.updateDetails(detailsText);
				dStore.updateFooter(footerText);
			}
		});
	}
	
    // Keeps digits, '*' and '#', and turns a leading '+' into "00"
    private String verifyPhoneNumber(String phone) {
        // For example "+1 (555) 123-4567" becomes "0015551234567".
        int length = phone.length();
        char c;
        String validPhone = "";

        for (int i = 0; i < length; i++) {
            c = phone.charAt(i);
            // Any other character, such as a space, dash or bracket, is dropped.
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#')
                validPhone += (c == '+' ? "00" : c);
        }

        return validPhone;
    }
    
    /**
     * Reconnects at once when READ_PHONE_STATE is already granted. Otherwise it requests the
     * permission, and onRequestPermissionsResult reconnects on grant or finishes the app on
     * refusal.
     */
    private void requestForDeviceIdPermission()
    {
		if (ContextCompat.checkSelfPermission(HomeActivity.this,
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this,
					Manifest.permission.READ_PHONE_STATE)) {
				ActivityCompat.requestPermissions(HomeActivity.this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						Const.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
			}
			else
			{
				ActivityCompat.requestPermissions(HomeActivity.this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						Const.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
			}
		}
		else
		{
			try
			{
				dStore.handleReconnect(this, false);
			}
			catch(HandlerException ex)
			{
				ex.printStackTrace();
			}
		}
    }

	/**
	 * Resumes whichever action requested a permission, keyed by its Const request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
			// Phone state is required; refusal closes the app, while a grant triggers the
			// reconnect.
			case Const.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					try
					{
						dStore.handleReconnect(this, false);
					}
					catch(HandlerException ex)
					{
						ex.printStackTrace();
					}
				}
				else
					finish();
				return;
			}

			// A granted microphone permission retries the call that asked for it; refusal does
			// nothing.
			case Const.MY_PERMISSIONS_REQUEST_MICROPHONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					try
					{
						call();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				return;
			}

			// A granted contacts permission opens the picker that the contact button wanted; this
			// last case leaves the switch without a return.
			case Const.MY_PERMISSIONS_REQUEST_READ_CONTACT:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType(Phone.CONTENT_TYPE);
						startActivityForResult(intent, Const.CONTACT_REQUEST);
					}
					catch(Throwable ex)
					{
						dStore.showToast(HomeActivity.this, "Not Supported");
					}
				}
			}
		}
	}
}
