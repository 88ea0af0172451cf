/*
 * Base type for UI requests. A subclass is built from a parameter map or from JSON, shows its UI
 * in execute, and describes itself through getJson and toString. createUi maps a name to a
 * concrete subclass. setHandler stores one Context and one Handler in static fields that every
 * instance shares, and addUiControl collects child UIs in a per-instance list.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseUi
{
    public static final int UI_NULL                 = 0;
    public static final int UI_COMBINED_DIALOG      = 1;
    /**
     * Has the same value, 1, as UI_COMBINED_DIALOG.
     */
    public static final int UI_PICK_CUSTOMER        = 1;
    public static final int UI_EDIT                 = 2;
    public static final int UI_DIALOG_YES_NO        = 3;
    public static final int UI_PICK_DATE            = 4;
    public static final int UI_ENTER_SHIPPING_INFO  = 5;
    public static final int UI_PICK_LIST            = 6;
    public static final int UI_FORM                 = 7;

    protected static Context m_context = null;

    protected static Handler m_handler = null;
    /**
     * Stays UI_NULL unless a subclass assigns it; getType returns it unchanged.
     */
    protected int m_iUiType         = UI_NULL;
    /**
     * The map constructor replaces this empty map with the caller's own map rather than a copy, so
     * later changes the caller makes are visible here.
     */
    protected HashMap<String, String> m_hmParams = new HashMap<String, String>();
    protected ArrayList<BaseUi> controls = new ArrayList<BaseUi>();

    // Overload this method in child classes
    // process is usually means show UI etc.
    public abstract void execute();

    // Overload this method in child classes and return json string representation of UI
    public abstract String getJson();

    // Overload this method in child classes and return name of the UI
    @Override
    public abstract String toString();

    // Overload this method in child classes for parsing json
    protected abstract void fromJson(String strJson);

    public void addUiControl(BaseUi uiControl){
        this.controls.add(uiControl);
    }

    /**
     * Names are compared case-insensitively, and the first matching branch wins. An unknown name
     * returns null, and a null name throws NullPointerException on the first comparison.
     */
    public static BaseUi createUi(String strName, HashMap<String, String>hmParams)
    {
        BaseUi ui = null;

        if (strName.equalsIgnoreCase(PickCustomerUi.getUiName()))
        {
            ui = new PickCustomerUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(EditUi.getUiName()))
        {
            ui = new EditUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(DialogYesNoUi.getUiName()))
        {
            ui = new DialogYesNoUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(PickDateUi.getUiName()))
        {
            ui = new PickDateUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(EnterShippingInfoUi.getUiName()))
        {
            ui = new EnterShippingInfoUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(PickListUi.getUiName()))
        {
            ui = new PickListUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(FormUi.getUiName()))
        {
            ui = new FormUi(hmParams);
        }
        else if (strName.equalsIgnoreCase(PickCombinedUi.getUiName()))
        {
            ui = new PickCombinedUi(hmParams);
        }

        return ui;
    }

    public static void setHandler(Context context, Handler h)
    {
        m_context=context;
        m_handler=h;
    };

    protected int getType()
    {
        return m_iUiType;
    }

    protected void destructor() {}

    public Bundle getBundle()
    {
        Bundle _bundle = new Bundle();

        // The bundle carries only the name from toString under the key "ui_name"; parameters and
        // child controls are not included.
        _bundle.putString("ui_name", this.toString());

        return _bundle;
    }

    public BaseUi()
    {
    }

    public BaseUi(HashMap<String, String>hmParams)
    {
        m_hmParams = hmParams;
    }

    /**
     * fromJson runs while the base class is still being built, before subclass field initializers
     * run. Any subclass field with an initializer is therefore reset after fromJson sets it.
     */
    public BaseUi(String strJson)
    {
        fromJson(strJson);
    }

    /**
     * Returns null for a parameter name that is not in the map.
     */
    public String getUiParam(String strParamName)
    {
        return m_hmParams.get(strParamName);
    }

}
