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
    public final void onAudioData(AudioData audiodata)
    {
        owner.showShoutcastInfo(item, audiodata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
