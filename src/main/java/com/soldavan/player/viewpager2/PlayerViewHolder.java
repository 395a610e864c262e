/*
 * Wraps a video page's PlayerView so the adapter can attach its shared ExoPlayer.
 */
package com.soldavan.player.viewpager2;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

class PlayerViewHolder extends RecyclerView.ViewHolder {
    public PlayerViewHolder(@NonNull PlayerView itemView) {
        super(itemView);
    }
}
