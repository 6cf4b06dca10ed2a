/*
 * A text view styled as a secondary button, with all of its styling applied in code when it is
 * created.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.evdarix.mlks.R

/**
 * Secondary button: tint-coloured text on a light background.
 */
open class KSButtonDefault @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(ctx, attrs, defStyleAttr) {

    /**
     * The init block runs after the AppCompatTextView constructor has read attrs, so the colour,
     * background, padding and gravity set here replace any given in XML.
     */
    init {
        setTextColor(ContextCompat.getColor(context, R.color.theme_main_tint_color))
        setBackgroundResource(R.drawable.button_background)
        val bPadding = resources.getDimensionPixelSize(R.dimen.theme_default_padding)
        // Vertical padding is half the default padding, rounded: 15 px gives 7.5, rounded to 8.
        val vPadding = Math.round(bPadding / 2.toFloat())
        compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.theme_default_spacing)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        isClickable = true
        setPadding(bPadding, vPadding, bPadding, vPadding)
    }
}
