/*
 * Shows a menu of extra actions and reports the user's choice back to the activity that started
 * it. Every button except About ends the activity with its EXTRAS_ code as the result code and an
 * Intent with no extras, so the caller tells the choices apart by that code alone. About only
 * shows the version text as a toast and leaves the screen open.
 */
package com.garrobex.mobileorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ExtrasActivity extends AppCompatActivity {
	/**
	 * The codes start at 1, so none of them equals the 0 set in onCreate, which means the user
	 * left without choosing.
	 */
	public static final int EXTRAS_REGISTER			= 1;
	public static final int EXTRAS_GRID_MANAGER		= 2;
	public static final int EXTRAS_NEW_GRID			= 3;
	public static final int EXTRAS_EXIT				= 4;
	public static final int EXTRAS_SHOW_CUSTOMERS		= 5;
	public static final int EXTRAS_VIEW_WEBSITE		= 6;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extras);
        
        // 0 is the value of RESULT_CANCELED. It stays the result if the user goes back without
        // pressing a button, because each handler below overwrites it just before finish.
        setResult(0);
        
        Button btnRegister = (Button)findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
        
        Button btnGridManager = (Button)findViewById(R.id.btnGridManager);
        btnGridManager.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doShowGridManager();
			}
		});
        
        Button btnNewGrid = (Button)findViewById(R.id.btnNewGrid);
        btnNewGrid.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doNewGrid();				
			}
		});
        
        Button btnShowCustomers = (Button)findViewById(R.id.btnShowCustomers);
        btnShowCustomers.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doShowCustomers();				
			}
		});
        
        Button btnAbout = (Button)findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doAbout();				
			}
		});
        
        Button btnExit = (Button)findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doExit();				
			}
		});
        
        Button btnViewWebsite = (Button)findViewById(R.id.btnViewWebsite);
        btnViewWebsite.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doViewWebsite();				
			}
		});
    }
    
    protected void doRegister() {
 	   Intent data = new Intent();
 	   // The Intent carries no extras, so the result code is all the caller receives.
 	   setResult(ExtrasActivity.EXTRAS_REGISTER, data);
 	   finish();
    }
    
    protected void doShowGridManager() {
       	   Intent data = new Intent();
       	   setResult(ExtrasActivity.EXTRAS_GRID_MANAGER, data);
       	   finish(); 
    }
    
    protected void doNewGrid() {
    	   Intent data = new Intent();
       	   setResult(ExtrasActivity.EXTRAS_NEW_GRID, data);
       	   finish();
    }
    
    protected void doShowCustomers() {
 	   Intent data = new Intent();
 	   setResult(ExtrasActivity.EXTRAS_SHOW_CUSTOMERS, data);
 	   finish();
 }
    
    protected void doAbout() {
        // No result is set here, so the activity stays open and the default result of 0 still
        // holds.
        Toast toast = Toast.makeText(getApplicationContext(), MobileOrder.VER_INFO, Toast.LENGTH_LONG);
        toast.show();    	
    }
    
    protected void doExit() {
    	   Intent data = new Intent();
    	   // This only reports EXTRAS_EXIT. Closing anything beyond this screen is left to the
    	   // caller.
    	   setResult(ExtrasActivity.EXTRAS_EXIT, data);
    	   finish();
    }
    
    protected void doViewWebsite() {
     	   Intent data = new Intent();
     	   setResult(ExtrasActivity.EXTRAS_VIEW_WEBSITE, data);
     	   finish();
     }
}
