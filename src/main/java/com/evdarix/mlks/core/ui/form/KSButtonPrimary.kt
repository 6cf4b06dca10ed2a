/*
 * Styles a text view as the primary button, setting font, colors, rounded background, centered
 * two-line text and padding from the root activity's app configuration, all once at construction.
 * If the view isn't hosted by a KSRootActivity, nothing is changed and it stays a plain text view.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.graphics.drawable.PaintDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.evdarix.mlks.core.KSRootActivity

class KSButtonPrimary @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(ctx, attrs, defStyleAttr) {

    init {
        val rActivity = context as? KSRootActivity
        if (rActivity != null) {
            val appCfg = rActivity.appConfiguration
            // font
            typeface = appCfg.themePrimaryButtonFontFace(rActivity)
            textSize = appCfg.themePrimaryButtonFontSize()
            setTextColor(appCfg.themePrimaryButtonTextColor())
            // background
            val bPadding = appCfg.themeDefaultPadding(rActivity)
            // Vertical padding is half the default, rounded: a default of 15 px gives 7.5, rounded
            // to 8.
            val vPadding = Math.round(bPadding / 2.toFloat())
            val shape = PaintDrawable(appCfg.themePrimaryButtonBackgroundColor(context))
            val metrics = resources.displayMetrics
            // 3 dp converted to pixels, so density 2 gives a 6 px corner radius.
            shape.setCornerRadius(3 * metrics.density)
            background = shape

            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER

            setPadding(bPadding, vPadding, bPadding, vPadding)
        }
    }
}
