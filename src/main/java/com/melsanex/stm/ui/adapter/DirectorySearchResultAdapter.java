/*
 * Shows a list of directory search results, one row each with name, specialty, an optional
 * distance, a badge, an avatar and an invite button. The avatar shows the result's initials while
 * the shared profile picture loader fetches its picture by url. Tapping invite passes that row's
 * result, with the activity and view given at construction, to InviteHelper. Subclasses can swap
 * the row layout and turn on distance display by overriding the two protected hooks.
 */
package com.melsanex.stm.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.data.DirectorySolrSearchResult;
import com.melsanex.directory.data.adapters.CommonBaseAdapter;
import com.melsanex.stm.R;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.fragment.InviteHelper;

import java.util.ArrayList;
import java.util.List;

public class DirectorySearchResultAdapter<T extends DirectorySolrSearchResult> extends CommonBaseAdapter {

	public static final int TYPE_SECTION_ROW = 0;
	
	private List<T> mList = null;
	
	private ProfilePicLoader mProfilePicLoader;

	private CLConstants.CLView mCLView;
	private FragmentActivity mContext;
	
	public DirectorySearchResultAdapter(FragmentActivity context, CLConstants.CLView clView) {
		super(context);
		mCLView = clView;
		mContext = context;
		mList = new ArrayList<T>();
		mProfilePicLoader = ProfilePicLoader.getInstance(context);
	}
	
	/**
	 * The given list becomes the backing list itself, so later changes to it show here; a null
	 * list gives a count of 0.
	 */
	public DirectorySearchResultAdapter(FragmentActivity context, List<T> list, CLConstants.CLView clView) {
		super(context);
		mCLView = clView;
		mContext = context;
		mList = list;
		mProfilePicLoader = ProfilePicLoader.getInstance(context);
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_SECTION_ROW;

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	protected int getListItemLayout() {
		return R.layout.adap_directory_search_result_item;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DirectorySolrSearchResult info = (DirectorySolrSearchResult) getItem(position);

		if(convertView == null) {
			// A recycled row is rebound in full, including distance and badge visibility, so
			// nothing from its previous result remains.
			convertView = inflater.inflate(getListItemLayout(), parent, false);
		}
		
		TextView nameText = ((TextView) convertView.findViewById(R.id.name_text));
		TextView specText = ((TextView) convertView.findViewById(R.id.specialty_text));
		
		nameText.setText(info.getFirstName() + " " + info.getLastName());
		specText.setText(info.getPrimarySpecialty());
		
		// The distance is only shown when the subclass enables location display.
		if (showLocation() && info.getDistance() > 0) {
			TextView locText = ((TextView) convertView.findViewById(R.id.distance_view));
			locText.setVisibility(View.VISIBLE);
			// A distance of 3.456 shows as "3.46mi". The default locale decides the decimal
			// separator. Otherwise the view is hidden.
			locText.setText(String.format("%.2f", info.getDistance()) + "mi");
		} else {
			convertView.findViewById(R.id.distance_view).setVisibility(View.GONE);
		}
		
		// The badge shows only for results flagged by getIsAthenaTextUser.
		int isEpocAthenaUser = info.getIsAthenaTextUser() ? View.VISIBLE : View.GONE;
		View at_user = convertView.findViewById(R.id.at_user);
		at_user.setVisibility(isEpocAthenaUser);

		STAvatarIcon avatarView = (STAvatarIcon) convertView.findViewById(R.id.coll_avatar);
		avatarView.setText(info.getInitials());

		mProfilePicLoader.loadProfilePic(avatarView, info.getProfilePicUrl());
		
		// A new listener is set on each bind so a recycled row invites the result it now shows,
		// not the one it showed before.
		convertView.findViewById(R.id.invite_from_profile_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAcceptAlert(info);
			}
		});
		return convertView;
	}			
	
	/**
	 * Unlike addAll, no observer is notified here.
	 */
	@Override
	public void clear() {
		mList.clear();
	}

	public void addAll(List<T> result) {
		mList.addAll(result);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the backing list, not a copy.
	 */
	public List<T> getAllItems() {
		return mList;
	}

    protected boolean showLocation() {
        return false;
    }
	
	private void showAcceptAlert(DirectorySolrSearchResult info) {
		new InviteHelper(mContext,mCLView).inviteFromPD(info);
	}
}
