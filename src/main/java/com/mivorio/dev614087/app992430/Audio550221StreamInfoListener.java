/*
 * Carries one AudioItem for an Audio550221 screen through a StreamInfoTask. Data goes to
 * showShoutcastInfo, not showTrackInfo as in the Audio549934 listeners. An error shows nothing
 * and, for the two status-page codes only, stores the URL in lastBadHtml.
 */
package com.mivorio.dev614087.app992430;

final class Audio550221StreamInfoListener implements StreamInfoTask.AudioListener
{
    final Audio550221 owner;
    final AudioItem item;

    Audio550221StreamInfoListener(Audio550221 audio550221, AudioItem audioItem)
    {
        owner = audio550221;
        item = audioItem;
    }

    @Override
    public final void onAudioData(AudioData data)
    {
        owner.showShoutcastInfo(item, data);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only a missing or bad status page, which a retry won't change, keeps the stream URL in
        // lastBadHtml; an I/O error is ignored.
        if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE)
        {
            owner.lastBadHtml = url;
        }
    }
}
