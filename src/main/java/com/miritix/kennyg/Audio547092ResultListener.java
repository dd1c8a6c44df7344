package com.miritix.kennyg;

/**
 * Passes stream metadata results for one item to the activity.
 */
final class Audio547092ResultListener implements StreamMetadataTask.ResultListener {
	final Audio547092 activity;
	final AudioItem item;

	Audio547092ResultListener(final Audio547092 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Keep the url only for an unusable page or an I/O error
		if (code == StreamMetadataTask.ERROR_UNUSABLE_PAGE || code == StreamMetadataTask.ERROR_IO) {
			// Other error codes leave lastFailedUrl unchanged, so it keeps the last such url.
			activity.lastFailedUrl = url;
		}
	}
}
