// Stand-in for the repackaged S3 PutObjectRequest (com.pelnorix.logging.sdkamazonaws).
package com.pelnorix.logging.sdkamazonaws.services.s3.model

import java.io.File

class PutObjectRequest(val bucketName: String, val key: String, val file: File)
