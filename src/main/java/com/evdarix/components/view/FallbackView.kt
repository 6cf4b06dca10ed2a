/*
 * Builds its whole layout in code: a progress bar and a vertical column of image, title, message
 * and button, both centred in one FrameLayout. Only one of the two is visible at a time.
 * showLoading shows the bar, showMessage shows the column, and the view starts in the loading
 * state. showCancelButton must come after showMessage, because showMessage hides the button again.
 * The child views are public, so callers can restyle them.
 */
package com.evdarix.components.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.evdarix.mlks.R

/**
 * Full-screen state shown in place of a screen's content: either a loading indicator, or an image
 * with a title, a message and an optional cancel button.
 */
class FallbackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val progressBar = ProgressBar(context)
    val messageContainer = LinearLayout(context)
    val imageView = ImageView(context)
    val titleView = TextView(context)
    val messageView = TextView(context)
    val cancelButton = Button(context)

    init {
        // Padding goes around the column and above the button; spacing goes above and below the
        // title.
        val padding = resources.getDimensionPixelSize(R.dimen.theme_default_padding)
        val spacing = resources.getDimensionPixelSize(R.dimen.theme_default_spacing)
        setBackgroundColor(ContextCompat.getColor(context, R.color.white))

        // Both children are centred in the frame, so whichever is visible sits in the middle.
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        messageContainer.orientation = LinearLayout.VERTICAL
        messageContainer.gravity = Gravity.CENTER_HORIZONTAL
        messageContainer.setPadding(padding, padding, padding, padding)
        // The full width lets the texts centre across the view and wrap inside the padding.
        addView(messageContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        messageContainer.addView(imageView)
        titleView.gravity = Gravity.CENTER
        titleView.setTextColor(ContextCompat.getColor(context, R.color.black))
        // TextView.textSize is given in sp.
        titleView.textSize = 20f
        titleView.setPadding(0, spacing, 0, spacing)
        messageContainer.addView(titleView)
        messageView.gravity = Gravity.CENTER
        messageView.setTextColor(ContextCompat.getColor(context, R.color.black))
        messageContainer.addView(messageView)
        cancelButton.setText(android.R.string.cancel)
        cancelButton.setTextColor(ContextCompat.getColor(context, R.color.white))
        cancelButton.setBackgroundResource(R.drawable.button_background_primary)
        val buttonParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        buttonParams.topMargin = padding
        messageContainer.addView(cancelButton, buttonParams)

        // Called after every child is added.
        showLoading()
    }

    /**
     * Leaves the message texts as they are; a later showMessage overwrites them.
     */
    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        messageContainer.visibility = View.GONE
    }

    /**
     * Replaces the loading indicator; the cancel button stays hidden until showCancelButton.
     */
    fun showMessage(@DrawableRes imageRes: Int, @StringRes titleRes: Int, @StringRes messageRes: Int) {
        imageView.setImageResource(imageRes)
        titleView.setText(titleRes)
        messageView.setText(messageRes)
        // Hidden on every call, so the button appears with a new message only if showCancelButton
        // runs again, even though its old listener stays set.
        cancelButton.visibility = View.GONE
        progressBar.visibility = View.GONE
        messageContainer.visibility = View.VISIBLE
    }

    fun showCancelButton(onClick: () -> Unit) {
        // Replaces any earlier listener, so only the latest onClick runs.
        cancelButton.setOnClickListener { onClick() }
        cancelButton.visibility = View.VISIBLE
    }
}
