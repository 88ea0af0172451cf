/*
 * Shows a numeric keypad for overriding an item's unit price and displays the resulting discounted
 * cost and line total. Arguments supply the starting price, description, availability, quantity
 * and whether editing is allowed. Each keypad or back press edits strPrice, then updateValues
 * recomputes cost and total and setupData redraws the labels. The price and quantity are exchanged
 * with QuantityFragment through extras on the host activity's Intent: the price is written there
 * on pause, and quantity and discount are read back on resume.
 */
package com.garrobex.mobileorder.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.mobileorder.ItemControllerActivity;
import com.garrobex.mobileorder.MobileOrderApp;
import com.garrobex.mobileorder.R;

public class PriceFragment extends ItemTabFragment{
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
	/**
	 * Typed price text without the dollar sign; it stays null when no price argument was given,
	 * and then updateValues does nothing and the price label is not set.
	 */
	private String strPrice = null;
	private String strAvailable = "";
	private String strQuantity = "1";
	/**
	 * strTotal and strCost hold the last successfully computed values as float text, such as
	 * "8.5"; they keep their previous contents when parsing fails.
	 */
	private String strTotal = "";
	/**
	 * Whole-number percentage read from the activity's Intent in onResume; an empty or null value
	 * means no discount.
	 */
	private String strDiscount = "";
	private String strCost = "";

	/**
	 * Taken from the edit_price argument; when false, keypad and back presses only show a
	 * snackbar.
	 */
	private boolean bAllowEditPrice = true;
	/**
	 * Set by a long click on the price field; the next digit or back press then clears the whole
	 * price instead of editing it.
	 */
	private boolean bSelectedPrice = false;


