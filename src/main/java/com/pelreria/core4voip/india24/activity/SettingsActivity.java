/*
 * Edits the operator code, username, password and phone number, all kept by the SettingsHandler
 * singleton in the "India24_Settings" preferences. On create it loads those preferences and fills
 * the form. onSave parses and stores every field and returns RESULT_OK with SAVED=true. Back is
 * swallowed on key-down and handled on key-up as a cancel. A cancel leaves at once when the
 * handler already holds valid settings, and asks for confirmation otherwise.
 */
package com.pelreria.core4voip.india24.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelreria.core4voip.india24.R;
import com.pelreria.core4voip.india24.handler.SettingsHandler;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

public class SettingsActivity extends Activity {


    private SettingsHandler handler;
    private EditText operator, username, password, phoneNumber;
    /**
     * A snapshot of the operator code taken right after loading; onSave compares it with the newly
     * saved code to detect an operator change.
     */
    private int oldOpCode;
    private LinearLayout operatorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        operator = (EditText) findViewById(R.id.operator);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        phoneNumber = (EditText) findViewById(R.id.phone);

        operatorLayout = (LinearLayout) findViewById(R.id.operatorLayout);

        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the key-down means the key-up alone runs the cancel logic, so a single press
        // cancels only once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do nothing if back button pressed
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancel(true);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initialize() {
        handler = SettingsHandler.getInstance();
        handler.load(getSharedPreferences("India24_Settings", Context.MODE_PRIVATE));

        // An operator code of 0 means none is stored. Once one exists the field is hidden, but its
        // prefilled text is still parsed by onSave.
        if (handler.getOpCode() != 0) {
            operatorLayout.setVisibility(View.GONE);
        }

        // A code of 0 is shown as empty text rather than "0". Empty text then fails parseInt in
        // onSave and produces the "Wrong operator code" toast.
        operator.setText("" + (handler.getOpCode() == 0 ? "" : handler.getOpCode()));
        username.setText(handler.getUsername());
        password.setText(handler.getPassword());
        phoneNumber.setText(handler.getPhoneNumber());

        oldOpCode = handler.getOpCode();
    }

    public void onSave(View view) {

        // call states above 14 mean a call is in progress
        if (DataStore.getInstance().getCallState() > Const.E_NOT_IN_CALL) {
            DataStore.getInstance().showToast(this, "End active call first");
            return;
        }
        try {
            // Parse failures become an IllegalArgumentException that the outer catch shows as a
            // toast. For example, "abc" fails before any other field is set, and the activity
            // stays open.
            try {
                handler.setOpCode(Integer.parseInt(operator.getText().toString()));
            } catch (Throwable th) {
                throw new IllegalArgumentException("Wrong operator code");
            }

            try {
                handler.setUsername(username.getText().toString());
                handler.setPassword(password.getText().toString());
                handler.setPhoneNumber(phoneNumber.getText().toString());
                // Branding values are overwritten with these fixed values on every save, whatever
                // was loaded.
                handler.setBrandName(" ");
                handler.setFooter("www.brandfooter.example");
                handler.setAuthIP("");
                handler.setBrandColor("#000000");
                // Writes through an editor on the same preferences file that initialize() loaded
                // from.
                handler.commit(getSharedPreferences("India24_Settings", Context.MODE_PRIVATE).edit());

                hideKeyboard();
                Intent intent = new Intent();
                intent.putExtra("SAVED", true);
                setResult(RESULT_OK, intent);

                // For example, an old code of 5 and a new code of 7 cause the call log to be saved
                // as an empty string; an unchanged code leaves it alone.
                if (oldOpCode != handler.getOpCode())
                    DataStore.getInstance().saveCallLog(this, "");

                finish();

            } catch (IllegalArgumentException ex) {
                throw ex;
            } catch (Throwable th) {
                DataStore.getInstance().showToast(this, "VoIP settings could not be saved");
                return;
            }

        } catch (IllegalArgumentException ex) {
            DataStore.getInstance().showToast(this, ex.getMessage());
        }
    }

    public void onCancel(View view) {
        onCancel(false);
    }

    private void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void onCancel(boolean backbuttonPressed) {
        // The check uses the handler's stored state, not the current form text, so unsaved edits
        // do not count.
        if (handler.isValidSettings()) {
            hideKeyboard();
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {


            // The first listener leaves with RESULT_CANCELED and the second keeps the form open.
            // Both clear DataStore's popup flag so that a later dialog can be shown.
            DataStore.getInstance().showConfirmationDialog(this, "VoIP settings not saved yet. Do you want to exit now?", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard();
                    DataStore.getInstance().setPopupShown(false);
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }

            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DataStore.getInstance().setPopupShown(false);
                    dialog.cancel();
                }

            }, null);
        }
    }
}
