/*
 * Shows one customer record from table "main" of the customer database as a list of rows, each
 * pairing a column name with its value. The database file name comes from shared preferences. When
 * the intent carries a customer name, the first matching row is loaded and shown read-only.
 * Otherwise a blank record is prepared whose first field is the row count plus one; the user fills
 * in the rest, and Done inserts the record. Each row's TextWatcher writes edits back into the
 * shared straCustomerInfo array, which Done then reads by column position.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class CustomerInfoActivity extends AppCompatActivity
{
    ListView listView;
    private SQLiteHelper m_sqlHelper = null;
    /**
     * Values in column order, parallel to strHeader; the adapter shows this array and its
     * TextWatchers overwrite entries in place.
     */
    String [] straCustomerInfo = null;
    /**
     * Rows returned by the lookup by name; only the first row is used.
     */
    ArrayList<String[]> strCustomerInfo = null;
    String [] strHeader = null;
    private String strCustomerDB = "";
    private String strCustomer = "";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Must run before the helper is built, because the database path below needs
        // strCustomerDB.
        loadPreferences();
        MobileOrderApp.gLogger.putt( "CustomerInfoActivity.onCreate\n" );

        m_sqlHelper = new SQLiteHelper( MobileOrderApp.DB_PATH + "/" + strCustomerDB, false );

        setContentView(R.layout.item_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        listView = (ListView) findViewById(R.id.list_view);

        strCustomer = getIntent().getStringExtra( "com.garrobex.mobileorder.customer_name" );

        // Read before either branch, because the new-record branch sizes its array from the header
        // and the adapter labels each row by position.
        strHeader = m_sqlHelper.getHeader( "main" );

        findViewById( R.id.imageView01 ).setVisibility( View.GONE );
        final Button btnDone = (Button) findViewById(R.id.btnDone);

        if( strCustomer != null )
        {
            MobileOrderApp.gLogger.putt( "try to find customer: %s\n", strCustomer);
            // double quotes in the name are doubled so they stay inside the quoted literal
            strCustomerInfo = m_sqlHelper.select("main", "*", "customer_name = \"" + strCustomer.replace( "\"", "\"\"" ) + "\"", false);
            // A null result closes the screen with a toast, so the adapter is never built without
            // data.
            if (strCustomerInfo != null)
                straCustomerInfo = strCustomerInfo.get( 0 );
            else
            {
                MobileOrderApp.gLogger.putt( "ERROR: Can't load info from database\n");
                Toast.makeText(getApplicationContext(), "ERROR: Can't load info from database.", Toast.LENGTH_LONG).show();
                setResult( RESULT_OK );
                finish();
                return;
            }

            btnDone.setText( "Done" );
            btnDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v ) {
                    finish();
                }
            });
        }
        else
        {
            // Fields start as empty strings, so untouched fields show blank and are inserted as ""
            // rather than null.
            straCustomerInfo = new String[ strHeader.length ];

            for( int i = 0; i < strHeader.length; i++ )
                straCustomerInfo[ i ] = new String( "" );

            // The first column is prefilled with the row count plus one; with 12 rows in "main" it
            // gets "13".
            int iRows = m_sqlHelper.getRowsNumber( "main" ) + 1;
            straCustomerInfo [ 0 ] = String.valueOf( iRows );
            btnDone.setVisibility( View.VISIBLE );
            btnDone.setText( "Done" );
            btnDone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Values are keyed by column name; they hold whatever afterTextChanged last
                    // copied from each field.
                    ContentValues cvalues = new ContentValues();
                    for( int i = 0; i < strHeader.length; i++ )
                        cvalues.put( strHeader[ i ], straCustomerInfo[ i ] );
                    m_sqlHelper.insertData( "main", cvalues );
                    m_sqlHelper.closeDB();
                    finish();
                }
            });
        }

        CustomerFieldAdapter adapter = new CustomerFieldAdapter(this);

        listView.setAdapter(adapter);

        // RESULT_OK is set before the user acts, so the caller sees it whether Done or Back ends
        // the screen.
        setResult( RESULT_OK );
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        m_sqlHelper.closeDB();
    }

    public void loadPreferences()
    {
        SharedPreferences settings = getSharedPreferences( MobileOrder.MGPREFS, MODE_PRIVATE );
        // Falls back to an empty string when the preference has never been saved.
        strCustomerDB = settings.getString( "MO_customer_db_file", "" );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            case android.R.id.home:
            {
                // The Up arrow closes the database before finishing; the null check covers an
                // early exit before the helper exists.
                if( m_sqlHelper != null )
                    m_sqlHelper.closeDB();
                finish();
                return true;
            }
            default:
                return false;
        }
    } //onOptionsItemSelected	


    /**
     * Row count equals the length of straCustomerInfo, because that array is passed to the
     * superclass.
     */
    class CustomerFieldAdapter extends ArrayAdapter<String>
    {
        Activity context;

        CustomerFieldAdapter(Activity context)
        {
            super(context, R.layout.item_info_field, straCustomerInfo);
            this.context = context;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated on every call instead of reusing convertView, so each
            // EditText carries only the one watcher bound to its own position.
            View singleRow = inflater.inflate(R.layout.item_info_field, null);

            TextView fieldView = (TextView) singleRow.findViewById(R.id.field);
            EditText valueView = (EditText) singleRow.findViewById(R.id.value);

            final int iPos = position;
            // Attached before setText below, so the initial setText also fires afterTextChanged,
            // which stores the same value back.
            valueView.addTextChangedListener( new TextWatcher()
            {
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ){}

                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {}

                @Override
                public void afterTextChanged( Editable s )
                {
                    straCustomerInfo[ iPos ] = s.toString();
                }
            });

            // In view mode every value is read-only; in add mode only the prefilled first field is
            // locked.
            if( strCustomer != null || position == 0 )
                valueView.setFocusable( false );

            fieldView.setText( strHeader[ position ] );
            valueView.setText( straCustomerInfo[ position ] );

            return (singleRow);
        }
    }
}