	/**
	 * Shared by the ten digit buttons and the dot button; the button's label is appended as-is, so
	 * pressing 1, 2 and the dot gives "12.", which still parses as 12.0.
	 */
	private OnClickListener button_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(bAllowEditPrice) {
				Button btn = (Button) v;
				v.performHapticFeedback(1);
				// a long click on the price selects it, so the next digit replaces it
				if (bSelectedPrice) {
					txtQuantity.setBackgroundColor(Color.TRANSPARENT);
					bSelectedPrice = false;
					strPrice = "";
				}
				strPrice += btn.getText();

				MobileOrderApp.gLogger.putt("new price: %s\n", strPrice);
				// updateValues must run before setupData so the labels show the cost and total for
				// the new price.
				updateValues();
				setupData();
			}else{
				MobileOrderApp.gLogger.putt("price overriding not allowed\n");
				mActivity.showSnacbar("Price override not allowed");
			}
		}
	};


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host to be an ItemControllerActivity; any other host throws a
		// ClassCastException here.
		mActivity = (ItemControllerActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Arguments are attached before the fragment is shown so that onCreateView can read them
	 * through getArguments().
	 */
	public static PriceFragment newInstance(Bundle bundle){
		PriceFragment myFragment = new PriceFragment();
		myFragment.setArguments(bundle);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.quantity, container, false);
		// The currency sign is stripped so the text can be parsed as a float and edited digit by
		// digit, e.g. "$12.50" becomes "12.50".
		strPrice = getArguments().getString("com.garrobex.mobileorder.price");
		if( strPrice != null)
			strPrice = strPrice.replace("$","");
		strDescription = getArguments().getString("com.garrobex.mobileorder.description");
		strAvailable = getArguments().getString("com.garrobex.mobileorder.available");
		strQuantity = getArguments().getString("com.garrobex.mobileorder.qty");
		bAllowEditPrice = getArguments().getBoolean("com.garrobex.mobileorder.edit_price",bAllowEditPrice);
		// Views must be bound before setupData writes into them.
		View setupedView = setupView(v);
		updateValues();
		setupData();

		return setupedView;
	}

	/**
	 * The layout is shared with quantity entry, so the lock controls are hidden here and
	 * txtEnterQuantity is used to show and edit the price.
	 */
	private View setupView(View v){
		ImageButton btnLock = (ImageButton) v.findViewById(R.id.btnLock);
		btnLock.setVisibility(View.INVISIBLE);
		TextView txtLocked = (TextView) v.findViewById(R.id.txtLocked);
		TextView txtLockedQty = (TextView) v.findViewById(R.id.txtLockedQuantity);
		txtLocked.setVisibility(View.INVISIBLE);
		txtLockedQty.setVisibility(View.INVISIBLE);

		txtDescription = (TextView) v.findViewById(R.id.txtDescription);
		txtQtyInOrder = (TextView) v.findViewById(R.id.txtQty);
		txtAvailable = (TextView) v.findViewById(R.id.txtAvailable);
		txtPrice = (TextView) v.findViewById(R.id.txtPrice);
		txtDiscount = (TextView) v.findViewById(R.id.txtDiscount);
		txtCost = (TextView) v.findViewById(R.id.txtCost);
		txtTotal = (TextView) v.findViewById(R.id.txtTotal);
		txtQuantity = (TextView) v.findViewById(R.id.txtEnterQuantity);

		btn1 = (Button) v.findViewById(R.id.button_1);
		btn1.setOnClickListener(button_listener);
		btn2 = (Button) v.findViewById(R.id.button_2);
		btn2.setOnClickListener(button_listener);
		btn3 = (Button) v.findViewById(R.id.button_3);
		btn3.setOnClickListener(button_listener);
		btn4 = (Button) v.findViewById(R.id.button_4);
		btn4.setOnClickListener(button_listener);
		btn5 = (Button) v.findViewById(R.id.button_5);
		btn5.setOnClickListener(button_listener);
		btn6 = (Button) v.findViewById(R.id.button_6);
		btn6.setOnClickListener(button_listener);
		btn7 = (Button) v.findViewById(R.id.button_7);
		btn7.setOnClickListener(button_listener);
		btn8 = (Button) v.findViewById(R.id.button_8);
		btn8.setOnClickListener(button_listener);
		btn9 = (Button) v.findViewById(R.id.button_9);
		btn9.setOnClickListener(button_listener);
		btn0 = (Button) v.findViewById(R.id.button_0);
		btn0.setOnClickListener(button_listener);
		btnDot = (Button) v.findViewById(R.id.button_dot);
		btnDot.setOnClickListener(button_listener);
		btnBack = (ImageButton) v.findViewById(R.id.button_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bAllowEditPrice) {
					v.performHapticFeedback(1);
					// With the price selected, back clears it entirely; otherwise it drops the
					// last character, e.g. "12.5" becomes "12.".
					if (bSelectedPrice) {
						strPrice = "";
						bSelectedPrice = false;
						txtQuantity.setBackgroundColor(Color.TRANSPARENT);
					} else {
						if (strPrice != null && strPrice.length() > 0)
							strPrice = strPrice.substring(0, strPrice.length() - 1);
					}

					txtQuantity.setText(strPrice);
					updateValues();
					setupData();
				}else{
					mActivity.showSnacbar("Price override not allowed");
				}
			}
		});

		txtQuantity.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The grey background marks the selected state; it is reset to transparent once
				// the next digit or back press consumes it.
				txtQuantity.setBackgroundColor(Color.GRAY);
				bSelectedPrice = true;
				return false;
			}
		});

		return v;

	}
	/**
	 * Redraws every label from the string fields; the price and availability labels are left
	 * unchanged when their value is null.
	 */
	protected void setupData() {
		txtDescription.setText(strDescription);
		txtTotal.setText("Total:" + strTotal);
		txtCost.setText("Cost:" + strCost);
		txtDiscount.setText("Discount:" + strDiscount);
		txtQuantity.setText(strPrice);
		if (strPrice != null)
			txtPrice.setText("Price: " + strPrice);
		txtQtyInOrder.setText("Qty: " + strQuantity);

		if( strAvailable != null)
			txtAvailable.setText("Availability: " + strAvailable);
	}

	@Override
	public Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putString("price",strCost);
		return bundle;
	}

	/**
	 * Computes cost = price × (100 − discount) / 100 and total = cost × quantity, accepting commas
	 * as decimal points. Example: price "10", discount "15" and quantity "3" give cost 8.5 and
	 * total 25.5. Any unparsable number leaves strCost and strTotal unchanged.
	 */
	private void updateValues(){
		float flCost;
		float flPrice;
		float flTotal;
		int iDiscount;
		float flQty;
		if (strQuantity == null || strPrice == null)
			return;
		try {
			flQty = Float.parseFloat(strQuantity.replace(",", "."));
			flPrice = Float.parseFloat(strPrice.replace(",", "."));
			flCost = flPrice;
			if (strDiscount != null) {
				if (strDiscount.length() > 0) {
					iDiscount = Integer.parseInt(strDiscount);
					flCost = flPrice * (100 - iDiscount) / 100;
				}
			}
			flTotal = flCost * flQty;
			strCost = String.valueOf(flCost);
			strTotal = String.valueOf(flTotal);
		}catch(NumberFormatException nfe){}
	}

	@Override
	public void onPause() {
		super.onPause();
		Intent myIntent = mActivity.getIntent();
		myIntent.putExtra("com.garrobex.mobileorder.price", strPrice );
		mActivity.setIntent(myIntent);
	}
	@Override
	public void onResume(){
		super.onResume();
		Intent myIntent = mActivity.getIntent();
		strQuantity = myIntent.getStringExtra("com.garrobex.mobileorder.qty");
		strDiscount = myIntent.getStringExtra("com.garrobex.mobileorder.discount");
		updateValues();
		setupData();
	}

}
