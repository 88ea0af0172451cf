/*
 * Shows an activity used as a dialog whose text and device address come from intent extras,
 * through show() for both the first and any later intent. The OK button calls onOk(), which
 * subclasses override. setOtherButton reveals a second button that runs its action and then closes
 * the dialog.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.serialdevicemanager.R;

/**
 * Shows "dialog_message" with an OK button. An intent with "is_finish" closes it; isActive is true
 * while it is on screen. Subclasses add a second button.
 */
public class MessageDialogActivitySDM extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance and subclass. It is true from onStart to onStop,
     * which lets other code check whether some dialog is visible.
     */
    public static boolean isActive = false;

    /**
     * Set by each show() call from the "address" extra, and null when that extra is absent;
     * subclass actions read it when tapped.
     */
    protected String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog_sdm);
        findViewById(R.id.btn_dialog_ok_sdm).setOnClickListener(v -> onOk());
        // The intent that created the activity gets the same handling as later ones delivered to
        // onNewIntent.
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        show(intent);
    }

    void show(Intent intent) {
        // A closing intent ends the dialog before the text or address is touched.
        if (intent.getBooleanExtra("is_finish", false)) {
            finish();
            return;
        }
        address = intent.getStringExtra("address");
        ((TextView) findViewById(R.id.dialog_message_sdm)).setText(intent.getStringExtra("dialog_message"));
    }

    /** Shows the second button with its text and action. */
    protected void setOtherButton(String text, Runnable action) {
        Button other = findViewById(R.id.btn_dialog_other_sdm);
        other.setText(text);
        other.setVisibility(Button.VISIBLE);
        other.setOnClickListener(v -> {
            action.run();
            // finish runs after the action, so the dialog closes even when the action returns
            // early without doing anything.
            finish();
        });
    }

    protected void onOk() {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }
}
