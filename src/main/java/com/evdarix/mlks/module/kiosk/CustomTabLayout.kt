/*
 * A scrollable, fill-gravity TabLayout whose tabs show custom TextViews tinted from the app
 * configuration. Each tab made through newTab gets its own TextView, kept in tabViews. The layout
 * is registered as its own listener, so when a tab is selected it recolors every stored view and
 * copies each tab's text into its custom view again. Colors come from the configuration only when
 * the application context is a KSApplication; otherwise both colors stay white. destroy
 * unregisters the listener and drops the stored views.
 */
package com.evdarix.mlks.module.kiosk

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.utils.Utils

class CustomTabLayout : TabLayout, TabLayout.OnTabSelectedListener {

    /**
     * Maps each tab created by newTab to its TextView so that selection can recolor it; entries
     * are removed only by destroy.
     */
    private val tabViews: MutableMap<TabLayout.Tab, TextView> = mutableMapOf()
    /**
     * Both colors default to white and keep that value when the application isn't a KSApplication,
     * so selected and unselected tabs then look the same.
     */
    private var selectedTextColor = Color.WHITE
    private var unselectedTextColor = Color.WHITE

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        // Listens to itself, so onTabSelected runs on each selection until destroy removes the
        // listener.
        addOnTabSelectedListener(this)

        tabMode = MODE_SCROLLABLE
        tabGravity = GRAVITY_FILL

        val application = context.applicationContext
        if (application is KSApplication) {
            val config = application.appConfiguration
            setSelectedTabIndicatorColor(config.themeMainTintColor(context))

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            selectedTextColor = config.themeMainTintColor(context)
            unselectedTextColor = config.themeMainTextColor()
            setTabTextColors(unselectedTextColor, selectedTextColor)
        }
    }

    fun destroy() {
        removeOnTabSelectedListener(this)
        tabViews.clear()
    }

    /**
     * Builds a tab whose custom view is a centered TextView at 0.8 alpha. It is all caps unless
     * the configuration asks for lower-case tabs, and sized 20sp on large screens or 17sp
     * otherwise. Every new tab starts with the unselected color.
     */
    override fun newTab(): TabLayout.Tab {
        val tab = super.newTab()
        val tabTextView = TextView(context)
        val lp =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        tabTextView.layoutParams = lp

        val application = context.applicationContext
        if (application is KSApplication) {
            val config = application.appConfiguration
            tabTextView.isAllCaps = !config.titlePagerFragmentLowerCaseTab()
        }
        // Copies whatever text the tab holds at creation; onTabSelected later copies tab.text into
        // the view again.
        tabTextView.text = tab.text
        tabTextView.setTextColor(unselectedTextColor)
        tabTextView.alpha = 0.8f
        tabTextView.gravity = Gravity.CENTER_HORIZONTAL
        if (Utils.isLargeScreen(context)) {
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        } else {
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }
        tab.customView = tabTextView
        tabViews[tab] = tabTextView
        return tab
    }

    /**
     * Gives the selected tab's view selectedTextColor and every other tracked view
     * unselectedTextColor.
     */
    override fun onTabSelected(selectedTab: TabLayout.Tab) {

        tabViews.forEach {
            val isSelected = it.key == selectedTab
            it.value.setTextColor(
                when {
                    isSelected -> selectedTextColor
                    else -> unselectedTextColor
                }
            )
        }

        // With no tabs, nTabs is -1 and the loop is skipped. With three tabs it visits indices 0,
        // 1 and 2, copying each tab's current text into its custom view when that view is a
        // TextView.
        val nTabs = tabCount - 1
        if (nTabs >= 0) {
            for (i in 0..nTabs) {
                var tab = getTabAt(i)
                var text : TextView? = tab?.customView as? TextView
                text?.text = tab?.text
            }
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTabUnselected(tab: TabLayout.Tab) {}
}
