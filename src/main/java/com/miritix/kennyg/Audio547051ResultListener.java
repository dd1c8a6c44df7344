/*
 * Passes the outcome of one item's stream metadata lookup back to Audio547051: a result goes to
 * showTrackInfo with the captured item, and certain errors record the failing url in
 * lastFailedUrl.
 */
package com.miritix.kennyg;

final class Audio547051ResultListener implements StreamMetadataTask.ResultListener {

	final Audio547051 activity;

	final AudioItem item;

	Audio547051ResultListener(Audio547051 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only an unusable page or an I/O error records the url; every other code is ignored here.
		if (code == StreamMetadataTask.ERROR_UNUSABLE_PAGE || code == StreamMetadataTask.ERROR_IO)
			activity.lastFailedUrl = url;
	}

}
