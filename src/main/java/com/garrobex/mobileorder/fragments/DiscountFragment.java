/*
 * Lets the user key in a whole-number discount percentage for an item and shows the resulting unit
 * cost and line total. Price, quantity, description and availability come from the arguments when
 * the view is built, and price, quantity and discount are read again from the host activity's
 * intent on each resume. Each key press changes strDiscount, then updateValues recomputes strCost
 * and strTotal and setupData writes every label, in that order so the labels show fresh numbers.
 * On pause the discount is written back into the activity's intent, and getData returns the
 * computed cost.
 */
package com.garrobex.mobileorder.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.mobileorder.ItemControllerActivity;
import com.garrobex.mobileorder.R;

public class DiscountFragment extends ItemTabFragment {
	private static boolean bVisible = false;
	private ItemControllerActivity mActivity;

	private TextView txtDescription = null;
	private TextView txtCost = null;
	private TextView txtDiscount = null;
	private TextView txtTotal = null; 
	private TextView txtAvailable = null; 
	private TextView txtPrice = null;
	private TextView txtQtyInOrder = null;
	private TextView txtQuantity = null;
	private Button btn1 = null;
	private Button btn2 = null;
	private Button btn3 = null;
	private Button btn4 = null;
	private Button btn5 = null;
	private Button btn6 = null;
	private Button btn7 = null;
	private Button btn8 = null;
	private Button btn9 = null;
	private Button btn0 = null;
	private ImageButton btnBack = null;
	private Button btnDot = null;
	
	private String strDescription = "";
	private String strPrice = null;
	private String strAvailable = "";
	private String strQuantity = "1";
	private String strTotal = "";
	/**
	 * Digits typed on the keypad; empty means no discount, and onResume turns a missing value into
	 * "0".
	 */
	private String strDiscount = "";
	private String strCost = "";
	/**
	 * When false, every keypad and back press only shows a message and leaves the discount
	 * untouched.
	 */
	private boolean bAllowEditPrice = true;
	/**
	 * Becomes true on the first onResume and is what isDataReady reports.
	 */
	private boolean m_bDataReady = false;
	
	@Override  
    public void onAttach(Context context) {  
        super.onAttach(context);  
        mActivity = (ItemControllerActivity)context;  
    }  

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public static DiscountFragment newInstance(Bundle bundle) {
        DiscountFragment myFragment = new DiscountFragment();
        myFragment.setArguments(bundle);
        return myFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.quantity, container, false);
        // The "$" is removed so that "$10.50" parses as 10.50 in updateValues.
        strPrice = getArguments().getString("com.garrobex.mobileorder.price");
        if (strPrice != null)
        	strPrice = strPrice.replace("$", "");
        strDescription = getArguments().getString("com.garrobex.mobileorder.description");
        strAvailable = getArguments().getString("com.garrobex.mobileorder.available");
        strQuantity = getArguments().getString("com.garrobex.mobileorder.qty");
        // Keeps the field's default of true when the argument is absent.
        bAllowEditPrice = getArguments().getBoolean("com.garrobex.mobileorder.edit_price", bAllowEditPrice);

        // setupView must run first so the TextViews exist before setupData writes to them.
        v = setupView(v);

        updateValues();
        setupData();

