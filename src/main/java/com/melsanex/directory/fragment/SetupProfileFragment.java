/*
 * Profile setup screen that only gives AbstractProfileFragment its own layout to inflate.
 */
package com.melsanex.directory.fragment;

import com.melsanex.directory.R;

public class SetupProfileFragment extends AbstractProfileFragment {
    private static final int CONTENT_VIEW = R.layout.directory_setup_profile_view;

    @Override
    protected final int getContentView() {
        return CONTENT_VIEW;
    }
}
