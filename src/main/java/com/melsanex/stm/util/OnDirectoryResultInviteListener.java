/*
 * Callback that receives a directory search result to invite.
 */
package com.melsanex.stm.util;

import com.melsanex.directory.data.DirectorySolrSearchResult;

public interface OnDirectoryResultInviteListener {

	public void onInvite(DirectorySolrSearchResult directoryResult);
	
}
