/*
 * Packs a log directory into one zip archive, uploads it through S3Publisher, then deletes the
 * directory. sendFiles runs the zip, the upload and the delete in that order. If the upload
 * throws, the exception reaches the caller and the files stay on disk for a later attempt.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context

import com.pelnorix.android.tracking.utils.Utils

import java.io.File
import java.io.FileNotFoundException
import java.io.FilenameFilter
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

object S3PublishUtils {

    @JvmStatic
    @Throws(IOException::class)
    fun sendFiles(context: Context, fileDir: File, deviceId: String): Boolean {
        val zipFile: File? = zipFile(context, fileDir)
        if (zipFile != null) {
            S3Publisher.publish(context, zipFile, "YOUR_COGNITO_IDENTITY_POOL_ID", "YOUR_S3_BUCKET_NAME", "Logs", "Android", deviceId)
            delete(fileDir)
            return true
        }
        return false
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Each failure
     * is printed and skipped, so one file that cannot be deleted does not stop the rest.
     */
    fun delete(file: File) {
        if (file.isDirectory) {
            for (child in file.listFiles()!!)
                delete(child)
        }
        try {
            if (!file.delete()) {
                throw FileNotFoundException("Failed to delete file: $file")
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private fun zipFile(context: Context, file: File): File {
        // files to pack into the archive (everything except earlier archives)
        val files = file.listFiles(FilenameFilter { _, name -> !name.endsWith(".zip") })
        val deviceName = Utils.getDeviceName()
        val appVersion = Utils.getAppVersion(context)
        var date = DateUtils.convertTimeToServerFormat(Date().time)

        fun zipFileTime(f: File): Long = f.lastModified()

        // name the archive after the oldest file, shifted by the current minute
        if (files?.isNotEmpty() == true) {
            files.minByOrNull { zipFileTime(it) }?.let {
                // For example, at 14:37 the current minute is 37, so 37 × 60,000 = 2,220,000 ms is
                // added to the oldest file's lastModified before formatting.
                val delta = TimeUnit.MINUTES.toMillis(Calendar.getInstance()[Calendar.MINUTE].toLong())
                date = DateUtils.convertTimeToServerFormat(zipFileTime(it) + delta)
            }
        }

        // The archive is written inside the directory it packs, so the delete in sendFiles removes
        // it along with the logs.
        val name = "$date $appVersion $deviceName.zip"
        val zipFile = File(file.absolutePath, name)
        ZipManager.zip(files, zipFile)
        return zipFile
    }

}
