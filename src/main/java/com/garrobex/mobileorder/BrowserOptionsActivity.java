/*
 * Lets the user switch a browser home page on or off and edit its address, keeping both in the
 * shared MobileOrder.MGPREFS preferences. onCreate loads the stored values first; the toggle's
 * click handler then updates m_bHomePageOn and shows or hides the edit field through
 * showHomePageUI. savePreferences writes the flag and, only while it is on, the text from the edit
 * field. It runs on pause, on destroy and on the Up button, so the edit field must already be
 * bound before any of those run.
 */
package com.garrobex.mobileorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BrowserOptionsActivity extends AppCompatActivity
{
    private EditText editHomePage = null;
    private Boolean m_bHomePageOn = false;
    /**
     * Defaults to BrowserActivity.RESTOCK_LOGIN_PAGE; loadPreferences passes the current value as
     * the fallback, so this default stands until a home page has been saved.
     */
    private String m_strHomePage = BrowserActivity.RESTOCK_LOGIN_PAGE;

    public void savePreferences()
    {
        // Save user preferences. We need an Editor object to
        // make changes.
        SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPrefs.edit();

        // Are we still using home page?
        editor.putBoolean("home_page", m_bHomePageOn);

        // If home page is turned on, then we need to save it.
        if (m_bHomePageOn)
        {
            // Copies the field text back so m_strHomePage and the stored value stay equal; while
            // the toggle is off the stored URL is left as it was, so turning it back on brings it
            // back.
            m_strHomePage = editHomePage.getText().toString();
            editor.putString("home_page_defined", m_strHomePage);
        }

        // Save edit changes
        editor.commit();
    }

    public void loadPreferences()
    {
        SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
        m_strHomePage = mySharedPrefs.getString("home_page_defined", m_strHomePage);
        m_bHomePageOn = mySharedPrefs.getBoolean("home_page", m_bHomePageOn);
    }

    private void showHomePageUI(boolean bShow)
    {
        if (bShow)
        {
            editHomePage.setVisibility(View.VISIBLE);
            // Refills the field from m_strHomePage each time it is shown, so text typed before
            // hiding it and not yet saved is replaced.
            editHomePage.setText(m_strHomePage);
        }
        else
        {
            editHomePage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_options);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // Nothing in this class sets another result, so the caller sees any change only through
        // the preferences.
        setResult(RESULT_CANCELED);

        // Restore our preferences
        loadPreferences();

        editHomePage = (EditText) findViewById(R.id.homepage_edit);

        final ToggleButton btnHomePage = (ToggleButton) findViewById(R.id.homepage_toggle);
        btnHomePage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_bHomePageOn = btnHomePage.isChecked();
                showHomePageUI(m_bHomePageOn);
            }
        });
        // setChecked does not fire the click listener, so the edit field's visibility is set
        // separately at the end of onCreate.
        btnHomePage.setChecked(m_bHomePageOn);
        
        editHomePage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        // Forward touches directly to the edit field
        editHomePage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent arg1)
            {
                // Hands the event to the field's own handler and returns true so this listener
                // counts it as consumed.
                editHomePage.onTouchEvent(arg1);
                return true;
            }
        });

        showHomePageUI(m_bHomePageOn);
    }

    @Override
    protected void onPause()
    {
        // Saving on pause keeps the setting even if the process is killed afterwards without
        // reaching onDestroy.
        savePreferences();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        savePreferences();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch(item.getItemId())
    	{	
			case android.R.id.home:
			{
				// Saves before finish so the toggle and URL are written at once; onPause will save
				// the same values again.
				savePreferences();
				finish();
				return true;
			}
        
			default:
				return false;
    	}
    }
}
