/*
 * Renders the mail login form row. Data flags decide which of the description, identifier field,
 * password field and reset button are shown, and two callbacks receive what was typed. The fields
 * are read only when a button is tapped, not at bind time, so the callbacks get the current input.
 */
package com.evdarix.mlks.module.login.items

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.evdarix.mlks.R

class LoginMailItem(itemView: View) : LoginAdapter.ViewHolder(itemView) {

    class Data(
        val isDescriptionEnabled: Boolean,
        val isIdentifierEnabled: Boolean,
        val isPasswordEnabled: Boolean,
        val isResetPasswordVisible: Boolean,
        val loginClickListener: (id: String, password: String) -> Unit,
        val resetPasswordClickListener: ((String) -> Unit)?
    ) : LoginAdapter.ItemData(R.layout.login_mail_view)

    private val descriptionView: TextView = itemView.findViewById(R.id.account_login_description)
    private val identifierLayout: TextInputLayout = itemView.findViewById(R.id.account_login_id_input_layout)
    private val emailEditText: EditText = itemView.findViewById(R.id.login_mail_email_edit_text)
    private val passwordLayout: TextInputLayout = itemView.findViewById(R.id.account_login_password_input_layout)
    private val passwordEditText: EditText = itemView.findViewById(R.id.login_mail_password_edit_text)
    private val submitButton: Button = itemView.findViewById(R.id.login_mail_submit_button)
    private val resetPasswordButton: Button = itemView.findViewById(R.id.login_mail_reset_password_button)

    override fun bind(data: LoginAdapter.ItemData) {
        /**
         * Throws ClassCastException if this holder is given another item type.
         */
        data as Data

        descriptionView.visibility = if (data.isDescriptionEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }

        identifierLayout.visibility = if (data.isIdentifierEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }

        passwordLayout.visibility = if (data.isPasswordEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }

        submitButton.setOnClickListener {
            // The identifier is read from the mail field even when isIdentifierEnabled hides its
            // layout.
            val id = emailEditText.text.toString()
            // When the password field is hidden, an empty string is passed instead of any text it
            // still holds, so the call becomes (id, "").
            val password = if (data.isPasswordEnabled) passwordEditText.text.toString() else ""

            data.loginClickListener.invoke(id, password)
        }

        /**
         * When the button is hidden, no new listener is set, but the GONE button cannot be tapped.
         */
        if (data.isResetPasswordVisible) {
            resetPasswordButton.visibility = View.VISIBLE
            resetPasswordButton.setOnClickListener {
                val id = emailEditText.text.toString()

                // A null callback makes the tap do nothing.
                data.resetPasswordClickListener?.invoke(id)
            }
        } else {
            resetPasswordButton.visibility = View.GONE
        }
    }
}
