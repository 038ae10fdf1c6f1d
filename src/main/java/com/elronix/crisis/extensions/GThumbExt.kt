/*
 * Shows a bitmap in a GThumb by loading it, circle-cropped, through Glide into the thumb's inner
 * image view and then making its foreground layout visible. A null bitmap is only logged, and
 * nothing changes.
 */
package com.elronix.crisis.extensions

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.hbb20.GThumb
import com.elronix.crisis.R

//just to fix displaying a bitmap in a GThumb
fun GThumb.setImageViewWorkaround(context: Context, bitmap: Bitmap?) {
    if (bitmap != null) {
        val imageView: ImageView = this.findViewById(R.id.imageView_gt_real)
        Glide.with(context)
            .load(bitmap)
            .circleCrop()
            .into(imageView)
        val relativeLayout = this.findViewById<RelativeLayout>(R.id.relative_gt_foreground)
        relativeLayout.visibility = View.VISIBLE
    } else {
        Log.e("GThumb Extension", "Bitmap is null!!!")
    }
}
