/*
 * Builds a vertical pair of a label above a text, both styled from the root activity's app
 * configuration, with a small transparent gap between them. The text is centered horizontally,
 * while the label's alignment is switched through isLabelCentered. Outside a KSRootActivity no
 * child views are created, both views stay null and every setter does nothing.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.evdarix.mlks.core.KSRootActivity

class KSLabeledText @JvmOverloads constructor(
    ctx: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(ctx, attributeSet, defStyle) {

    // view
    val labelView: TextView?
    val textView: TextView?

    init {
        val rActivity = ctx as? KSRootActivity
        if (rActivity != null) {
            val appCfg = rActivity.appConfiguration

            orientation = VERTICAL
            // An empty transparent drawable used only for its height of round(density) px, for
            // example 3 px at density 2.625; SHOW_DIVIDER_MIDDLE draws it only between the label
            // and the text.
            dividerDrawable = object : ColorDrawable(Color.TRANSPARENT) {
                override fun getIntrinsicHeight(): Int {
                    return Math.round(rActivity.resources.displayMetrics.density)
                }
            }
            showDividers = SHOW_DIVIDER_MIDDLE
            // add Label
            val lpLabel = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            labelView = TextView(ctx).apply {
                textSize = appCfg.themeH2FontSize()
                setTextColor(appCfg.themeH2Color())
                typeface = appCfg.themeH2FontFace(rActivity)
                layoutParams = lpLabel
            }
            addView(labelView)
            // add Text
            val lpText = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            lpText.gravity = Gravity.CENTER_HORIZONTAL
            textView = TextView(ctx).apply {
                // font
                textSize = appCfg.themeH3FontSize(rActivity)
                setTextColor(appCfg.themeH3Color())
                typeface = appCfg.themeH3FontFace(rActivity)
                // The body text is drawn at 80% opacity, softer than the label.
                alpha = 0.8f
                layoutParams = lpText
            }
            addView(textView)
        } else {
            labelView = null
            textView = null
        }
    }

    /**
     * Reads and writes the gravity stored in the label's LinearLayout params; any value other than
     * CENTER_HORIZONTAL, including the params' initial unset gravity, reads as false.
     */
    var isLabelCentered: Boolean
        get() {
            return (labelView?.layoutParams as LayoutParams).gravity == Gravity.CENTER_HORIZONTAL
        }
        set(centered) {
            (labelView?.layoutParams as LayoutParams)
                .gravity =
                if (centered) Gravity.CENTER_HORIZONTAL
                else Gravity.NO_GRAVITY
        }


    /**
     * The label and text setters each accept either a string or a string resource id, and do
     * nothing when the views were not created.
     */
    fun setLabel(label: String?) {
        labelView?.text = label
    }

    fun setLabel(@StringRes labelId: Int) {
        labelView?.setText(labelId)
    }

    fun setText(@StringRes textId: Int) {
        textView?.setText(textId)
    }

    fun setText(text: String?) {
        textView?.text = text
    }
}
