/*
 * Edits the start bit and bit count for one PAC bit length on two seek bars, in the layout built
 * by PowerSeekBarPreference.seekBarView. Releasing a bar stores that value in a field, refreshes
 * the summary, writes both values into every profile format with the same bit type, and saves the
 * profile. The values live only in these fields and in the PACS profile, not in the preference
 * store.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;

import java.util.Locale;

/**
 * Start bit and bit count of the card number in a PAC of bitType bits, on two seek bars; a change
 * is saved to that format of the PACS profile.
 */
public class PacsBitStartAndCountBarPreference extends Preference {
    /**
     * The PAC length in bits. It is both the filter for formats in save and the maximum of each
     * bar.
     */
    private final int bitType;
    private int startBit;
    private int bitCount;

    public PacsBitStartAndCountBarPreference(Context context, AttributeSet attrs, int bitType) {
        super(context, attrs);
        this.bitType = bitType;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return PowerSeekBarPreference.seekBarView(getContext(), 2);
    }

    @Override
    public CharSequence getSummary() {
        return String.format(Locale.US, "Start bit: %d, bit count: %d", startBit, bitCount);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup layout = (ViewGroup) view;
        // Children 0 and 1 are the title and summary TextViews, so the two bars sit at indices 2
        // and 3.
        bind((SeekBar) layout.getChildAt(2), startBit, true);
        bind((SeekBar) layout.getChildAt(3), bitCount, false);
    }

    void bind(SeekBar bar, int value, boolean isStart) {
        bar.setMax(bitType);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release of a bar acts, so dragging does not load and save the profile
                // at every step.
                if (isStart) setStartBit(seekBar.getProgress());
                else setBitCount(seekBar.getProgress());
                save();
            }
        });
    }

    void save() {
        PACSProfileEngine engine = PACSProfileEngine.getInstance(getContext());
        // loadProfile runs before the formats are read and saveProfile after they change. Every
        // format whose bit type matches gets both values; with no match, the profile is saved
        // unchanged.
        engine.loadProfile();
        for (BaseFormat f : engine.m_profile.getFormats()) {
            if (f.getBitType() == bitType) {
                f.setStartBit(startBit);
                f.setBitCount(bitCount);
            }
        }
        engine.saveProfile();
    }

    /**
     * notifyChanged makes the list rebind the view, so the summary text and the bars show the new
     * value.
     */
    public void setStartBit(int startBit) {
        this.startBit = startBit;
        notifyChanged();
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
        notifyChanged();
    }
}
