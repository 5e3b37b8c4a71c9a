/*
 * Packs the existing regular files of srcFiles into one zip at zipPath, each a top-level entry
 * under its bare name; any exception is logged and gives false.
 */
package com.vallerex.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipFileUtil {
    /** Zips the existing files of srcFiles into zipPath; false on any error. */
    fun toZip(zipPath: String, srcFiles: List<File>): Boolean {
        return try {
            ZipOutputStream(FileOutputStream(zipPath)).use { zip ->
                for (file in srcFiles.filter { it.isFile }) {
                    // Equal names from different folders make a duplicate entry, which the zip
                    // stream rejects by throwing.
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            LogUtils.e("ZipFileUtil", "toZip: ${e.message}")
            false
        }
    }
}
