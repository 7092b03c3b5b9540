/*
 * Keeps a reference to a Playlist and draws its rows from it, so the row count, titles,
 * descriptions and player state are always read live from that list. setPlaylist swaps the list
 * and redraws every row. Each TrackHolder inflates audio_list_item and forwards taps and
 * context-menu requests, with its current adapter position, to the two listeners.
 */
package com.valtavel.khaled.aljelel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist one row per track, with the player's state beside the current track. A tap
  * on a row plays it, and a long press opens the track's context menu.
  */

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
  { public interface TrackClickListener
      { void onTrackClick(int theIndex);
      }

    public interface TrackMenuListener
      { /** Fills the context menu of the track at the index.
          */
        void onCreateTrackMenu(ContextMenu theMenu, int theIndex);
      }

    private final LayoutInflater     theInflater;
    private final TrackClickListener theClickListener;
    private final TrackMenuListener  theMenuListener;
    /**
     * May be null, which shows an empty list; getItem and getItemCount check it, and
     * onBindViewHolder reads it only after getItem has returned a track, which proves it non-null.
     */
    private Playlist                 thePlaylist;


    public PlaylistAdapter(Context theContext, TrackClickListener theClickListener,
      TrackMenuListener theMenuListener, Playlist thePlaylist)
      { theInflater = LayoutInflater.from(theContext);
        this.theClickListener = theClickListener;
        this.theMenuListener = theMenuListener;
        this.thePlaylist = thePlaylist;
      }


    /**
     * Redraws all rows, since the new list may differ in length, order and current track from the
     * old one.
     */
    public void setPlaylist(Playlist thePlaylist)
      { this.thePlaylist = thePlaylist;
        notifyDataSetChanged();
      }


    /**
     * Null for a null list or an index outside 0 to size() - 1, as Playlist.getItem checks the
     * range.
     */
    public AudioItem getItem(int theIndex)
      { return thePlaylist != null ? thePlaylist.getItem(theIndex) : null;
      }


    @Override
    public int getItemCount()
      { return thePlaylist != null ? thePlaylist.size() : 0;
      }


    @Override
    public TrackHolder onCreateViewHolder(ViewGroup theParent, int theViewType)
      { return new TrackHolder(theInflater.inflate(R.layout.audio_list_item, theParent, false));
      }


    @Override
    public void onBindViewHolder(TrackHolder theHolder, int theIndex)
      { AudioItem theItem = getItem(theIndex);
        if (theItem == null)
          return;
        // a track without a title shows its uri
        theHolder.theTitle.setText(theItem.title != null && theItem.title.length() > 0 ? theItem.title : theItem.uri);
        // Holders are reused, so the text is reset to "" and hidden with GONE rather than left
        // from an earlier row.
        boolean hasDescription = theItem.description != null && theItem.description.length() > 0;
        theHolder.theDescription.setText(hasDescription ? theItem.description : "");
        theHolder.theDescription.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Only the current row shows the state's name: with currentIndex 2, row 2 shows "Stopped"
        // and the others show "". With -1, no row does. The mark moves only when rows are rebound.
        boolean isCurrent = theIndex == thePlaylist.getCurrentIndex();
        theHolder.theState.setText(isCurrent ? thePlaylist.playerState.name() : "");
      }


    public class TrackHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener
      { final TextView theTitle;
        final TextView theDescription;
        final TextView theState;


        TrackHolder(View theView)
          { super(theView);
            theTitle = (TextView)theView.findViewById(R.id.row_title);
            theDescription = (TextView)theView.findViewById(R.id.row_description);
            theState = (TextView)theView.findViewById(R.id.row_state);
            theView.setOnClickListener(this);
            theView.setOnCreateContextMenuListener(this);
          }


        /**
         * getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed or
         * laid out, so the listener can receive -1.
         */
        @Override
        public void onClick(View theView)
          { theClickListener.onTrackClick(getAdapterPosition());
          }


        @Override
        public void onCreateContextMenu(ContextMenu theMenu, View theView,
          ContextMenu.ContextMenuInfo theInfo)
          { theMenuListener.onCreateTrackMenu(theMenu, getAdapterPosition());
          }
      }
  }
