/*
 * Receives the track info for one item and copies the item's title and description, plus the
 * artist, album and year, into the activity's fields, clears the pending request, and then opens
 * dialog 2.
 */
package com.miritix.kennyg;

final class Audio547092TrackInfoListener implements TrackInfoListener {
	final Audio547092 activity;
	final AudioItem item;

	Audio547092TrackInfoListener(final Audio547092 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = ""; //$NON-NLS-1$
			activity.trackInfoAlbum = ""; //$NON-NLS-1$
			activity.trackInfoYear = ""; //$NON-NLS-1$
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
