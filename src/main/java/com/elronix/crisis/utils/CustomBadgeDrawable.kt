/*
 * Draws a badge: a filled red circle near the top-right corner of its bounds, with a white count
 * centred in it. setCount stores the text, decides whether anything is drawn and asks for a
 * redraw, and draw reads that state. Texts longer than two characters are shown as "99+". Alpha
 * and colour filters are ignored.
 */
package com.elronix.crisis.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.elronix.crisis.R

class CustomBadgeDrawable(context: Context) : Drawable() {

  private val mTxtRect = Rect()
  private var mCount = ""
  /**
   * Stays false until setCount gets a non-empty text other than "0", so a fresh badge draws
   * nothing.
   */
  private var mWillDraw: Boolean = false
  private val mBadgePaint: Paint = Paint()
  private val mTextPaint: Paint

  init {
    val textSize: Float = context.resources.getDimension(R.dimen.badge_count_textsize)

    mBadgePaint.color = ContextCompat.getColor(context.applicationContext, android.R.color.holo_red_dark)
    mBadgePaint.isAntiAlias = true
    mBadgePaint.style = Paint.Style.FILL

    mTextPaint = Paint()
    mTextPaint.color = Color.WHITE
    mTextPaint.typeface = Typeface.DEFAULT
    mTextPaint.textSize = textSize
    mTextPaint.isAntiAlias = true
    mTextPaint.textAlign = Paint.Align.CENTER
  }

  override fun draw(canvas: Canvas) {
    if (!mWillDraw) {
      return
    }

    val width = bounds.right - bounds.left
    val height = bounds.bottom - bounds.top

    // Position the badge in the top-right quadrant of the icon.

    /*Using Math.max rather than Math.min */
    val radius = Math.max(width, height) / 2 / 2

    // For 48x48 bounds the radius is 12, so centerX = 48 - 12 - 1 + 5 = 40 and centerY = 7. The
    // circle is drawn with radius 22, so it spreads past the bounds.
    val centerX = width - radius - 1f + 5
    val centerY = radius - 5f

    if (mCount.length <= 2) {
      // Draw badge circle.
      canvas.drawCircle(centerX, centerY, (radius + 10).toFloat(), mBadgePaint)
    } else {
      canvas.drawCircle(centerX, centerY, (radius + 10).toFloat(), mBadgePaint)
    }

    // Draw badge count text inside the circle.
    mTextPaint.getTextBounds(mCount, 0, mCount.length, mTxtRect)
    val textHeight = (mTxtRect.bottom - mTxtRect.top).toFloat()
    // The baseline is pushed down by half the measured text height, so the glyphs sit vertically
    // centred on centerY.
    val textY = centerY + textHeight / 2f
    // The test counts characters, so "100" and any longer text both show as "99+".
    if (mCount.length > 2)
      canvas.drawText("99+", centerX, textY, mTextPaint)
    else
      canvas.drawText(mCount, centerX, textY, mTextPaint)
  }

  /**
   * Only the exact text "0" or an empty string hides the badge; for example, "00" still draws.
   */
  fun setCount(count: String) {
    mCount = count

    // Only draw a badge if there are notifications.
    mWillDraw = !count.equals("0", ignoreCase = true) && count.isNotEmpty()
    invalidateSelf()
  }

  override fun setAlpha(alpha: Int) {
    // do nothing
  }

  override fun setColorFilter(cf: ColorFilter?) {
    // do nothing
  }

  /**
   * UNKNOWN is returned because the badge covers only part of its bounds.
   */
  override fun getOpacity(): Int {
    return PixelFormat.UNKNOWN
  }
}
