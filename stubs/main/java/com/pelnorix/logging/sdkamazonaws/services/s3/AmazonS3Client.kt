// Stand-in for the repackaged S3 client (com.pelnorix.logging.sdkamazonaws), which can't be
// had here. putObject really sends the file by HTTP PUT to <server>/s3/<bucket>/<key>, where
// <server> is the SDK's server setting, the system property "pelnorix.sdk.server" (see
// ApiProvider); the backend stand-in stores it.
package com.pelnorix.logging.sdkamazonaws.services.s3

import com.pelnorix.logging.sdkamazonaws.auth.CognitoCachingCredentialsProvider
import com.pelnorix.logging.sdkamazonaws.regions.Region
import com.pelnorix.logging.sdkamazonaws.services.s3.model.PutObjectRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class AmazonS3Client(credentialsProvider: CognitoCachingCredentialsProvider, region: Region) {

    fun putObject(request: PutObjectRequest) {
        val server = System.getProperty("pelnorix.sdk.server")
            ?: throw IOException("no server set (system property pelnorix.sdk.server)")
        val path = (request.bucketName.split("/") + request.key).joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }
        val connection = URL(server.trimEnd('/') + "/s3/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setFixedLengthStreamingMode(request.file.length())
            connection.outputStream.use { out -> request.file.inputStream().use { it.copyTo(out) } }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("PUT failed, http code==$code")
        } finally {
            connection.disconnect()
        }
    }
}
