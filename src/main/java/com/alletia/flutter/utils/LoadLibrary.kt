/*
 * Rewrites the loader's private path list by reflection, in two steps. First the directory list
 * gets the folder at its front. Then the search elements are rebuilt from that list plus the
 * system directories, so they match the new order.
 */
package com.alletia.flutter.utils

import java.io.File
import java.lang.reflect.Field

/**
 * Adds a folder to a class loader's native library search path, in front of the folders it
 * already has, so System.loadLibrary finds the libraries placed there (BaseDexClassLoader's
 * pathList).
 */
object LoadLibrary {

    @JvmStatic
    fun installNativeLibraryPath(classLoader: ClassLoader, folder: File) {
        // !! throws if the loader has no pathList value.
        val pathList = findField(classLoader, "pathList").get(classLoader)!!
        val dirsField = findField(pathList, "nativeLibraryDirectories")
        @Suppress("UNCHECKED_CAST")
        val dirs = ArrayList(dirsField.get(pathList) as List<File>)
        // Removing first keeps the folder listed once: installing it twice still leaves it only at
        // index 0.
        dirs.removeAll { it == folder }
        dirs.add(0, folder)
        dirsField.set(pathList, dirs)

        @Suppress("UNCHECKED_CAST")
        val all = ArrayList<File>(dirs).apply {
            addAll(findField(pathList, "systemNativeLibraryDirectories").get(pathList) as List<File>)
        }
        val makePathElements = pathList.javaClass.getDeclaredMethod("makePathElements", List::class.java)
        makePathElements.isAccessible = true
        findField(pathList, "nativeLibraryPathElements").set(pathList, makePathElements.invoke(pathList, all))
    }

    private fun findField(obj: Any, name: String): Field {
        // Walks up the superclasses because the field may be declared above the object's own
        // class; if none has it, NoSuchFieldException is thrown.
        var cls: Class<*>? = obj.javaClass
        while (cls != null) {
            try {
                return cls.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                cls = cls.superclass
            }
        }
        throw NoSuchFieldException("$name in ${obj.javaClass}")
    }
}
