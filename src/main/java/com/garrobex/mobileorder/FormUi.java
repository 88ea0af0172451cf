/*
 * Describes a form step made of controls and passes it to the form screen: execute posts message
 * 21 with the bundle from getBundle. Unlike EnterShippingInfoUi, getBundle starts from an empty
 * Bundle rather than the base class's. Only the name, the control count and one nested bundle per
 * control are sent.
 */
package com.garrobex.mobileorder;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;

public class FormUi extends BaseUi{
    private final static String UI_NAME = "FORM";

    public FormUi(HashMap<String, String> hmParams) {
        super(hmParams);
        m_iUiType = UI_FORM;
    }

    @Override
    public void execute() {
        MobileOrderApp.gLogger.putt("FormUi.execute\n");
        // message id 21: show the form screen
        Message msg = m_handler.obtainMessage(21);
        Bundle bundle = getBundle();
        msg.setData(bundle);
        msg.sendToTarget();
    }

    public static String getUiName() {
        return UI_NAME;
    }

    public String toString() {
        return UI_NAME;
    }

    @Override
    protected void fromJson(String strJson) {

    }

    @Override
    public String getJson() {
        return "";
    }

    public Bundle getBundle(){
        Bundle bundle = new Bundle();;
        bundle.putString("ui_name", UI_NAME);
        bundle.putInt("number_of_controls", controls.size());
        // Each control's bundle is stored under its index as a string, "0", "1" and so on.
        // number_of_controls tells the reader how many keys to fetch, and an empty form sends a
        // count of 0.
        for(int i = 0; i < controls.size(); i++){
            bundle.putBundle(String.valueOf(i), controls.get(i).getBundle());
        }

        return bundle;
    }
}
