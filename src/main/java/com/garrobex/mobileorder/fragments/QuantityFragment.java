/*
 * Shows a numeric keypad for entering an item's order quantity, with unit price, discount, cost,
 * total and availability computed and displayed beside it. Each key press edits strQuantity, then
 * updateValues recomputes cost and total and setupData redraws every label. The quantity is
 * exchanged with PriceFragment through extras on the host activity's Intent: it is written on
 * pause and on back presses, and read back with price and discount on resume. A lock option keeps
 * a quantity in static fields so later instances start with it, and isDataReady validates the
 * quantity and can round it up before getData hands it on.
 */
package com.garrobex.mobileorder.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.mobileorder.ItemControllerActivity;
import com.garrobex.mobileorder.MobileOrderApp;
import com.garrobex.mobileorder.R;

public class QuantityFragment extends ItemTabFragment {
	private ItemControllerActivity mActivity;
	private TextView txtDescription = null;
	private TextView txtPrice = null;
	private TextView txtAvailable = null;
	private TextView txtQtyInOrder = null;
	private TextView txtDiscount = null;
	private TextView txtCost = null;
	private TextView txtTotal = null;
	private TextView txtQuantity = null;
	private TextView txtLocked = null;
	private TextView txtLockedQty = null;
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
	private CheckBox checkExtra = null;
	private ImageButton btnBack = null;
	private Button btnDot = null;
    private Button btnNew = null;

	private String strProdno = "";
	private String strDescription = "";
	private String strQuantity = "1";
	private String strPrice = null;
	private String strAvailable = "";
	/**
	 * Pack size text, used only by isDataReady when rounding to pack is enabled.
	 */
	private String strPack = "";
	/**
	 * Label for the optional extra checkbox; setupData shows the checkbox only when this is
	 * non-empty.
	 */
	private String strQtyExtraCheck = null;
	private String strTotal = "";
	private String strDiscount = "";
	private String strCost = "";

	private boolean bQtyExtraCheck = false;
	private boolean bRoundQtyToPack = false;
	private boolean bQtyAutoincrement = false;
	/**
	 * Position of the item being edited, or -1 for a new item; it controls whether the New button
	 * is visible and is returned by getData.
	 */
	private int iItemPos = -1;
	/**
	 * Stays true until the first digit is typed, so that digit replaces the preset quantity
	 * instead of being appended to it.
	 */
	private boolean bAllowOverwrite = true;

	private boolean bAllowLock = false;
	/**
	 * These are static, so the lock state and locked quantity are shared by all instances and
	 * survive recreating the fragment; onCreateView and onResume apply them only when the
	 * allow_lock argument is set.
	 */
	private static int iLockedQty = 0;
	/**
	 * Static flag read by isVisibl: set true when a view is created or resumed and false after
	 * onPause.
	 */
	private static boolean bVisible = false;
	private static boolean bLock = false;

	/**
	 * With a preset quantity "1", typing 2 and then 5 gives "25", not "125".
	 */
	private OnClickListener button_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Button btn = (Button)v;
            v.performHapticFeedback(1);
			// the first digit typed replaces the initial quantity
			if(bAllowOverwrite) strQuantity = "";
			strQuantity += btn.getText();

