/*
 * Opens Audio547051's item-info dialog from the item alone, without any lookup result.
 */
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
		// Fallback that shows the info dialog with only the item's title and subtitle; every other track
		// field is emptied.
		activity.removeDialog(Audio547051.DLG_GETTING_TRACK_INFO);
		// pendingTask and pendingItem are both cleared before the fields are filled, so no request
		// is left marked as pending.
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		// The dialog opens at the top of its text, not where an earlier item's text was left.
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio547051.DLG_ITEM_INFO);
	}

}
