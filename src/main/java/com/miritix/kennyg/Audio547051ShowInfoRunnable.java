package com.miritix.kennyg;

final class Audio547051ShowInfoRunnable implements Runnable {

	final Audio547051 activity;

	final AudioItem item;

	Audio547051ShowInfoRunnable(Audio547051 activity, AudioItem item)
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
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
