/*
 * Receives the result of a StreamInfoTask download for one audio item and passes it to the given
 * Radio65161 through showTrackInfo.
 */
package quavonix.anime.radio.ws;

final class Radio65161$15 implements StreamInfoTask.DownloadListener {

		final Radio65161 radio;
		final AudioItem item;

		@Override
		public final void onDownloadComplete(DownloadResult result) {
			this.radio.showTrackInfo(this.item, result);
		}

		@Override
		public final void onDownloadError(String html, int errorMessageId) {
			// Error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
			// ignored.
			switch (errorMessageId) {
				case -3:
				case -1:
					this.radio.lastBadHtml = html;
					return;
				default:
					return;
			}
		}

		Radio65161$15(Radio65161 radio, AudioItem audioItem) {
			this.radio = radio;
			this.item = audioItem;
		}
}
