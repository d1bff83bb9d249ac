/*
 * Groups stateless file helpers: hashing a file's contents into a lowercase hex MD5 string,
 * deleting or moving whole directory trees, and splitting a path into its name and suffix. For
 * hashing, getFileMd5 streams the file through a digest and hands the raw bytes to
 * bytesToHexString. For moving, moveFilesToFinalDirectory recurses through subdirectories and
 * passes each plain file to moveFile.
 */
package com.alletia.meemo.utils

import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 文件处理工具类
 */
@Suppress("unused")
object FileUtil {

    /**
     * 获取文件MD5
     *
     * @param path 文件路径
     */
    fun getFileMd5(path: String?): String? {

        return getFileMd5(File(path))
    }


    /**
     * Reads the file in 1024-byte chunks, so a large file is never loaded whole. Returns null
     * instead of throwing when the file can't be read or MD5 is unavailable. The finally block
     * closes the stream on every path.
     */
    fun getFileMd5(file: File): String? {
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(file)
            val buffer = ByteArray(1024)
            var len: Int
            val md5: MessageDigest = MessageDigest.getInstance("MD5")
            // read returns -1 at end of file, and len can be smaller than the buffer, so only the
            // first len bytes are fed to the digest.
            while (inputStream.read(buffer).also { len = it } != -1) {
                md5.update(buffer, 0, len)
            }
            return bytesToHexString(md5.digest())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return null

    }

    /**
     * Returns null for an empty array. Each byte becomes two lowercase hex digits, so a 16-byte
     * MD5 digest gives 32 characters.
     */
    private fun bytesToHexString(byteArray: ByteArray?): String? {
        if (byteArray == null || byteArray.isEmpty()) {
            return null
        }
        val sb = StringBuilder()
        for (element in byteArray) {
            // Masking with 255 turns a signed byte such as -1 into 255 ("ff") rather than a
            // negative int. A byte of 10 gives "a", which the zero prefix pads to "0a".
            var hex = Integer.toHexString(255 and element.toInt())
            if (hex.length == 1) {
                sb.append("0")
            }
            sb.append(hex)
        }
        return sb.toString()
    }

    /**
     * 十六进制字符表
     */

    private val HEX_STR = arrayOf(
        "0", "1", "2", "3", "4",
        "5", "6", "7", "8", "9",
        "A", "B", "C", "D", "E",
        "F"
    )

    /**
     * 删除文件或者文件夹
     */
    fun deleteFile(file: File) {

        // Children are deleted before their directory because File.delete does not remove a
        // non-empty directory. If listFiles returns null, the directory delete is still attempted,
        // and no failure is reported.
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files == null) {
                file.delete()
            } else {
                for (subFile in files) {
                    deleteFile(subFile)
                }
                file.delete()
            }
        } else {
            file.delete()
        }


    }

    /**
     * Only '/' counts as a separator. "a/b/c.txt" gives "c.txt", a path without '/' comes back
     * unchanged, and a trailing slash gives an empty string.
     */
    fun getFileName(filePath: String): String {
        val i = filePath.lastIndexOf('/')
        return if (-1 == i) {
            filePath
        } else filePath.substring(i + 1)
    }

    /**
     * Splits at the last '.' anywhere in the path. "a.tar.gz" gives "gz", a path without a dot
     * gives "", and "d.x/file" gives "x/file".
     */
    fun getFileSuffix(filePath: String): String {
        val i = filePath.lastIndexOf('.')
        return if (i >= 0) {
            filePath.substring(i + 1)
        } else ""
    }

    /**
     * An empty path returns 0, and a missing file also gives 0 because File.length returns 0 for
     * it.
     */
    fun getFileSize(filePath: String): Long {
        return if (!TextUtils.isEmpty(filePath)) {
            File(filePath).length()
        } else 0
    }

    /**
     * overwrite = true replaces an existing file at dest, and the source is deleted only after the
     * copy succeeds, because copyTo throws on failure.
     */
    private fun moveFile(src: File, dest: File) {
        // 将文件从源位置复制到目标位置
        src.copyTo(dest, overwrite = true)
        // 删除源文件
        src.delete()
    }

    /**
     * 将临时目录中的文件移动到最终目录
     */
    fun moveFilesToFinalDirectory(tempDirPath: String, finalDirPath: String) {
        val tempDir = File(tempDirPath)
        val finalDir = File(finalDirPath)

        // 检查临时目录是否存在
        if (!tempDir.exists() || !tempDir.isDirectory) {
            println("Temporary directory does not exist or is not a directory")
            return
        }

        // 如果最终目录不存在，则创建它
        if (!finalDir.exists()) {
            finalDir.mkdirs()
        }

        // 遍历临时目录中的所有文件
        tempDir.listFiles()?.forEach { file ->
            val finalFile = File(finalDir, file.name)
            // A subdirectory is merged into the same-named directory under finalDir, and its files
            // overwrite any same-named files already there.
            if (file.isDirectory) {
                // 如果是子目录则递归移动其文件
                moveFilesToFinalDirectory(file.absolutePath, finalFile.absolutePath)
                // 移动完子目录后删除空目录
                file.delete()
            } else {
                // 移动文件
                moveFile(file, finalFile)
            }
        }
    }

}