			txtQuantity.setText(strQuantity);
			updateValues();
			setupData();
			// Cleared only after the first digit, so later presses append.
			bAllowOverwrite=false;
		}
	};


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (ItemControllerActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static QuantityFragment newInstance(Bundle bundle){
		QuantityFragment myFragment = new QuantityFragment();
		myFragment.setArguments(bundle);
		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.quantity, container, false);
		strProdno = getArguments().getString("com.garrobex.mobileorder.prodno");
		strPrice = getArguments().getString("com.garrobex.mobileorder.price");
		strDescription = getArguments().getString("com.garrobex.mobileorder.description");
		strAvailable = getArguments().getString("com.garrobex.mobileorder.available");
		strPack = getArguments().getString("com.garrobex.mobileorder.pack");
		strQuantity = getArguments().getString("com.garrobex.mobileorder.qty");
		strQtyExtraCheck = getArguments().getString("com.garrobex.mobileorder.qtydlg_extra_checkname");
		bQtyExtraCheck = getArguments().getBoolean("com.garrobex.mobileorder.qtydlg_extra_checkvalue",bQtyExtraCheck);
		bRoundQtyToPack = getArguments().getBoolean("com.garrobex.mobileorder.round_qty_to_pack",bRoundQtyToPack);
		bAllowLock = getArguments().getBoolean("com.garrobex.mobileorder.allow_lock",bAllowLock);
		bQtyAutoincrement = getArguments().getBoolean( "com.garrobex.mobileorder.qty_autoincrement" , bQtyAutoincrement );
		iItemPos = getArguments().getInt("com.garrobex.mobileorder.itempos", -1);
		bAllowOverwrite = true;
		bVisible = true;
		// An active lock overrides the quantity argument with the locked value.
		if(bLock && bAllowLock) strQuantity = String.valueOf(iLockedQty);
		View setupedView = setupView(v);
		updateValues();
		setupData();

		return  setupedView;
	}

	private View setupView(View v){
		txtDescription = (TextView) v.findViewById(R.id.txtDescription);
		txtQtyInOrder = (TextView) v.findViewById(R.id.txtQty);
		txtAvailable = (TextView) v.findViewById(R.id.txtAvailable);
		txtPrice = (TextView) v.findViewById(R.id.txtPrice);
		txtDiscount = (TextView) v.findViewById(R.id.txtDiscount);
		txtCost = (TextView) v.findViewById(R.id.txtCost);
		txtTotal = (TextView) v.findViewById(R.id.txtTotal);
		txtQuantity = (TextView) v.findViewById(R.id.txtEnterQuantity);
		txtLocked = (TextView) v.findViewById(R.id.txtLocked);
		txtLockedQty = (TextView) v.findViewById(R.id.txtLockedQuantity);
		checkExtra = (CheckBox)v.findViewById(R.id.checkExtra);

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
                v.performHapticFeedback(1);
				// Drops the last character and writes the quantity to the Intent at once, so
				// PriceFragment sees the edit without waiting for onPause.
				if(strQuantity.length()>0) strQuantity = strQuantity.substring(0, strQuantity.length() - 1);
				txtQuantity.setText(strQuantity);
				updateValues();
				setupData();
				putToIntent();
			}
		});
        btnNew = (Button) v.findViewById(R.id.button_new);
        btnNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(1);
				// Resetting the position marks the item as new before the activity is told through
				// newItemMessage(true).
				iItemPos = -1;
                mActivity.newItemMessage(true);
            }
        });
		// New is offered only when an existing item is being edited.
		btnNew.setVisibility((iItemPos == -1) ?  View.INVISIBLE : View.VISIBLE);

		final ImageButton btnLock = (ImageButton)v.findViewById(R.id.btnLock);
		btnLock.setImageResource(bLock ? R.drawable.btn_lock : R.drawable.btn_unlock);
		btnLock.setVisibility(bAllowLock ? View.VISIBLE : View.GONE);
		txtLocked.setVisibility(bAllowLock && bLock ? View.VISIBLE : View.GONE);
		txtLockedQty.setVisibility(bAllowLock && bLock ? View.VISIBLE : View.GONE);
		// Toggles the lock. Locking parses the current quantity as an integer, treats an empty
		// quantity as 0 and stores the result in iLockedQty, so "12" locks 12.
		btnLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bLock = !bLock;
                btnLock.setImageResource(bLock ? R.drawable.btn_lock : R.drawable.btn_unlock);
				if( bLock ) {
					if (strQuantity.length() == 0)
						strQuantity = "0";
					try {
						iLockedQty = Integer.parseInt(strQuantity);
						txtLockedQty.setText(String.valueOf(iLockedQty));
					} catch (NumberFormatException nfe) {
						// A non-integer quantity cannot be locked.
						bLock = false;
						btnLock.setImageResource(R.drawable.btn_unlock);
					}
				}
				txtLocked.setVisibility( bLock ? View.VISIBLE : View.GONE);
				txtLockedQty.setVisibility( bLock ? View.VISIBLE : View.GONE);
			}
		});

		return v;

	}

	/**
	 * A null discount becomes "0" here, which later updateValues runs treat as no discount.
	 * Availability is hidden when it is missing, empty or starts with "Unknown".
	 */
	protected void setupData() {
		txtDescription.setText(strProdno + ":" + strDescription);
		txtTotal.setText("Total:" + strTotal);
		txtCost.setText("Cost:" + strCost);
		if (strDiscount == null)
			strDiscount = "0";
		txtDiscount.setText("Discount:" + strDiscount);
    	if (strPrice != null)
			txtPrice.setText("Price: " + strPrice);
		txtQuantity.setText(strQuantity);
		txtQtyInOrder.setText("Qty: " + strQuantity);
		MobileOrderApp.gLogger.putt("QuantityFragment.setupData strQuantity %s\n",strQuantity);
		if( bLock && bAllowLock) {
			txtLockedQty.setText(String.valueOf(iLockedQty));
		}
		if(strAvailable != null && (strAvailable.length() > 0) && !strAvailable.startsWith("Unknown") ) {
			txtAvailable.setVisibility(View.VISIBLE);
			txtAvailable.setText("Availability: " + strAvailable);
		}else{
			txtAvailable.setVisibility(View.INVISIBLE);
		}
		if( strQtyExtraCheck != null && strQtyExtraCheck.length() > 0 ) {
			checkExtra.setVisibility(View.VISIBLE);
			checkExtra.setText(strQtyExtraCheck);
			checkExtra.setChecked(bQtyExtraCheck);
		}
	}

	@Override
	public Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putString("prodno", strProdno);
		bundle.putString("description", strDescription);
		bundle.putString("quantity", strQuantity);
		bundle.putInt("itempos", iItemPos);
		bundle.putBoolean( "qtydlg_extra_checkvalue", checkExtra.isChecked());
		return bundle;
	}

	/**
	 * Same formula as in PriceFragment, but the dollar sign is stripped here because the price
	 * argument may still carry it; an empty quantity fails to parse and leaves cost and total as
	 * they were.
	 */
	private void updateValues(){
		float flCost;
		float flPrice;
		float flTotal;
		int iDiscount;
		float flQty;
		if (strPrice == null)
			return;
		try {
			flQty = Float.parseFloat(strQuantity.replace(",", "."));
			flPrice = Float.parseFloat(strPrice.replace("$", "").replace(",", "."));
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
	public boolean isDataReady(){
		if(strQuantity.length() == 0 ){
			mActivity.showSnacbar("Qty is empty, please correct data");
			return false;
		}
		try {
			Float.parseFloat(strQuantity.replace(",", "."));
		}catch(NumberFormatException nfe){
			mActivity.showSnacbar("Qty is not a number, please correct data");
			return false;
		}
		if(bRoundQtyToPack) {
			int iQty;
			int iPack;
			try {
				iQty = Integer.parseInt(strQuantity);
				iPack = Integer.parseInt(strPack);
			}catch(NumberFormatException nfe){
				// A decimal quantity or a non-integer pack skips rounding and is accepted.
				return true;
			}
			// A zero pack is accepted unrounded, which also keeps the division below from dividing
			// by zero.
			if (iPack == 0)
				return true;
			int iCeil = iQty / iPack;
			if((iCeil * iPack) < iQty) {
				strQuantity = String.valueOf((iCeil + 1) * iPack);
				txtQuantity.setText(String.valueOf((iCeil + 1) * iPack));
				mActivity.showSnacbar("Qty was rounded up to pack size.\nPlease check data is correct and tap OK again.");
				return false;
			}
 		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the quantity for PriceFragment, which reads it in its onResume.
		putToIntent();
		bVisible = false;
	}

	private void putToIntent() {
		Intent myIntent = mActivity.getIntent();
		myIntent.putExtra("com.garrobex.mobileorder.qty", strQuantity);
		mActivity.setIntent(myIntent);
	}

	@Override
	public void onResume(){
		super.onResume();
		Intent myIntent = mActivity.getIntent();
		bVisible = true;
		// The price comes from the Intent, where PriceFragment saved any override in its onPause,
		// and replaces the argument value.
		strPrice = myIntent.getStringExtra("com.garrobex.mobileorder.price");
		strQuantity = myIntent.getStringExtra("com.garrobex.mobileorder.qty");
		// An active lock keeps its quantity here too, as in onCreateView.
		if(bLock && bAllowLock) strQuantity = String.valueOf(iLockedQty);
		strDiscount = myIntent.getStringExtra("com.garrobex.mobileorder.discount");
		updateValues();
		setupData();
	}

	/**
	 * Static, so callers can check it without a fragment instance; it reflects the last instance
	 * that was created, resumed or paused.
	 */
	public static boolean isVisibl() {
		return bVisible;
	}
	@Override
	public boolean isbAllowOverwrite() {
		return bAllowOverwrite;
	}

	@Override
	public boolean isbLock() {
		return bLock;
	}

	@Override
	public int getiLockedQty() {
		return iLockedQty;
	}

	@Override
	public boolean isbAllowLock() {
		return bAllowLock;
	}
}
