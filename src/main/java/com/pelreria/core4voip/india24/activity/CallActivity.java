/*
 * Drives the screen for one outgoing call. onCreate shows the number from the intent, wires every
 * key to onClick, clears DataStore's call-ended flag, joins the app-wide FTimerScheduler and then
 * asks DataStore to place the call. The keys pass straight to DataStore. Each timer tick repaints
 * the status, the duration and the four step images on the UI thread until DataStore reports that
 * the call has ended, when the screen finishes.
 */
package com.pelreria.core4voip.india24.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.base.utility.FTimerScheduler;
import com.pelreria.core4voip.india24.listener.TimerListener;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

/**
 * The call screen: places the call to the number it is given, shows its status, duration and
 * progress, and carries the in-call keys. It closes when the call has ended.
 */
public class CallActivity extends Activity implements View.OnClickListener, TimerListener {

	private static final int[] KEYS = { R.id.endBtn, R.id.muteBtn, R.id.holdBtn, R.id.speakerBtn,
			R.id.dtmf0, R.id.dtmf1, R.id.dtmf2, R.id.dtmf3, R.id.dtmf4, R.id.dtmf5,
			R.id.dtmf6, R.id.dtmf7, R.id.dtmf8, R.id.dtmf9, R.id.dtmf10, R.id.dtmf11 };
	private DataStore dStore;
	private TextView statusText, durationText;
	private ImageView[] steps;
	private boolean mute = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		dStore = DataStore.getInstance();
		String number = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		((TextView) findViewById(R.id.numberText)).setText(number);
		statusText = (TextView) findViewById(R.id.callStatusText);
		durationText = (TextView) findViewById(R.id.durationText);
		steps = new ImageView[] { (ImageView) findViewById(R.id.step1), (ImageView) findViewById(R.id.step2),
				(ImageView) findViewById(R.id.step3), (ImageView) findViewById(R.id.step4) };
		for (int id : KEYS) {
			findViewById(id).setOnClickListener(this);
		}
		// This is cleared before the first tick can run, so a flag left set by an earlier call
		// does not close this screen at once.
		dStore.setCallEnded(false);
		FTimerScheduler.addTimerListener(this);
		dStore.handleCalling(number, "");
	}

	@Override
	protected void onDestroy() {
		// Without this, the timer keeps ticking the destroyed screen and its listener list keeps
		// holding on to it.
		FTimerScheduler.removeTimerListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.endBtn:
			dStore.handleCallEnd();
			break;
		case R.id.muteBtn:
			mute = !mute;
			dStore.handleMute(mute);
			((Button) v).setText(mute ? "Unmute" : "Mute");
			break;
		case R.id.holdBtn:
			dStore.handleCallHold();
			break;
		case R.id.speakerBtn:
			dStore.toggleSpeakerMode();
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// This reads the mode after the toggle, so the speakerphone is on only when the new
			// mode is E_LOUDSPEAKER.
			audio.setSpeakerphoneOn(dStore.getSpeakerMode() == Const.E_LOUDSPEAKER);
			break;
		default:
			// the DTMF keys carry their digit as a tag, "*" as 10 and "#" as 11
			dStore.handleDtmf(Integer.parseInt((String) v.getTag()));
		}
	}

	@Override
	public void onTickInMilli(final long milliSec) {
		// Ticks arrive on the timer's own thread, but views may only be touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				if (dStore.isCallEnded()) {
					dStore.setCallEnded(false);
					finish();
					return;
				}
				dStore.indeterminateProgress((int) milliSec);
				dStore.updateCallStatus(statusText, durationText);
				for (int i = 0; i < steps.length; i++) {
					// Steps are numbered from 1, so index i shows step i + 1; a hidden step is
					// INVISIBLE rather than GONE, so it keeps its space in the layout.
					steps[i].setVisibility(dStore.getAnimateStep(i + 1) ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}
}
