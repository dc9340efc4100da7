/*
 * Download listener for val$item. Only status codes -3 and -1 store the reported string in
 * this$0.lastBadHtml, and the result goes with val$item to showTrackInfo.
 */
package quavonix.anime.radio.ws;

final class Radio65176$15
    implements
        RunnableDownloadTask.IRunnableDownloadTaskListener
{
    final Radio65176 this$0;

    final AudioItem val$item;

    Radio65176$15(Radio65176 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        }
        this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(val$item, downloadresult);
    }
}
