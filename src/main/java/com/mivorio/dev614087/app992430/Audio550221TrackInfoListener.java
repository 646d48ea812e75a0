/*
 * Receives the TrackInfo for one AudioItem of an Audio550221 screen and shows it in
 * Dialog_TrackInfo. It writes the item's title and description and the info's tags into the
 * owner's fields, resets the scroll and sets showingTrackInfo. Only then does it clear pendingItem
 * and show the dialog.
 */
package com.mivorio.dev614087.app992430;

final class Audio550221TrackInfoListener implements DialogCallback
{
    final Audio550221 owner;
    final AudioItem item;

    Audio550221TrackInfoListener(Audio550221 audio550221, AudioItem audioItem)
    {
        owner = audio550221;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Clears Dialog_GettingTrackInfo and the lookup first. With null track info, artist, album and year
        // become empty strings, so values from an earlier track are never shown. The shoutcast
        // field is always cleared.
        owner.removeDialog(Audio550221.Dialog_GettingTrackInfo);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new item opens at the top of the dialog, not at an earlier item's scroll position.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Unlike the error runnable, pendingItem is cleared after the fields, not before them.
        owner.pendingItem = null;
        owner.showDialog(Audio550221.Dialog_TrackInfo);
    }
}
