package com.miritix.kennyg;

final class Audio547051$18 implements Runnable {

	final Audio547051 activity;

	final AudioItem item;

	Audio547051$18(Audio547051 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with only the item's title and subtitle; every other track
		// field is emptied.
		activity.removeDialog(3);
		Audio547051.clearTrackInfo(activity);
		Audio547051.prepareTrackInfoDialog(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackArtworkUrl = "";
		activity.trackComment = "";
		activity.trackSubtitle = item.subtitle;
		Audio547051.refreshTrackInfo(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}

}