        return v;
    }
    
    /**
     * One listener serves all digit buttons and the dot button; the pressed button's label is the
     * text that gets appended.
     */
    private View.OnClickListener button_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (bAllowEditPrice) {
				Button btn = (Button) v;
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Appends the button label, so pressing "1" then "5" gives "15". After onResume
				// sets "0", pressing "5" gives "05", which parses as 5. A key that would take the
				// discount above 100 is ignored.
				String strNext = strDiscount + btn.getText();
				if (Integer.parseInt(strNext) > 100)
					return;
				strDiscount = strNext;
				updateValues();
				setupData();
			}
			else {
				mActivity.showSnacbar("Price override not allowed");
			}
		}
    };
    
    private View setupView(View v) {
		txtDescription = (TextView)v.findViewById(R.id.txtDescription);
    	txtQtyInOrder = (TextView) v.findViewById(R.id.txtQty);
		txtAvailable = (TextView) v.findViewById(R.id.txtAvailable);
		txtPrice = (TextView) v.findViewById(R.id.txtPrice);
		txtDiscount = (TextView)v.findViewById(R.id.txtDiscount);
		txtCost = (TextView) v.findViewById(R.id.txtCost);
		txtTotal = (TextView) v.findViewById(R.id.txtTotal);
		txtQuantity = (TextView)v.findViewById(R.id.txtEnterQuantity);
		btn1 = (Button)v.findViewById(R.id.button_1);
		btn1.setOnClickListener(button_listener);
		btn2 = (Button)v.findViewById(R.id.button_2);
		btn2.setOnClickListener(button_listener);
		btn3 = (Button)v.findViewById(R.id.button_3);
		btn3.setOnClickListener(button_listener);
		btn4 = (Button)v.findViewById(R.id.button_4);
		btn4.setOnClickListener(button_listener);
		btn5 = (Button)v.findViewById(R.id.button_5);
		btn5.setOnClickListener(button_listener);
		btn6 = (Button)v.findViewById(R.id.button_6);
		btn6.setOnClickListener(button_listener);
		btn7 = (Button)v.findViewById(R.id.button_7);
		btn7.setOnClickListener(button_listener);
		btn8 = (Button)v.findViewById(R.id.button_8);
		btn8.setOnClickListener(button_listener);
		btn9 = (Button)v.findViewById(R.id.button_9);
		btn9.setOnClickListener(button_listener);
		btn0 = (Button)v.findViewById(R.id.button_0);
		btn0.setOnClickListener(button_listener);
		btnDot = (Button)v.findViewById(R.id.button_dot);
		btnDot.setOnClickListener(button_listener);
		// Hiding the dot means only digits reach Integer.parseInt, so the discount stays a whole
		// percent.
		btnDot.setVisibility(View.INVISIBLE);
	
		btnBack = (ImageButton)v.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bAllowEditPrice) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// The length check stops substring(0, -1) from throwing on an empty discount;
					// deleting the only digit of "5" leaves "", which updateValues treats as no
					// discount.
					if (strDiscount.length() > 0)
						strDiscount = strDiscount.substring(0, strDiscount.length()-1);
					txtQuantity.setText(strPrice);
					updateValues();
					setupData();
				}
				else {
					mActivity.showSnacbar("Price override not allowed");
				}
			}
		});
		return v;
	}

    /**
     * A null price or availability leaves that label's previous text in place.
     */
    protected void setupData() {
	   	txtDescription.setText(strDescription);
	   	txtTotal.setText("Total:" + strTotal);
	   	txtCost.setText("Cost:" + strCost);
	   	txtDiscount.setText("Discount:" + strDiscount);
	   	// The keypad's entry line shows the discount digits, not the quantity.
	   	txtQuantity.setText(strDiscount);
	   	if (strPrice != null) txtPrice.setText("Price: " + strPrice);
	   	txtQtyInOrder.setText("Qty: " + strQuantity);
		if (strAvailable != null) txtAvailable.setText("Availability: " + strAvailable);

	}

    /**
     * Returns the last computed discounted unit price as text, such as "8.5", or "" when no price
     * was given.
     */
    public Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putString("price", strCost);
		return bundle;
	}
    
    /**
     * Example: price "10,00" becomes 10.0, discount "15" gives 10.0 * 85 / 100 = 8.5, and qty "2"
     * gives a total of 17.0. On NumberFormatException, strCost and strTotal keep their previous
     * values; a missing price clears them.
     */
    private void updateValues() {
    	if (strPrice == null) {
    		strCost = "";
    		strTotal = "";
    		return;
    	}
    	float flQty = 0;
    	try {
    		float flCost = 0;
	    	flQty = Float.parseFloat(strQuantity.replace(",", "."));
	    	float flPrice = Float.parseFloat(strPrice.replace(",", "."));
	    	flCost = flPrice;
	    	if (strDiscount != null && strDiscount.length() > 0) {
	    		int iDiscount = Integer.parseInt(strDiscount);
	    		// The keypad keeps the discount at 100 or below, so 100 gives a cost of 0.
	    		flCost = flPrice * (100 - iDiscount) / 100;
	    	}
	    	float flTotal = flCost * flQty;
	    	
	    	// String.valueOf uses Float.toString formatting, so a total of 17 shows as "17.0".
	    	strCost = String.valueOf(flCost);
	    	strTotal = String.valueOf(flTotal);
    	}
    	catch (NumberFormatException nfe) {
    		
    	}
    }
    
	
	public boolean isDataReady() {
		return m_bDataReady;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writing into the activity's intent keeps the typed discount for the next onResume, which
		// reads this same extra.
		Intent myIntent = mActivity.getIntent(); // gets the previously created intent
		myIntent.putExtra("com.garrobex.mobileorder.discount", strDiscount);
		mActivity.setIntent(myIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		m_bDataReady = true;
		Intent myIntent = mActivity.getIntent(); // gets the previously created intent
		// Reading the intent, not the arguments, picks up any quantity or price stored there since
		// the view was built.
		strQuantity = myIntent.getStringExtra("com.garrobex.mobileorder.qty");
		strPrice = myIntent.getStringExtra("com.garrobex.mobileorder.price");
		if (strPrice != null)
			strPrice = strPrice.replace("$", "");
		strDiscount = myIntent.getStringExtra("com.garrobex.mobileorder.discount");
		// A default of "0" means a 0% discount, so cost equals price until a key is pressed.
		if (strDiscount == null) {
			strDiscount = "0";
		}
		updateValues();
		setupData();
	}
}
