/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch handling and
 * interception return false, so drags neither turn pages nor are taken from child views.
 */
package com.pelnorix.v2.sdk.utils.permissions

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NoScrollViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * Starts true, so the pager behaves like a normal ViewPager until setPagingEnabled(false) is
     * called.
     */
    private var enabledScroll: Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.enabledScroll) {
            super.onTouchEvent(event)
        } else false

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.enabledScroll) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    fun setPagingEnabled(enabled: Boolean) {
        this.enabledScroll = enabled
    }
}
