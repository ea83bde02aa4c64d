/*
 * Lists arbitrary items by their toString text and puts a check icon on each row whose text equals
 * that of the previously selected item. Nothing is marked when that item is null, and every row
 * with matching text gets the tick.
 */
package com.melsanex.directory.data.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.directory.R;

import java.util.List;

public class ShowPreviousSelectedAdapter<T> extends BaseAdapter {

	List<T> data=null;
	LayoutInflater inflater = null;
	T mPrevSelected = null;
	
	public ShowPreviousSelectedAdapter (Activity act, List<T> list, T prevSelected) {
		inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		data = list;
	    mPrevSelected = prevSelected;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.selectable_item, parent, false);

		TextView name = (TextView) convertView.findViewById(R.id.item_name);
		ImageView tick = (ImageView) convertView.findViewById(R.id.tick);
		
		T t = data.get(position);
		// Compares by toString, not equals, so distinct objects with the same text count as the
		// same selection.
		if(mPrevSelected != null && mPrevSelected.toString().equals(t.toString())) {
			tick.setImageResource(R.drawable.ic_check_blue);
			tick.setVisibility(View.VISIBLE);
		}
		else {
			// Hidden explicitly because a recycled row may still show the tick.
			tick.setVisibility(View.GONE);
		}
		
		// Set on every bind, overriding whatever colour the layout gives.
		name.setTextColor(Color.BLACK);
		name.setText(t.toString());

		return convertView;
	}

	public int getCount() {
		return data.size();
	}

	public T getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

}
