package com.vallerex.utils

import android.util.Base64
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

object GzipUtils {
    /** Base64 text of GZIP data -> the uncompressed UTF-8 text. */
    fun uncompress(base64Gzip: String): String =
        GZIPInputStream(ByteArrayInputStream(Base64.decode(base64Gzip, Base64.DEFAULT)))
            .use { String(it.readBytes(), Charsets.UTF_8) }
}
