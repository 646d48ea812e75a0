/*
 * Ends a lookup that produced no track info on the Audio550221 screen it holds. It removes
 * Dialog_GettingTrackInfo, drops infoTask and pendingItem, and fills the trackInfo fields with the
 * item's title and description and blanks for the rest. It then resets the scroll and opens
 * Dialog_TrackInfo with showingTrackInfo already set.
 */
package com.mivorio.dev614087.app992430;

final class Audio550221TrackInfoErrorRunnable
    implements Runnable
{
    final Audio550221 owner;
    final AudioItem item;

    Audio550221TrackInfoErrorRunnable(Audio550221 audio550221, AudioItem audioItem)
    {
        owner = audio550221;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio550221.Dialog_GettingTrackInfo);
        owner.infoTask = null;
        // Shows only the item's title and description; here the lookup is forgotten before these
        // fields and showingTrackInfo are set.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio550221.Dialog_TrackInfo);
    }
}
