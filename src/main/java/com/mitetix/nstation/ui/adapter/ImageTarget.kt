/*
 * A Glide CustomViewTarget on a native ad row's ivNative: the loaded, failed and cleared drawables
 * are each set straight into that image view, with no transition applied.
 */
package com.mitetix.nstation.ui.adapter

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Puts the loaded native image into the row's ivNative. Being a view target, a new load into a
 * recycled holder cancels the one still running for its previous campaign.
 */
internal class ImageTarget(holder: NativeAdViewHolder) : CustomViewTarget<ImageView, Drawable>(holder.ivNative) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        view.setImageDrawable(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        view.setImageDrawable(errorDrawable)
    }

    /**
     * Glide calls this when it releases the image, so the view stops showing a resource Glide no
     * longer holds.
     */
    override fun onResourceCleared(placeholder: Drawable?) {
        view.setImageDrawable(placeholder)
    }
}
