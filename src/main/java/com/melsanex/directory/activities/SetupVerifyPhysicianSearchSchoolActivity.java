package com.melsanex.directory.activities;

import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBMedSchool;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Medical school picker. The "extraInfo" JSON names the "countryId" and, for US schools, the
 * "stateId" whose schools are listed. The chosen school goes back under "selectedItem".
 */
public class SetupVerifyPhysicianSearchSchoolActivity extends FilteredListActivity<DBMedSchool> {

	@Override
	protected List<DBMedSchool> getSourceItems() {
		try {
			JSONObject params = new JSONObject(intentExtraInfo);
			// A state id, when given, takes precedence over the country id.
			return DBMedSchool.getMedSchools(DirectoryUtils.getStringValue(params, "countryId"),
					DirectoryUtils.getStringValue(params, "stateId"));
		} catch (JSONException e) {
			EPOCLogger.e("Could not read the school search parameters " + e);
			return new ArrayList<DBMedSchool>();
		}
	}

	@Override
	protected String getHint() {
		return "Search School";
	}
}
