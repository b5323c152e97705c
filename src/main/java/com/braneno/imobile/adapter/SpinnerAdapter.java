/*
 * Spinner items as text in the app font, in the given item layout and the drop-down layout.
 */
package com.braneno.imobile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braneno.imobile.util.Global;

public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass builds or reuses the item view from the layout resource; only the font is
		// changed here.
		return setAppFont(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down rows get the same font as the closed spinner.
		return setAppFont(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Only a view whose root is a TextView gets the font; any other root is returned unchanged.
	 */
	private View setAppFont(View view) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(Global.setActionBarFont(getContext()));
		}
		return view;
	}
}
