/*
 * Shows catalog rows from an SQLite table, each with a description and an item id, and returns the
 * id the user taps. The caller supplies the database, table, column names, the current item id and
 * a prefix through intent extras. setupListView builds a WHERE clause that needs the data column
 * to MATCH the prefix and the description to contain each word of the quick filter, then binds the
 * cursor through CatalogFieldAdapter. Typing in the filter box or tapping the clear button
 * rebuilds the query and swaps the adapter's cursor. The filter text is kept in shared preferences
 * between visits unless the caller asks for a reset.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CatalogBrowseActivity extends AppCompatActivity implements android.widget.AdapterView.OnItemClickListener 
{
    SQLiteHelper m_sqlHelper = null;
    SimpleCursorAdapter m_adapter = null;
    Cursor m_cursor = null;
    String m_strDatabase;
    String m_strDataField = "";
    String m_strItemIdField = "";
    String m_strDescriptionField = "";
    String m_strTable;
    /**
     * Item id from the caller; the row with this id is highlighted and scrolled to.
     */
    String m_strData = "";
    String m_strPrefix = "";
    /**
     * Words split on single spaces; each one becomes a LIKE condition on the description column.
     */
    String m_strQuickFilter = "";
    ListView listView;

    /**
     * Draws each row with the platform two-line list layout rather than the from/to mapping given
     * to the constructor, and paints the row whose id equals m_strData yellow.
     */
    public class CatalogFieldAdapter extends SimpleCursorAdapter
    {
        Cursor cursor;
        Activity context;

        CatalogFieldAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Activity act)
        {
            super(context, layout, c, from, to);
            cursor = c;
            this.context = act;
        }

        @Override
        public void bindView(View view, Context viewContext, Cursor curs)
        {
            TextView txtDesc = (TextView) view.findViewById(android.R.id.text1);
            TextView txtId = (TextView) view.findViewById(android.R.id.text2);
            // Indexes follow the select list used in every query here: rowid as _id, then the item
            // id column, then the description column.
            String strDesc = curs.getString(2);
            String strId = curs.getString(1);

            // Select row that matches passed item id.
            if (strId.contentEquals(m_strData))
            {
                // Both branches set a colour because list rows are recycled; without the white
                // branch a reused highlighted view would stay yellow.
                view.setBackgroundColor(Color.YELLOW);
            }
            else
            {
                view.setBackgroundColor(Color.WHITE);
            }
            txtDesc.setText(strDesc);
            txtDesc.setTextAppearance(context, android.R.style.TextAppearance_Small);
            txtId.setTextAppearance(context, android.R.style.TextAppearance_Small);
            txtId.setText(strId);
        }

        @Override
        public View newView(Context viewContext, Cursor curs, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflates the system layout, so R.layout.item_catalog passed to the constructor is
            // not what appears on screen.
            View view = inflater.inflate(android.R.layout.simple_list_item_2, null);
            return view ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Restore our preferences
        loadPreferences();

        m_strDatabase = intent.getStringExtra("database");
        m_strTable = intent.getStringExtra("table");        
        m_strItemIdField = intent.getStringExtra("itemid_field");
        m_strDescriptionField = intent.getStringExtra("description_field");

        // No description field in profile
        if (m_strDescriptionField == null) 
        {
            Toast.makeText(getApplicationContext(), "Extra description field not setup in profile", Toast.LENGTH_LONG).show(); 
            finish();
            return;
        }

        m_strDataField = intent.getStringExtra("data_field");
        m_strData = intent.getStringExtra("data");
        m_strPrefix = intent.getStringExtra("prefix");

        // Reset quick filter based on caller
        Boolean bVal = intent.getBooleanExtra("reset_qfilter", false);
        // Runs after loadPreferences, so the stored filter is overridden for this visit.
        if (bVal)
            m_strQuickFilter = "";

        // Ensure m_strData isn't null.
        if (m_strData == null)
            m_strData = "";

        m_sqlHelper = new SQLiteHelper(m_strDatabase, false);
        setContentView(R.layout.catalog_browse);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        listView = (ListView) findViewById(R.id.list_view);
        final EditText editFilter = (EditText) findViewById(R.id.editFilter);
        // Setting the text before the watcher is attached avoids a query before setupListView has
        // created m_adapter.
        editFilter.setText(m_strQuickFilter);
        editFilter.addTextChangedListener(new TextWatcher() 
        {
            
        	@Override
            public void afterTextChanged(Editable s)
            {
            	Cursor cursor = null;
            	
                m_strQuickFilter = s.toString();	
                
                // An empty filter splits into one empty word, giving LIKE '%%', which matches any
                // non-null description; "red  bolt" gives red, an empty word and bolt.
                String [] straWords = m_strQuickFilter.split(" ");
                // Example: prefix AB and data column code give "code" MATCH '"AB*%"'; double
                // quotes in the prefix become spaces so they can't end the MATCH phrase, and
                // escapeLiteral doubles single quotes.
                String strWhere = quoteIdentifier(m_strDataField) + " MATCH \'\"" + escapeLiteral(m_strPrefix).replace("\"", " ") + "*%\"\'";
                for (String strWord : straWords) 
                {
                    strWhere += " AND " + quoteIdentifier(m_strDescriptionField) + " LIKE '%" + escapeLiteral(strWord) + "%'";
                }
                cursor = m_sqlHelper.selectColumnCursor(m_strTable, "rowid as _id, " + quoteIdentifier(m_strItemIdField) + ", " + quoteIdentifier(m_strDescriptionField), strWhere);
                // changeCursor closes the cursor it replaces, which the first time is m_cursor
                // from setupListView.
                m_adapter.changeCursor(cursor);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            { 
                // Do nothing
            }
        
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) 
        	{
        	    // Do nothing
        	}
        });
        
        // Clear button should reset query and restore the default cursor
        ImageButton btnClear = (ImageButton) findViewById(R.id.imageButtonClear);
        btnClear.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Cursor cursor = null;
            	
                m_strQuickFilter = "";
                editFilter.setText(m_strQuickFilter);
                
                // Only the prefix clause is used, so the list shows every row for the prefix.
                String strWhere = quoteIdentifier(m_strDataField) + " MATCH \'\"" + escapeLiteral(m_strPrefix).replace("\"", " ") + "*%\"\'";
                cursor = m_sqlHelper.selectColumnCursor(m_strTable, "rowid as _id, " + quoteIdentifier(m_strItemIdField) + ", " + quoteIdentifier(m_strDescriptionField), strWhere);
                m_adapter.changeCursor(cursor);
            }
        });

        setResult(Activity.RESULT_CANCELED);
        
        // The list is limited to the caller's prefix; if no cursor comes back the activity ends
        // with the canceled result.
        if (setupListView(m_strPrefix))
        {
        	updateList(m_strPrefix);
        }
        else
        {
            finish();
        }
    }

    boolean setupListView(String strData)
    {
        String [] straWords = m_strQuickFilter.split(" ");
        String[] cols = {m_strDescriptionField, m_strItemIdField};
        int[] views = {R.id.textView01, R.id.textView02};
        listView.setOnItemClickListener(this);
        String strWhere = quoteIdentifier(m_strDataField) + " MATCH \'\"" + escapeLiteral(strData).replace("\"", " ") + "*%\"\'";
        for (String strWord : straWords) 
        {
            strWhere += " AND " + quoteIdentifier(m_strDescriptionField) + " LIKE '%" + escapeLiteral(strWord) + "%'";
        }
        m_cursor = m_sqlHelper.selectColumnCursor(m_strTable, "rowid as _id, " + quoteIdentifier(m_strItemIdField) + ", " + quoteIdentifier(m_strDescriptionField), strWhere);
        // A null cursor means the query gave no result set; returning false makes onCreate finish
        // instead of showing an empty list.
        if (m_cursor == null)
            return false;

        m_adapter = new CatalogFieldAdapter(this, R.layout.item_catalog, m_cursor, cols, views, this);
        listView.setAdapter(m_adapter);
        
        return true;
    }

    private static String quoteIdentifier(String strName)
    {
        // Wraps the name in double quotes and doubles any inner double quote, e.g. my"col becomes
        // "my""col"; String.valueOf turns null into the text null instead of throwing.
        return "\"" + String.valueOf(strName).replace("\"", "\"\"") + "\"";
    }

    private static String escapeLiteral(String strValue)
    {
        // Doubles single quotes so the value stays inside its SQL string, e.g. O'Neil becomes
        // O''Neil; null becomes the text null.
        return String.valueOf(strValue).replace("'", "''");
    }

    /**
     * Walks m_cursor from its first row counting positions and scrolls to the first row whose item
     * id (column 1) equals m_strData; with no match or no rows the list stays where it is.
     */
    void updateList(String strData)
    {
        int iPos = 0;

        // The column count check guards the read of column 1 below.
        if (m_cursor != null && m_cursor.getCount() > 0 && m_cursor.getColumnCount() > 1)
        {
            m_cursor.moveToFirst();
            do {
                if (m_cursor.getString(1).contentEquals(m_strData))
                {
                    listView.setSelection(iPos);
                    return;
                }
                iPos ++;
            } while(m_cursor.moveToNext());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // After any filter change the adapter holds a different cursor from m_cursor, so both are
        // closed before the database.
        if (m_adapter != null && m_adapter.getCursor() != null)
            m_adapter.getCursor().close();
        if (m_cursor != null)
            m_cursor.close();
        if (m_sqlHelper != null)
            m_sqlHelper.closeDB();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
        // Looks the column up by the name passed in the intent, which matches the unquoted name in
        // the select list.
        String strItemId = cursor.getString(cursor.getColumnIndexOrThrow(m_strItemIdField));
        Intent intent = new Intent();
        intent.putExtra("itemID", strItemId);
        // The tapped id goes back in the itemID extra with RESULT_OK; only this path saves the
        // filter, so leaving another way keeps the earlier stored filter.
        setResult(Activity.RESULT_OK, intent);

        // Save our preferences
        savePreferences();

        finish();
    }

    public void savePreferences()
    {
        // Save user preferences. We need an Editor object to
        // make changes.
        SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPrefs.edit();

        // Save filter
        editor.putString("catalog_browse_quick_filter", m_strQuickFilter);

        // Save edit changes
        editor.commit();
    }

    public void loadPreferences()
    {
        SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
        // Defaults to empty when nothing has been saved, which matches every description.
        m_strQuickFilter = mySharedPrefs.getString("catalog_browse_quick_filter", "");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Up button closes the cursor and database before leaving
        switch(item.getItemId())
    	{	
			case android.R.id.home:
			{
		        if (m_cursor != null)
		            m_cursor.close();
		        if (m_sqlHelper != null)
		            m_sqlHelper.closeDB();
		        // finish still leads to onDestroy, which also closes the adapter's cursor.
		        finish();
			} return true;
    	}
    	
    	// Other menu items are left unhandled.
    	return false;
    }
}
