package unnamed

import java.nio.charset.Charset

object pp {
    /** The charset of the card data JSON. */
    @JvmField
    val b: Charset = Charsets.UTF_8
}
