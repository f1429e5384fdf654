package com.pelnorix.v2.sdk.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipManager {

    /**
     * Writes zipFile with one entry per file, named by the file name. A null list gives an empty
     * archive.
     */
    fun zip(files: Array<File>?, zipFile: File) {
        ZipOutputStream(FileOutputStream(zipFile)).use { out ->
            files?.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}
