package com.mitetix.nstation.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The footer row after the last campaign. It binds nothing; the layout is shown as inflated.
 */
internal class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
