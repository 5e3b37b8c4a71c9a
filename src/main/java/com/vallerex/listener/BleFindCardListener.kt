/*
 * Callback given a found card's kind number and its ID string.
 */
package com.vallerex.listener

interface BleFindCardListener {
    fun onFindCard(cardKind: Int, cardID: String)
}
