/*
 * Wraps one ImageView as a RecyclerView item holder, with no extra state or behaviour.
 */
package com.soldavan.player.viewpager2;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

class ImageViewHolder extends RecyclerView.ViewHolder {

    public ImageViewHolder(ImageView itemView) {
        super(itemView);
    }

}
