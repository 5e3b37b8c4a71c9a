package com.vallerex.listener

interface BleFindCardListener {
    fun onFindCard(param: Int, cardID: String)
}
