/*
 * Offers a dialog preference for choosing one printable ASCII character, or NONE, stored as a
 * string under "nf4_fac_id_delimiter" in the default shared preferences. The constructors show the
 * stored value as the summary. onBindDialogView fills a spinner and wires the layout's own OK,
 * Cancel and NONE buttons. The spinner and the NONE button write only to the tvCurrentKey label,
 * which holds the pending value shared by all the handlers. Only OK copies that label into the
 * preferences and refreshes the summary.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.List;

public class CustomFACCharDialogPreference extends DialogPreference {
    private TextView tvCurrentKey;
    private Button btnCancel;
    private Button btnNONE;
    private Button btnOk;

    /**
     * Character picked in the spinner; updateCurrentChar hands it to tvCurrentKey and then resets
     * it to an empty string.
     */
    private String selectedChar;
    private Spinner spKey;
    private ArrayAdapter<String> adapterForRelease;
    /**
     * Spinner entries, rebuilt on every bind; index i holds the character with code i + 32.
     */
    private List<String> charList;

    private Context context;

    public CustomFACCharDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Automatic persistence is off, so the value lives only under "nf4_fac_id_delimiter",
        // which the OK handler writes directly.
        setPersistent(false);
        setDialogLayoutResource(R.layout.sdm_preference_custom_dialog_char_selection);
        // The summary starts as the stored delimiter, or NONE when nothing has been saved.
        setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString("nf4_fac_id_delimiter","NONE"));
    }

    /**
     * Same setup as the two-argument constructor, for inflation with a default style.
     */
    public CustomFACCharDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setPersistent(false);
        setDialogLayoutResource(R.layout.sdm_preference_custom_dialog_char_selection);
        setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString("nf4_fac_id_delimiter","NONE"));
    }

    /**
     * Reads the preference fresh on each call, so it reflects the last OK even before the dialog
     * is rebound; returns NONE when unset.
     */
    public String getValue() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("nf4_fac_id_delimiter","NONE");
    }

    @Override
    public void onBindDialogView(View view) {
        SdmHandler.gLogger.putt("CustomFACCharDialogPreference onBindDialogView\n");
        // A new list on every bind: 95 entries for codes 32 (space) to 126, so spinner index 33
        // yields 'A' (code 65).
        charList = new ArrayList<String>();
        // printable ASCII characters
         for( int i=32; i<=126;i++) {
             charList.add(Character.toString((char)i));
         }
        String From = PreferenceManager.getDefaultSharedPreferences(context).getString("nf4_fac_id_delimiter","NONE");
        SdmHandler.gLogger.putt("CustomFACCharDialogPreference From preference =%s\n", From);

        tvCurrentKey = (TextView)view.findViewById(R.id.tvCurrentKey);
        // The label starts at the stored value and is what OK saves, so pressing OK without
        // changes rewrites the same value.
        tvCurrentKey.setText(From);
        
        btnCancel = (Button)view.findViewById(R.id.btn_cancel);

        spKey = (Spinner)view.findViewById(R.id.spKey);

        btnNONE = (Button)view.findViewById(R.id.btnNONE);
        btnNONE.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SdmHandler.gLogger.putt("CustomFACCharDialogPreference onClick NONE\n");
                // NONE is the same string used as the read default, so saving it reads back
                // exactly like an unset preference.
                tvCurrentKey.setText("NONE");
            }
        });


        // Shows charList using the platform's simple spinner layouts.
        adapterForRelease = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, charList);
        adapterForRelease.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spKey.setAdapter(adapterForRelease);

        // Starts at index 0, the space character, without animation; the stored value is not used
        // to preselect an entry.
        spKey.setSelection(0,false);
        spKey.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int index, long arg3) {
                SdmHandler.gLogger.putt("CustomFACCharDialogPreference spinner onItemSelected\n");
                // A spinner pick goes only to the label; nothing is saved until OK.
                selectedChar = charList.get(index);
                updateCurrentChar();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SdmHandler.gLogger.putt("CustomFACCharDialogPreference btnCancel OnClick\n");
                // Dismissing without writing leaves the stored value unchanged; the label is
                // rebuilt from the preference on the next bind.
                getDialog().dismiss();
            }
        });
        btnOk = (Button)view.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SdmHandler.gLogger.putt("CustomFACCharDialogPreference btnOk OnClick\n");
                String key = tvCurrentKey.getText().toString();
                // apply() writes asynchronously, but the in-memory preferences already hold the
                // new value, so the summary read on the next lines sees it.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nf4_fac_id_delimiter",key).apply();
                SdmHandler.gLogger.putt("CustomFACCharDialogPreference To preference =%s\n", key);
                setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString("nf4_fac_id_delimiter", "NONE"));
                getDialog().dismiss();
            }
        });

        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        SdmHandler.gLogger.putt("CustomFACCharDialogPreference onPrepareDialogBuilder\n");
        builder.setTitle("Key action for FAC char");
        // Null texts drop the builder's standard buttons, leaving btn_ok and btn_cancel from the
        // layout as the only buttons that close the dialog with or without saving.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null,null);
        super.onPrepareDialogBuilder(builder);
    }

    void update() {
        updateCurrentChar();
    }

    void updateCurrentChar()
    {
        // Copies the last pick into the label, then empties selectedChar so each pick is applied
        // once.
        tvCurrentKey.setText(selectedChar);
        selectedChar = "";
    }
}
