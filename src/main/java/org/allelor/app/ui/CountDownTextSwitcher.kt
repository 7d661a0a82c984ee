/*
 * TextSwitcher that builds its own single-line TextViews and animates each change, sliding the new
 * text down in and the old text up out. setTextIfChanged skips the animation when the text is
 * unchanged, and setTextColor colors every child view.
 */
package org.allelor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextSwitcher
import android.widget.TextView

import org.allelor.app.R

class CountDownTextSwitcher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextSwitcher(context, attrs) {
    init {
        setFactory {
            TextView(context, attrs).apply {
                includeFontPadding = false
                isSingleLine = true
            }
        }
        setInAnimation(context, R.anim.slide_in_down)
        setOutAnimation(context, R.anim.slide_out_up)
        // In the layout editor, it shows the tools:text attribute as a preview.
        if (isInEditMode) setText(attrs?.getAttributeValue("http://schemas.android.com/tools", "text"))
    }

    fun setTextColor(color: Int) {
        // Every child is colored, so the incoming view already matches when the next switch
        // happens.
        for (i in 0 until childCount) (getChildAt(i) as? TextView)?.setTextColor(color)
    }

    fun setTextIfChanged(next: String) {
        if ((currentView as? TextView)?.text?.toString() != next) setText(next)
    }
}
