/*
 * Runs an item search and returns the chosen item to the caller. onCreate reads the database file,
 * the item-number and description field names, the search mode and the item prefix from the
 * Intent, and writes them into static fields of DataProvider. Results arrive as Intents through
 * handleIntent: ACTION_SEARCH returns the typed text, and ACTION_VIEW resolves a picked suggestion
 * URI to a description and an item number. In both cases the activity sets RESULT_OK and finishes.
 * On API 11 and up the search runs in an action-bar SearchView; below that it uses the system
 * search dialog with a dismiss timer.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

public class FindItemActivity  extends AppCompatActivity {
	String strItemDBFile = "";
	String strProdnoField = "";
	String strDescField = "";
    /**
     * onCreate overwrites this default with the Intent extra, so the caller must supply
     * search_primary_category: handleIntent's ACTION_VIEW branch calls contentEquals on it.
     */
    String strSearchPrimaryCategory = "Description";
    String strExtraDescription = "";
    String strItemPrefix = null;

	boolean bQuit = false;
	boolean bFindMany = false;
	/**
	 * Used only on the search-dialog path. startDismissTimer fills these fields and
	 * stopDismissTimer cancels them.
	 */
	TimerTask taskDismiss = null;
	Timer timerDismiss= null;
	AutoCompleteTextView textView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobileOrderApp.gLogger.putt("FindItemActivity.onCreate\n");
		
        Intent intent = getIntent();
        
	    strItemDBFile = intent.getStringExtra("com.garrobex.mobileorder.db_name");
	    strProdnoField = intent.getStringExtra("com.garrobex.mobileorder.field1_name");
	    strDescField =  intent.getStringExtra("com.garrobex.mobileorder.field2_name");
	    bFindMany = intent.getBooleanExtra("com.garrobex.mobileorder.find_many", false);
        strSearchPrimaryCategory = intent.getStringExtra("com.garrobex.mobileorder.search_primary_category");
        strExtraDescription = intent.getStringExtra("com.garrobex.mobileorder.extra_description");
        strItemPrefix = intent.getStringExtra("com.garrobex.mobileorder.item_prefix");
        
		setContentView(R.layout.find_item);
		
		MobileOrderApp.gLogger.putt("item DB: %s\n", MobileOrderApp.DB_PATH + "/" + strItemDBFile);

	    bQuit = false;
	    
	    // Canceled stays the result unless handleIntent returns an item, so backing out gives the
	    // caller RESULT_CANCELED.
	    setResult(RESULT_CANCELED);
	    // Typing while no input field has focus starts a local search.
	    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

	    // These are static and shared, so whichever FindItemActivity ran onCreate last defines the
	    // database path and fields that DataProvider holds.
	    DataProvider.m_strDatabase = MobileOrderApp.DB_PATH + "/" + strItemDBFile;
	    DataProvider.m_strDescField = strDescField;
        DataProvider.m_strItemNoField = strProdnoField;
        DataProvider.m_bReopenDB = true;
        DataProvider.m_strSearchPrimaryCategory = strSearchPrimaryCategory;
        DataProvider.m_strExtraDescription = strExtraDescription;
        DataProvider.m_strItemPrefix = strItemPrefix;

        // The launching Intent may already carry a search or view action. In that case
        // handleIntent sets the result and finishes right here.
        handleIntent(getIntent());
        // Build.VERSION.SDK is the API level as a string. Level 11 and above gets the SearchView
        // from onCreateOptionsMenu; older levels open the search dialog at once.
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        else {
            setupSearchManager();
            onSearchRequested();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_search, menu);
	    SearchManager searchManager =
	           (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    
	    SearchView searchView =
	           (SearchView) menu.findItem(R.id.menu_search1).getActionView();
	    searchView.setSearchableInfo(
	           searchManager.getSearchableInfo(getComponentName()));
	    searchView.setIconifiedByDefault(false);
	    
	    // In find-many mode the box starts with the last typed word, not submitted (false), so the
	    // user can refine it.
	    if(bFindMany) {
	    	searchView.setQuery(DataProvider.m_strLastTypedWord, false);
	    }
	    searchView.setFocusable(true);
	    searchView.setIconified(false);
	    
	    // Blue text and a different magnifier icon mark find-many mode. Both views are looked up
	    // inside the SearchView by the support library's ids.
	    if(bFindMany) {
		    AutoCompleteTextView textView = (AutoCompleteTextView)searchView.findViewById(R.id.search_src_text);
		    int idMag = R.id.search_mag_icon ;
		    int idList = searchView.getContext().getResources().getIdentifier("android:id/list", null, null);
		    ListView lv = (ListView)searchView.findViewById(idList); 
		    textView.setTextColor(Color.BLUE);
		    ImageView mag = (ImageView)searchView.findViewById(idMag);
		    mag.setImageResource(R.drawable.ic_menu_many_search);
	    }
	    
	    return true;
	}

	private void sendTouchEvent ( View v, long x, long y) {
		MotionEvent e = MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0 ) ;
		v.dispatchTouchEvent( e );
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    bQuit = false;
	    // setIntent makes later getIntent calls, such as the one in setupSearchManager, return
	    // this new Intent.
	    setIntent( intent );
	    handleIntent( intent );
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity. Execution then reaches the check below and returns false,
        // since home is not the search item.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        if(item.getItemId() == R.id.menu_search1) {
            onSearchRequested();
            return true;
        } else {
            return false;
        }
    }
    
    private void handleIntent(Intent intent) {
        // Free text was submitted. For example, typing "bolt" returns description "bolt" with no
        // upc extra.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          String strQuery = intent.getStringExtra(SearchManager.QUERY);
          MobileOrderApp.gLogger.putt("Search query, quit: %s\n", strQuery);

          Intent returnIntent = new Intent();
          returnIntent.putExtra("com.garrobex.mobileorder.description", strQuery);
          returnIntent.putExtra("com.garrobex.mobileorder.field1_name", strProdnoField);  
          // The find_many flag is read again from the search Intent and falls back to false when
          // the extra is missing.
          bFindMany = intent.getBooleanExtra("com.garrobex.mobileorder.find_many", false);

          bQuit = true;
          setResult(Activity.RESULT_OK, returnIntent);                     
          finish();
        } else if(Intent.ACTION_VIEW.equals(intent.getAction())){
        	Uri uri = intent.getData();
        	MobileOrderApp.gLogger.putt("searchdialog result, last path segment: %s\n", uri.getLastPathSegment());

        	// managedQuery ties the cursor to this activity's lifecycle. Only the first row is
        	// read.
        	Cursor dictCur = managedQuery(uri, null, null, null, null);
        	dictCur.moveToFirst();
        	
        	int nDescColIndex = dictCur.getColumnIndexOrThrow( SearchManager.SUGGEST_COLUMN_TEXT_1 );
        	int nUPCIndex = dictCur.getColumnIndexOrThrow( SearchManager.SUGGEST_COLUMN_TEXT_2 );

            // With primary category "Item number" the columns are read the other way round: TEXT_2
            // becomes the description and TEXT_1 the UPC. Any other category keeps TEXT_1 as the
            // description.
            if(strSearchPrimaryCategory.contentEquals("Item number")){
                nDescColIndex = dictCur.getColumnIndexOrThrow( SearchManager.SUGGEST_COLUMN_TEXT_2 );
                nUPCIndex = dictCur.getColumnIndexOrThrow( SearchManager.SUGGEST_COLUMN_TEXT_1 );
            }

        	String strDescription = dictCur.getString(nDescColIndex);
        	String strUPC = dictCur.getString(nUPCIndex);
        	MobileOrderApp.gLogger.putt("Found description: %s\n", strDescription);
        	MobileOrderApp.gLogger.putt("Found UPC: %s\n", strUPC);

        	Intent returnIntent = new Intent();
            returnIntent.putExtra("com.garrobex.mobileorder.upc", strUPC);  
            returnIntent.putExtra("com.garrobex.mobileorder.description", strDescription);
            returnIntent.putExtra("com.garrobex.mobileorder.field1_name", strProdnoField);
            bQuit = true;
            setResult(Activity.RESULT_OK, returnIntent);                     
            finish();
        }
    }

	@Override
	public boolean onSearchRequested() {
		MobileOrderApp.gLogger.putt("FindItemActivity.onSearchRequested\n");
	    Bundle appDataBundle = new Bundle();
	    appDataBundle.putString("query", DataProvider.m_strLastTypedWord);
	    // The last typed word always goes into the app data under "query", but it is pre-filled
	    // and selected only in find-many mode. globalSearch false keeps the search inside this
	    // app.
	    startSearch(bFindMany ? DataProvider.m_strLastTypedWord: "", true, appDataBundle, false);
	    return true;
	}
	
	protected void setupSearchManager() {
		MobileOrderApp.gLogger.putt("Description field: %s\n", DataProvider.m_strDescField);
	    MobileOrderApp.gLogger.putt("Item no field: %s\n", DataProvider.m_strItemNoField);
	    
	    // The current Intent is handled before the listeners are attached. For a search or view
	    // action this already finishes the activity.
	    handleIntent(getIntent());
	    SearchManager mSearchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
	    
	    mSearchManager.setOnDismissListener(new SearchManager.OnDismissListener() {		
			@Override
			public void onDismiss() {
				MobileOrderApp.gLogger.putt("searchdialog dismiss\n");
				// Dismissing the dialog without cancelling schedules finish after 20 ms instead of
				// finishing at once.
				startDismissTimer(20);
			}
		});
	    
		mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {			
			@Override
			public void onCancel() {
				MobileOrderApp.gLogger.putt("search canceled\n");
				// Cancel finishes at once, so any pending dismiss timer is stopped first.
				stopDismissTimer();
				finish();
			}
		});
	}

    /**
     * The task runs after iDelay milliseconds and then every 10000 ms. Its first run cancels both
     * task and timer and finishes, so it fires once. The run happens on the Timer's background
     * thread, not the UI thread.
     */
    private  void startDismissTimer(int iDelay){
    	int executionInterval = 10000;
    	
    	taskDismiss = new TimerTask(){
          public void run() {
        	  stopDismissTimer();
        	  finish();
          }
    	};
    	timerDismiss = new Timer();
    	timerDismiss.scheduleAtFixedRate(taskDismiss, iDelay, executionInterval);
     }
	
    private void stopDismissTimer(){
    	if(taskDismiss != null){taskDismiss.cancel();}
    	// purge drops cancelled tasks from the timer queue. The null checks let this run before
    	// any timer exists.
    	if(timerDismiss != null){timerDismiss.cancel(); timerDismiss.purge();}
    }
}
