/*
 * Shows an item's comment text, passed in through the fragment arguments, in an editable field and
 * returns the edited text through getData under the key "comments".
 */
package com.garrobex.mobileorder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.mobileorder.R;

public class CommentsFragment extends ItemTabFragment {
	
	EditText textComments;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	public static CommentsFragment newInstance(Bundle bundle) {
        CommentsFragment myFragment = new CommentsFragment();
        myFragment.setArguments(bundle);
        return myFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.item_comments, container, false);
        // A missing argument gives null, which setText shows as an empty field.
        String strComments = getArguments().getString("com.garrobex.mobileorder.comments");
        
        textComments = (EditText)v.findViewById(R.id.editText1);
        textComments.setText(strComments);
        
        return v;
    }
    
    /**
     * Reads the field at call time, so it returns whatever the user has typed; onCreateView must
     * have run first, because textComments is set there.
     */
    public Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putString("comments", textComments.getText().toString());
		return bundle;
	}
}
