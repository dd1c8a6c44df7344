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
	public final void onError(String message, int code)
	{
		// Only error codes -3 and -1 store the message; every other code is ignored here.
		if (code == -3 || code == -1)
			activity.lastBadHtml = message;
	}

}
