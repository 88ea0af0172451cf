/*
 * Shows an integer from 0 to MAX_POWER on a seek bar in a layout built in code. Each move by the
 * user stores the value with persistInt and keeps it in mCurrentValue. seekBarView also builds the
 * two-bar layout used by PacsBitStartAndCountBarPreference.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Reader power 0..30 dBm on a seek bar; each change is stored under the preference key. */
public class PowerSeekBarPreference extends Preference {
    static final int MAX_POWER = 30;
    /**
     * Shown until setmCurrentValue is called. This class does not read it back from the stored
     * preference.
     */
    private int mCurrentValue = 15;

    public PowerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return seekBarView(getContext(), 1);
    }

    /** Title, summary and count seek bars, for this and the PACS preference. */
    static View seekBarView(Context context, int bars) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);
        TextView title = new TextView(context);
        // The framework ids let Preference.onBindView fill in the title and summary of these
        // views.
        title.setId(android.R.id.title);
        layout.addView(title);
        TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        layout.addView(summary);
        // The bars follow the two TextViews, at child indices 2, 3 and so on.
        for (int i = 0; i < bars; i++) layout.addView(new SeekBar(context));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(2);
        bar.setMax(MAX_POWER);
        bar.setProgress(mCurrentValue);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in onBindView also fires this callback. Skipping changes not made by
                // the user stops each bind from writing the stored value.
                if (!fromUser) return;
                mCurrentValue = progress;
                persistInt(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    public int getCurrentProgress() { return mCurrentValue; }

    /**
     * notifyChanged rebinds the view and moves the bar; it does not persist the value.
     */
    public void setmCurrentValue(int value) {
        mCurrentValue = value;
        notifyChanged();
    }
}
