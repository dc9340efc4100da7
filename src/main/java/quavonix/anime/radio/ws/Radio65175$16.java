/*
 * Fills the owner's track-info fields from the item and the returned info, clears the pending task
 * and item, then swaps dialog 3 for dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65175$16 implements TrackInfoListener {
	
	final Radio65175 owner;
	final AudioItem item;
	
	Radio65175$16(Radio65175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings; the shoutcast field is
		// always cleared and scrolling restarts at the top.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
