package com.miritix.kennyg;

final class Audio547051$17 implements TrackInfoListener {

	final Audio547051 activity;

	final AudioItem item;

	Audio547051$17(Audio547051 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed and the track fields are filled before dialog 2 is shown.
		activity.removeDialog(3);
		Audio547051.clearTrackInfo(activity);
		activity.trackTitle = item.title;
		// With null info, artist, album and artwork become empty strings, not null.
		if (info != null)
		{
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackArtworkUrl = info.artworkUrl;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackArtworkUrl = "";
		}
		activity.trackComment = "";
		activity.trackSubtitle = item.subtitle;
		Audio547051.refreshTrackInfo(activity);
		activity.trackInfoShown = true;
		Audio547051.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

}
