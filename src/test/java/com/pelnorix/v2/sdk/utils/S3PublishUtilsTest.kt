package com.pelnorix.v2.sdk.utils

import com.pelnorix.v2.sdk.server.stub.BackendStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class S3PublishUtilsTest {
    private val server = BackendStubServer()

    @After
    fun tearDown() {
        System.clearProperty(BackendStubServer.SERVER_PROPERTY)
        server.stop()
    }

    @Test
    fun logFolderIsZippedAndPutUnderTheDeviceKey() {
        server.start()
        System.setProperty(BackendStubServer.SERVER_PROPERTY, server.baseUrl)
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.filesDir, "logs-test").apply { mkdirs() }
        File(dir, "sdk.log").writeText("line one")

        assertTrue(S3PublishUtils.sendFiles(context, dir, "device-7"))

        val (key, bytes) = server.logFiles.entries.single().toPair()
        assertTrue(key, key.startsWith("YOUR_S3_BUCKET_NAME/Logs/Android/device-7/") && key.endsWith(".zip"))
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            assertEquals("sdk.log", zip.nextEntry!!.name.substringAfterLast("/"))
            assertEquals("line one", String(zip.readBytes()))
        }
        assertFalse(dir.exists())
    }
}
