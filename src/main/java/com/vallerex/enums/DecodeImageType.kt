package com.vallerex.enums

/**
 * How the holder's photo is handled. codeTypeName is sent as the "type" of the DN message
 * (SocketSendData.cmdDn, whose default "dn2" is the LOCAL_DECODE one).
 */
enum class DecodeImageType(val codeType: Int = -1, val codeTypeName: String = "") {
    NO_IMAGE(0, "dn1"),
    LOCAL_DECODE(1, "dn2"),
    SERVER_DECODE(2, "dn3");
}
