/*
 * Gives views the theme's selectable-item background and walks a view tree depth-first, parent
 * before children.
 */
package com.pribelix.dbnc.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

fun View.setBackgroundRipple(context: Context) {
    context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).let {
        background = it.getDrawable(0)
        it.recycle()
    }
}

fun View.dfs(block: (View) -> Boolean) {
    // A false result from block skips that view's whole subtree.
    if (block(this) && this is ViewGroup) {
        for (child in children) {
            child.dfs(block)
        }
    }
}
