/*
 * A card view that inflates its own layout and fills an icon and a title from the cardIcon and
 * cardTitle XML attributes, read once in the constructor.
 */
package com.elronix.crisis.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.elronix.crisis.R

class DashboardCard : CardView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.view_dashboard_card, this, true)

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.DashboardCard)

        rootView.findViewById<ImageView>(R.id.view_dashboard_card_image).setImageDrawable(styledAttributes.getDrawable(R.styleable.DashboardCard_cardIcon))
        // A card with no cardTitle shows "Unknown"; a missing cardIcon gives a null drawable and
        // leaves the image empty.
        rootView.findViewById<TextView>(R.id.view_dashboard_card_title).text = styledAttributes.getString(R.styleable.DashboardCard_cardTitle) ?: "Unknown"

        // The styled attributes are recycled only after both values have been read.
        styledAttributes.recycle()
    }

}
