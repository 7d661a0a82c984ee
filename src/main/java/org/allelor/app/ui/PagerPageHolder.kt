/*
 * Holds a page's ViewGroup as a RecyclerView view holder, with no added state.
 */
package org.allelor.app.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class PagerPageHolder(group: ViewGroup) : RecyclerView.ViewHolder(group)
