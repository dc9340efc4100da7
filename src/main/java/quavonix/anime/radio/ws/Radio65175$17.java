/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, clearing artist,
 * album, year and shoutcast, the pending task and item, and the scroll position.
 */
package quavonix.anime.radio.ws;

final class Radio65175$17 implements Runnable {
	
	final Radio65175 owner;
	final AudioItem item;
	
	Radio65175$17(Radio65175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
