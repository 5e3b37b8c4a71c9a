/*
 * Callback for a click, given the clicked view and its position.
 */
package com.vallerex.listener

import android.view.View

interface ItemClickListener {
    fun onClickItem(view: View, position: Int)
}
