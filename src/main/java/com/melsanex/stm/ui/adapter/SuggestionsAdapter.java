/*
 * Supplies autocomplete rows from one of two databases, picked by the integer mode given at
 * construction, with drugs as mode 1 and replies as mode 2. When the list is filtered, the query
 * provider saves the lowercased constraint and asks the lookup for that mode for a cursor, after
 * cleaning the text. Each row is turned into a suggestion object by the same mode switch and shown
 * in one text view, with its leading characters bolded when they match the saved constraint. An
 * unknown mode is only logged, so its cursors and suggestions come back null.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melsanex.epocdataaccess.DataManager;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STDrug;
import com.melsanex.stm.data.model.STReply;
import com.melsanex.stm.data.model.STSuggestion;
import com.melsanex.stm.data.sqllite.STDrugDbManager;
import com.melsanex.stm.data.sqllite.STReplyDbManager;

public class SuggestionsAdapter extends CursorAdapter {
	int mMode;
	Context mContext;
    /**
     * Lowercased text of the latest filter constraint, read by bindView. It starts empty, which
     * every display text starts with, but a span over zero characters bolds nothing.
     */
    String mCurrentConstraint;

	public SuggestionsAdapter(Context context, Cursor c, int mode) {
		super(context, c);
		mContext = context;
		mCursor = c;
		mMode = mode;
        mCurrentConstraint = "";

		setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
                // Saved before the lookup so bindView can compare without regard to case, for
                // example "Asp" is stored as "asp".
                mCurrentConstraint = constraint.toString().toLowerCase();
				return getMatchingSuggestions(constraint);
			}
		});
	}

	/**
	 * Starts from the full, unfiltered list for the mode; an unknown mode gives a null initial
	 * cursor.
	 */
	public static SuggestionsAdapter newInstance(Context context, int mode) {
        Cursor c = getAll(mode);

        return new SuggestionsAdapter(context, c, mode);
	}

    // Mode 1 looks up drugs, mode 2 looks up replies.
    private static Cursor getAll(int mode) {
        Cursor result = null;
        switch (mode) {
		case 1:
			result = STAppControl.getInstance().getDrugsDatabase()
			.getDrugs();
			break;
		case 2:
			result = STAppControl.getInstance().getReplyDatabase()
			.getReplies();
			break;
		default:
			EPOCLogger.e("Wrong lookup mode in suggestions adapter");
			break;
		}

        return result;
    }

	/**
	 * Same mode switch as the lookups, returning the matching database manager, or null for an
	 * unknown mode.
	 */
	public DataManager getDb() {
		DataManager db = null;
		switch (mMode) {
		case 1:
			db = STAppControl.getInstance()
					.getDrugsDatabase();
			break;
		case 2:
			db = STAppControl.getInstance()
					.getReplyDatabase();
			break;
		default:
			EPOCLogger.e("Wrong lookup mode in suggestions adapter");
			break;
		}
		return db;
	}

	/**
	 * Replaces each run of non-word characters, meaning anything but letters, digits and
	 * underscore, with one space, then squeezes repeated spaces. For example "co-amox, 500"
	 * becomes "co amox 500". Ends are not trimmed, so " asp" stays " asp".
	 */
	private String getFilteredString(CharSequence constraint) {
		if (constraint != null) {
			String query = constraint.toString();
			// Handle special characters... remove them
			query = query.replaceAll("\\W+", " ");
			query = query.replaceAll("( +)", " ");
			return query;
		}
		return null;
	}

	private Cursor getMatchingSuggestions(CharSequence constraint) {
		Cursor cur = null;

		switch (mMode) {
		case 1:
			cur = getMatchingDrugs(constraint);
			break;
		case 2:
			cur = getMatchingReplies(constraint);
			break;
		default:
			EPOCLogger.e("Wrong lookup mode in suggestions adapter");
			break;
		}

		return cur;
	}

	/**
	 * A lookup failure is logged and gives a null cursor rather than passing the exception to the
	 * filter. A null constraint reaches the database as a null query.
	 */
	private Cursor getMatchingDrugs(CharSequence constraint) {
		STDrugDbManager dm = STAppControl.getInstance().getDrugsDatabase();
		Cursor cur = null;

		try {
			String query = null;
			if (constraint != null) {
				query = getFilteredString(constraint);
			}
			cur = dm.getMatchingDrugs(query);
		} catch (EPOCException e) {
			EPOCLogger.e("SuggestionsAdapter",
					"Drug lookup failed in getMatchingDrugs()", e);
		}

		return cur;
	}

	private Cursor getMatchingReplies(CharSequence constraint) {
		STReplyDbManager dm = STAppControl.getInstance().getReplyDatabase();
		Cursor cur = null;

		try {
			String query = null;
			if (constraint != null) {
				query = getFilteredString(constraint);
			}
			cur = dm.getMatchingRepliesCursor(query);
		} catch (EPOCException e) {
			EPOCLogger.e("SuggestionsAdapter",
					"Reply lookup failed in getMatchingReplies()", e);
		}

		return cur;
	}

	/**
	 * Builds the model for the row the cursor is on now; returns null for an unknown mode or when
	 * conversion throws.
	 */
	public STSuggestion getSuggestionFromCursor(Cursor cur) {
		STSuggestion suggestion = null;

		try {
			switch (mMode) {
			case 1:
				suggestion = STDrug.objectFromCursor(cur);
				break;
			case 2:
				suggestion = STReply.objectFromCursor(cur);
				break;
			default:
				EPOCLogger.e("Wrong lookup mode in suggestions adapter");
				break;
			}
		} catch (EPOCException e) {
			EPOCLogger.e(
					"SuggestionAdapter: Error getting suggestion from cursor",
					e);
		}

		return suggestion;
	}

	public STSuggestion getSuggestionItem(int position) {
		// CursorAdapter.getItem moves the shared cursor to the position and returns it, so the
		// cursor is left on that row.
		Cursor c = (Cursor) getItem(position);

		return getSuggestionFromCursor(c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {
		
			
		// The holder is attached in newView; views without one, or a null cursor, are left
		// unchanged.
		ViewHolder holder = (ViewHolder) view.getTag();
		
		if (holder == null || cur == null) {
			return;
		}
		
		STSuggestion suggestion = getSuggestionFromCursor(cur);
		
		if (suggestion != null) {            
            SpannableString spanString = new SpannableString(suggestion.getDisplayText());
            
            // Bold the part of the text matching the current filter
            if (suggestion.getDisplayText().toLowerCase().startsWith(mCurrentConstraint)) {            
                spanString.setSpan(new StyleSpan(1), 0, mCurrentConstraint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            holder.name.setText(spanString);
		}
	}

	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// Not attached to the parent here, because the list attaches the returned row itself.
		View v = inflater.inflate(R.layout.adap_drug_item, parent, false);

		ViewHolder holder = new ViewHolder();

		// Caching the text view in the tag spares bindView a lookup on every bind.
		holder.name = (TextView) v.findViewById(R.id.text1);
		v.setTag(holder);

		return v;
	}

	public class ViewHolder {
		TextView name;
	}

	public int getMode() {
		return mMode;
	}
}
