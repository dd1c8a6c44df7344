package com.miritix.kennyg;

/**
 * Fills the same dialog as Audio547092TrackInfoListener but with title and description only. Here
 * the pending item is cleared before the fields are filled.
 */
final class Audio547092ShowInfoRunnable implements Runnable {
	final Audio547092 activity;
	final AudioItem item;

	Audio547092ShowInfoRunnable(final Audio547092 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = ""; //$NON-NLS-1$
		activity.trackInfoAlbum = ""; //$NON-NLS-1$
		activity.trackInfoYear = ""; //$NON-NLS-1$
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
