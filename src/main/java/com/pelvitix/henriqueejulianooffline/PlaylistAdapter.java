/*
 * Shows a Playlist in a RecyclerView, with rows inflated from the given layout and bound from the
 * adapter's current list. setPlaylist swaps in another list and redraws every row; with no list
 * the view is empty. Each RowHolder reports taps and long presses by adapter position. The context
 * menu gets the listener's items first, then the row actions, whose group id names the action and
 * whose item id is the row position.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item (title and description); the current item shows the playback state as
 * its icon. A tap goes to the ItemClickListener; a long press opens the row's context menu, filled
 * by the ContextMenuListener and then by the playback and cache actions (group = action, item id =
 * row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateRowContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                         ContextMenuListener contextMenuListener, Playlist playlist,
                         @LayoutRes int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * Redraws every row, since the whole list may differ.
   */
  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Null when there is no list or the position is out of range, such as RecyclerView.NO_POSITION
   * (-1).
   */
  AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : "");
    holder.description.setText(item != null ? item.description : "");
    // Only the cursor row is activated and shows an icon: pause while the service is Paused, and
    // play in every other state, Stopped included.
    boolean current = playlist.isCurrentIndex(position);
    holder.itemView.setActivated(current);
    if (current) {
      holder.icon.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
          ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
      holder.icon.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across rows.
      holder.icon.setVisibility(View.INVISIBLE);
    }
  }

  /** Adds the playback and cache actions of the row after the listener's own items. */
  private void addRowActions(ContextMenu menu, int position) {
    AudioItem item = getItem(position);
    if (item == null) {
      return;
    }
    // Items that cannot be cached get only a play action, in group 14. Cacheable items get their
    // own group ids for play, pause, stop, restart and the download actions.
    if (!item.isCacheable()) {
      menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
      return;
    }
    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView icon;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      icon = (ImageView) row.findViewById(R.id.row_icon);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      if (itemClickListener != null) {
        // The position can be NO_POSITION (-1) while the list is changing; the listener receives
        // it as is.
        itemClickListener.onItemClick(getAdapterPosition());
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
      // With NO_POSITION the listener is still called, but addRowActions finds no item and adds
      // nothing.
      int position = getAdapterPosition();
      if (contextMenuListener != null) {
        contextMenuListener.onCreateRowContextMenu(menu, position);
      }
      addRowActions(menu, position);
    }
  }
}
