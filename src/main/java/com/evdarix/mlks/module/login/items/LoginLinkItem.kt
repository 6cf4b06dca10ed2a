/*
 * Shows an optional description and a button for one link row. The row's Data carries the texts
 * and the click action, and bind copies them onto views looked up once when the holder is created.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.evdarix.mlks.R

class LoginLinkItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    class Data(
        val description: String? = null,
        val buttonText: String,
        val buttonClickListener: () -> Unit
    ) : LoginAdapter.ItemData(R.layout.login_link_view)

    private val descriptionView: TextView = itemView.findViewById(R.id.login_link_description)
    private val button: Button = itemView.findViewById(R.id.login_link_button)

    override fun bind(data: LoginAdapter.ItemData) {
        data as Data

        descriptionView.text = data.description
        /**
         * A null description hides the text view, but an empty string still shows it.
         */
        descriptionView.visibility = if (data.description != null)
            View.VISIBLE
        else
            View.GONE

        button.visibility = if (data.buttonText.isNotEmpty())
            View.VISIBLE
        else
            View.GONE

        button.text = data.buttonText
        /**
         * The listener is set on every bind, so a reused holder does not keep an earlier row's
         * action.
         */
        button.setOnClickListener { data.buttonClickListener.invoke() }
    }
}
