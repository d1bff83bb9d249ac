/*
 * Checks FileUtil's single-file helpers (digest, name, suffix, size) and its tree move and delete
 * against real files. Each test works in its own new temporary directory, so nothing carries over
 * from one test to the next.
 */
package com.alletia.meemo.utils

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {
    @Test
    fun md5NamesAndSizes() {
        val dir = Files.createTempDirectory("fu").toFile()
        val f = File(dir, "a.tar.gz").apply { writeText("hello") }
        // The expected value is the lowercase hex MD5 of the five bytes just written.
        assertEquals("5d41402abc4b2a76b9719d911017c592", FileUtil.getFileMd5(f.path))
        // A path that doesn't exist gives null rather than throwing. This overload takes a File,
        // where the line above passes a path string.
        assertNull(FileUtil.getFileMd5(File(dir, "none")))
        assertEquals("a.tar.gz", FileUtil.getFileName(f.path))
        // Only the text after the last dot counts, so a double extension yields its last part. A
        // name without a dot yields the empty string.
        assertEquals("gz", FileUtil.getFileSuffix(f.path))
        assertEquals("", FileUtil.getFileSuffix("noext"))
        assertEquals(5L, FileUtil.getFileSize(f.path))
        // An empty path gives a size of 0, not an error.
        assertEquals(0L, FileUtil.getFileSize(""))
    }

    @Test
    fun moveAndDeleteTrees() {
        val tmp = Files.createTempDirectory("fu").toFile()
        File(tmp, "t/sub").mkdirs()
        File(tmp, "t/x").writeText("1")
        File(tmp, "t/sub/y").writeText("2")
        File(tmp, "f").mkdirs()
        File(tmp, "f/x").writeText("old")
        // The destination already holds an x with other text. The move must overwrite it and carry
        // the nested folder along. It must also leave nothing of the source's subfolder behind.
        FileUtil.moveFilesToFinalDirectory(File(tmp, "t").path, File(tmp, "f").path)
        assertEquals("1", File(tmp, "f/x").readText())
        assertEquals("2", File(tmp, "f/sub/y").readText())
        assertFalse(File(tmp, "t/sub").exists())
        FileUtil.deleteFile(File(tmp, "f"))
        assertFalse(File(tmp, "f").exists())
        // deleteFile removes the folder with its contents but leaves the parent that held it.
        assertTrue(tmp.exists())
    }
}
