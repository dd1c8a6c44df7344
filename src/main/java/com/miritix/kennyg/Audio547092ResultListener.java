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
	public final void onError(String html, int type) {
		// Keep the raw text only for error types -3 and -1
		if (type == -3 || type == -1) {
			// Other error types leave lastBadHtml unchanged, so it keeps the last -3 or -1 text.
			activity.lastBadHtml = html;
		}
	}
}
