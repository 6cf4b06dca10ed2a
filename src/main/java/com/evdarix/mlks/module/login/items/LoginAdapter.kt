/*
 * Builds the view holders for the login list. Each item Data class passes its own layout resource
 * as the view type, so onCreateViewHolder inflates that layout directly and then picks the
 * matching holder class, which does its own binding.
 */
package com.evdarix.mlks.module.login.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evdarix.components.recyclerview.BaseAdapter
import com.evdarix.mlks.R

class LoginAdapter(items: List<ItemData>) : BaseAdapter<LoginAdapter.ItemData>(items.toMutableList()) {

    abstract class ViewHolder(itemView: View) : BaseAdapter.ViewHolder<ItemData>(itemView)

    abstract class ItemData(viewType: Int) : BaseAdapter.ItemData(viewType)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseAdapter.ViewHolder<ItemData> {
        val layoutInflater = LayoutInflater.from(parent.context)

        val itemView = layoutInflater.inflate(viewType, parent, false)

        /**
         * A layout that is not handled below throws, so each new item Data class needs a branch
         * here.
         */
        return when (viewType) {
            R.layout.login_mail_view -> {
                LoginMailItem(
                    itemView
                )
            }
            R.layout.login_section_view -> {
                LoginSectionItem(itemView)
            }
            R.layout.login_link_view -> {
                LoginLinkItem(itemView)
            }
            else -> throw RuntimeException("LoginAdapter: onCreateViewHolder: error: item not recognized: $viewType")
        }
    }
}
