package com.pelnorix.v2.sdk.utils

import java.io.File

object FileUtils {

    /** Scratch folder for the track upload files, under the temp dir (the app cache on Android). */
    val tracksDir: String = File(System.getProperty("java.io.tmpdir"), "tracks").absolutePath

    fun createFile(dir: String, name: String, content: String): File {
        val file = createFile(dir, name)
        file.writeText(content)
        return file
    }

    /**
     * Makes dir when missing and creates the file name in it.
     */
    fun createFile(dir: String, name: String): File {
        val folder = File(dir)
        folder.mkdirs()
        val file = File(folder, name)
        file.createNewFile()
        return file
    }
}
