package com.app.phlebio.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView that measures all its rows, so that it shows in full inside a scrolling page.
 */
class NestedListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
