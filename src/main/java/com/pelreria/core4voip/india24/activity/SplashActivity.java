/*
 * Acts as the launch screen, showing a full-screen layout while a "SplashTimer" thread decides how
 * to start. The thread loads settings into SettingsHandler. Without valid settings it opens
 * HomeActivity after a short pause. With valid settings it first secures READ_PHONE_STATE, then
 * calls DataStore.initiate and opens HomeActivity. Back stays blocked until a failure path clears
 * stopBackEvent, and a denied permission closes the app screen without opening HomeActivity.
 */
package com.pelreria.core4voip.india24.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

public class SplashActivity extends Activity implements Runnable {

    /**
     * Set in run() before the permission request; dataStoreInitialization depends on it being
     * assigned already.
     */
    Intent openActivity;

    private Thread thread = null;
    /**
     * Cleared only on the failure paths, so back is blocked for the whole normal launch.
     */
    private boolean stopBackEvent = true;
    private SettingsHandler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        DataStore.getInstance();
        // since DataStore is a singleton and this is the launch point
        // of application, initiate DataStore here

        thread = new Thread(this, "SplashTimer");
        // An exception escaping run() is printed; then back is unblocked and the splash closes
        // without opening HomeActivity.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t,
                                          Throwable e) {
                e.printStackTrace();
                stopBackEvent = false;
                finish();
            }
        });

        thread.start();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // block back while the splash screen is active
            if (stopBackEvent)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // block back while the splash screen is active
            if (stopBackEvent)
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs on the SplashTimer thread, so startActivity, finish and the permission request may be
     * called from off the main thread.
     */
    public void run() {
        handler = SettingsHandler.getInstance();
        handler.load(getSharedPreferences("India24_Settings", Context.MODE_PRIVATE));

        openActivity = new Intent(this, HomeActivity.class);
        // Invalid settings skip both the permission request and DataStore.initiate; HomeActivity
        // is opened directly.
        if (handler.isValidSettings()) {
            requestForDeviceIdPermission();
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            } finally {
                startActivity(openActivity);
                finish();  //SplashActivity will not be accessible  anymore
                thread = null;
            }
        }
    }

    private void requestForDeviceIdPermission() {

        // With the permission already granted, initialization continues on the timer thread.
        // Otherwise it continues in onRequestPermissionsResult, which the framework calls on the
        // main thread.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    Const.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            dataStoreInitialization();
        }
    }

    /**
     * If initiate throws, the error is printed, HomeActivity is not opened, back is unblocked and
     * the splash closes, as when the timer thread dies.
     */
    void dataStoreInitialization() {
        try {
            DataStore.getInstance().initiate(this);
            try {
                // An interrupted pause is ignored, and the finally block still opens HomeActivity.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            } finally {
                startActivity(openActivity);
                finish();  //SplashActivity will not be accessible  anymore
                thread = null;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            stopBackEvent = false;
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results for other request codes are ignored.
        switch (requestCode) {
            case Const.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    dataStoreInitialization();
                    // permission was granted

                } else {
                    // A denial or a cancelled request finishes the splash without initializing
                    // DataStore or opening HomeActivity.
                    finish();
                    // permission denied
                }
                return;
            }
        }
    }
}
