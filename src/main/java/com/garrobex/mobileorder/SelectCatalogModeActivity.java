package com.garrobex.mobileorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Select catalog mode: BASIC (1) or BROWSE (2), returned in the "catalog_mode" result extra.
 */
public class SelectCatalogModeActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_catalog_mode);

        // empty result by default
        setResult(RESULT_CANCELED);

        Button btnBasic = (Button) findViewById(R.id.btnBasic);
        if ( btnBasic != null )
        {
        	btnBasic.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick( View v )
        			{
        				Intent intResult = new Intent();

        				// OK, user want BASIC mode
        				intResult.putExtra( "catalog_mode", 1 );
        				setResult(RESULT_OK, intResult );
        				finish();        				
        			}
        		}
        	);
        }

        Button btnBrowse = (Button) findViewById(R.id.btnBrowse);
        if ( btnBrowse != null )
        {
        	btnBrowse.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick( View v )
        			{
        				Intent intResult = new Intent();

        				// OK, user want BROWSE mode
        				intResult.putExtra( "catalog_mode", 2 );
        				setResult(RESULT_OK, intResult );
        				finish();        				
        			}
        		}
        	);
        }
    }
}
