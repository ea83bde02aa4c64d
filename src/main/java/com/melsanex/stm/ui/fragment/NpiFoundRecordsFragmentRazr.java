/*
 * Fetches NPI records that may belong to the signed-in user and lets the user pick one of them.
 * Two network requests run in a chain. The full profile is fetched first to get the work zip code,
 * then the NPI search runs on the user's first name, last name and that zip. A non-empty result
 * fills a list through NpiAdapter, which keeps at most one selected position. When a menu item
 * message with code 1 arrives on the bus, the chosen NPI is written into the form bundle under
 * "npi", and STBusFormData and then STBusRegisterNext are sent on the fragment bus.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusMenuItemSelected;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.data.model.STNpiHolder;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;
import com.melsanex.stm.io.net.regpro.NetReqNpiSearch;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

public class NpiFoundRecordsFragmentRazr extends STBaseFragment {

	/**
	 * The argument bundle. setupBus writes the chosen NPI into it before forwarding it, so a
	 * confirm depends on arguments having been supplied.
	 */
	private Bundle mFormFields;
	/**
	 * The "npi" value that was in the form fields when the view was created, before any new
	 * selection.
	 */
	String mNpi;

	/**
	 * If fields is null, no arguments are set, so onCreateView leaves mFormFields null and logs
	 * the error.
	 */
	public static NpiFoundRecordsFragmentRazr newInstance(Bundle fields) {
		NpiFoundRecordsFragmentRazr nf = new NpiFoundRecordsFragmentRazr();
		if (fields != null)
			nf.setArguments(fields);
		return nf;
	}

	private View mView = null;
	/**
	 * Stays null until a search returns at least one record, so the null check in setupBus ignores
	 * a confirm that arrives earlier.
	 */
	private NpiAdapter adap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle initBundle = getArguments();
		if (initBundle != null)
			mFormFields = initBundle;

		if (mFormFields != null) {
			mNpi = mFormFields.getString("npi");
		} else {
			EPOCLogger.e("Form fields are empty");
		}
		mView = inflater.inflate(R.layout.frag_npi_found_razr, container,
				false);

		TextView tv = (TextView) mView.findViewById(R.id.intro);
		// The intro text stays blank until the search result decides between the not-found message
		// and the count message.
		tv.setText("");

		// The spinner stays visible through both requests and is hidden only by the search
		// callbacks or by either onError.
		showProgress(true);
		getZipForSearch();

		return mView;

	}

	private void showProgress(boolean show) {
		View theLoadingPanel = mView.findViewById(R.id.ln_wait);
		theLoadingPanel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The search uses the current user's first and last name plus the zip from the profile, and
	 * the success response is cast to a list of STNpiHolder.
	 */
	private void searchNpi(String zip) {
		NetReqNpiSearch req = new NetReqNpiSearch(STUser.getCurrentUser()
				.getFirstName(), STUser.getCurrentUser().getLastName(), zip);
		req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object theResponse) {
				// The response can arrive after the fragment is no longer active, so it returns
				// before touching mView.
				if (!isActive()) {
					return;
				}
				showProgress(false);
				@SuppressWarnings("unchecked")
				final ArrayList<STNpiHolder> nl = (ArrayList<STNpiHolder>) theResponse;
				TextView tv = (TextView) mView.findViewById(R.id.intro);
				if (nl.isEmpty()) {
					tv.setText(R.string.npi_info_not_found);
				} else {
					// The count is passed both as the plural selector and as the format argument,
					// so 3 results pick the plural form and show 3.
					tv.setText(activity().getResources().getQuantityString(
							R.plurals.npi_found_records, nl.size(),
							nl.size()));
					ListView list = (ListView) mView.findViewById(R.id.list);
					adap = new NpiAdapter(activity(), nl);
					list.setAdapter(adap);
					// Each click is tracked, then checkItem replaces any earlier selection with
					// the clicked position.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							STAppControl
							.getInstance()
							.getSTCLTracker()
							.trackSelectedControl(
									CLConstants.CLView.STMNPISelectionView,
									CLConstants.CLControl.SelectButton);
							adap.checkItem(position);

						}
					});

				}

			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				showProgress(false);
				// no NPI record matched the search
				if (error.getCode() == ErrorCode.App.NPI_NO_INFORMATION_FOUND) {
					TextView tv = (TextView) mView.findViewById(R.id.intro);
					tv.setText(R.string.npi_info_not_found);
					// Returning true marks the not-found error as handled here, so handleError is
					// not called for it.
					return true;
				}
				// Every other error goes to the base class handleError, and its result is returned
				// as the handled flag.
				return handleError(error, request);

			}
		}).send();

	}

	/**
	 * This is the first step of the chain: its success hands the profile's work zip to searchNpi,
	 * leaving the spinner on.
	 */
	private void getZipForSearch() {
		NetReqGetFullProfile req = new NetReqGetFullProfile();
		req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest request, Object theResponse) {
				STFullProfile profile = (STFullProfile) theResponse;
				searchNpi(profile.getWorkZip());

			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				showProgress(false);
				return handleError(error, request);

			}
		}).send();

	}

	/**
	 * Code 1 confirms the selection. With no adapter or no clicked row, nothing is sent. The form
	 * data is sent before STBusRegisterNext, so the bundle is posted before the next-step message.
	 */
	public void setupBus() {
		registerBusReceiver(new STBusMenuItemSelected(), new STBusReceiver() {
			@Override
			public Object onReceive(Object message) {
				STBusMenuItemSelected busMessage = (STBusMenuItemSelected) message;
				if (busMessage.getCode() == 1) {
					STNpiHolder npi = adap != null ? adap.getSelectedNpi() : null;
					if (npi == null)
						return null;
					mFormFields.putString("npi", npi.getNpi());
					getFragmentBus().send(
							new STBusFormData(
									0,
									mFormFields));
					getFragmentBus().send(new STBusRegisterNext());
				}

				return null;
			}
		});
	}

	/**
	 * Backs the result list with a row per STNpiHolder and a selection list that checkItem keeps
	 * to at most one position.
	 */
	public class NpiAdapter extends BaseAdapter {

		Context mContext;
		ArrayList<STNpiHolder> mNpis = new ArrayList<STNpiHolder>();
		private ArrayList<Integer> mCheckedItems; // positions of the selected items

		public NpiAdapter(Context context, ArrayList<STNpiHolder> specs) {
			mCheckedItems = new ArrayList<Integer>();
			mContext = context;

			// A null list keeps the empty list from the field initializer, so getCount returns 0.
			if (specs != null)
				mNpis = specs;
		}

		public void refresh(ArrayList<STNpiHolder> specs) {
			if (specs != null)
				mNpis = specs;
			else
				mNpis = new ArrayList<STNpiHolder>();

			notifyDataSetChanged(); // Notify the attached observers that the
									// underlying data has been changed and any
									// View reflecting the data set should
									// refresh itself.
		}

		/**
		 * Each TextView is looked up once and cached in a ViewHolder set as the row tag; getView
		 * then reads it back for recycled rows.
		 */
		public View newView(ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.adap_npi_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.coll_name);
			holder.specialty = (TextView) v.findViewById(R.id.specialty);
			holder.street = (TextView) v.findViewById(R.id.street);
			holder.state = (TextView) v.findViewById(R.id.state);
			v.setTag(holder);
			return v;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup viewGroup) {

			View v = convertView;

			if (v == null) {
				v = newView(viewGroup);
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			STNpiHolder npi = mNpis.get(pos);

			// First and last name are joined by a space, so "Ana" and "Diaz" show as "Ana Diaz".
			holder.name.setText(npi.getFirstName() + " " + npi.getLastName());
			holder.specialty.setText(npi.getTaxonomy());
			holder.street.setText(npi.getAddress());
			holder.state.setText(npi.getState());

			return v;

		}

		@Override
		public int getCount() {
			return mNpis.size();
		}

		@Override
		public Object getItem(int position) {
			return mNpis.get(position);
		}

		public class ViewHolder {
			TextView name;
			TextView specialty;
			TextView street;
			TextView state;
		}

		/**
		 * The list is cleared before the add, so after any number of clicks it holds exactly the
		 * last clicked position.
		 */
		public void checkItem(int pos) {
			mCheckedItems.clear();
			mCheckedItems.add(pos);
			notifyDataSetChanged();
		}

		/**
		 * Returns the record at the one stored position, or null when no row has been clicked yet.
		 */
		public STNpiHolder getSelectedNpi() {
			if (!mCheckedItems.isEmpty())
				return (STNpiHolder) getItem(mCheckedItems.get(0));
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position.
			return position;
		}

	}

}
