package com.mivorio.dev614087.app992430;

final class Audio550221$18
    implements Runnable
{
    final Audio550221 owner;
    final AudioItem item;

    Audio550221$18(Audio550221 audio550221, AudioItem audioitem)
    {
        owner = audio550221;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio550221.hideRefreshSpinner(owner);
        // Shows only the item's title and description; here the view is updated before these
        // fields and showingTrackInfo are set.
        Audio550221.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio550221.refreshAdapter(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
