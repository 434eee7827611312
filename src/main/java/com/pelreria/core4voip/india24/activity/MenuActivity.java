/*
 * Shows the menu rows and reports the user's choice back to the launching activity. A tapped row
 * sends its view id as the "menu_item_id" extra with RESULT_OK and then finishes. Back, a
 * touch-down that no row consumes, and a request to prepare the options menu all close the screen
 * with a slide animation.
 */
package com.pelreria.core4voip.india24.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.util.DataStore;

public class MenuActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private DataStore dStore;
    RelativeLayout LayCallLog, LayoutSettings, LayReconnect, LayAbout, LayIVR;

    /**
     * Stays null when the launching intent carries no extras, which hides the IVR row.
     */
    String MenuType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            MenuType = extras.getString("MenuType");
        }


        dStore = DataStore.getInstance();

        LayCallLog = (RelativeLayout) findViewById(R.id.LayCallLog);
        LayoutSettings = (RelativeLayout) findViewById(R.id.LayoutSettings);
        LayReconnect = (RelativeLayout) findViewById(R.id.LayReconnect);
        LayAbout = (RelativeLayout) findViewById(R.id.LayAbout);
        LayIVR = (RelativeLayout) findViewById(R.id.LayIVR);

        LayCallLog.setOnClickListener(this);
        LayoutSettings.setOnClickListener(this);
        LayReconnect.setOnClickListener(this);
        LayAbout.setOnClickListener(this);
        LayIVR.setOnClickListener(this);

        // The IVR row is shown only when the launching intent's "MenuType" extra is "Registered";
        // without it the row is hidden.
        if ("Registered".equals(MenuType)) {
            LayIVR.setVisibility(View.VISIBLE);
        } else {
            LayIVR.setVisibility(View.GONE);

        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The slide animation must be set after finish() so that it replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Instead of showing an options menu, the menu request closes this screen; returning true
        // keeps the framework from treating the request as refused.
        onBackPressed();
        return true;
    }

    /**
     * Reached only by touches that no row's click handling consumed. The first ACTION_DOWN on
     * empty space closes the menu, and every event is reported as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
        return true;
    }

    /**
     * Not registered on any view in this class; returning false would leave the event to normal
     * handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void showAboutDialog() {
        // The info dialog is built and shown through the DataStore singleton, with this activity
        // as its context.
        dStore.showInfoDialog(MenuActivity.this, "India24 Mobile Dialer\nVersion 6.21\n\n" + "Copyright ©2005-2019, Example Soft Co. All rights reserved.\n" + "\nUser of this application is solely responsible for any regulatory violation of the state law.");
    }


    @Override
    public void onClick(View v) {

        // The caller tells the choices apart by comparing "menu_item_id" with the R.id values of
        // the rows.
        Intent intent = new Intent();
        intent.putExtra("menu_item_id", v.getId());
        setResult(RESULT_OK, intent);
        finish();
    }

}
