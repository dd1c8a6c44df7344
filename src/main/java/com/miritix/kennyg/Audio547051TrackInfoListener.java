/*
 * Turns the track info read for one item into Audio547051's info dialog, taking title and
 * description from the item and artist, album and year from the TrackInfo.
 */
package com.miritix.kennyg;

final class Audio547051TrackInfoListener implements TrackInfoListener {

	final Audio547051 activity;

	final AudioItem item;

	Audio547051TrackInfoListener(Audio547051 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The spinner dialog is removed and the track fields are filled before the info dialog is shown.
		activity.removeDialog(Audio547051.DLG_GETTING_TRACK_INFO);
		// pendingTask is cleared at once, while pendingItem stays set until just before
		// showDialog.
		activity.pendingTask = null;
		activity.infoTitle = item.title;
		// With null info, artist, album and year become empty strings, not null.
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		// A scroll position of 0 opens the dialog at the top of its text.
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(Audio547051.DLG_ITEM_INFO);
	}

}
