/*
 * Uploads one file to S3 with credentials from a Cognito identity pool, both in US_EAST_2, and
 * builds a new provider and client on each call. The folder names are joined onto the bucket
 * argument and the file name becomes the key. For example, Logs, Android and a device id give
 * bucketName/Logs/Android/<deviceId>, holding the archive. putObject blocks the calling thread
 * until the upload finishes.
 */
package com.pelnorix.v2.sdk.utils

import android.content.Context

import com.pelnorix.logging.sdkamazonaws.auth.CognitoCachingCredentialsProvider
import com.pelnorix.logging.sdkamazonaws.regions.Region
import com.pelnorix.logging.sdkamazonaws.regions.Regions
import com.pelnorix.logging.sdkamazonaws.services.s3.AmazonS3Client
import com.pelnorix.logging.sdkamazonaws.services.s3.model.PutObjectRequest

import java.io.File

object S3Publisher {
    fun publish(context: Context, file: File, identityPool: String, bucketName: String, folderName: String, subfolderName1: String, subfolderName2: String) {
        val credentialsProvider = CognitoCachingCredentialsProvider(
            context,
            identityPool,
            Regions.US_EAST_2
        )
        val s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2))
        val put = PutObjectRequest(bucketName + "/" + folderName + "/" + subfolderName1 + "/" + subfolderName2, file.name, file)
        s3Client.putObject(put)
    }
}
