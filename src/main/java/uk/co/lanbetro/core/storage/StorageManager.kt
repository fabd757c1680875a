/*
 * Selects, caches and persists the app's external files directory, and can move its contents
 * between the built-in and removable volumes. getDir resolves the directory from the saved
 * preference first, then from the first non-removable volume, then from the first external files
 * entry. The two move methods check the write permission and find both volumes, then copy on a
 * background coroutine. Only when the copy succeeds is the source emptied. Their callbacks clear
 * the cached directory and save the new path, so the next getDir call re-reads the preference.
 */
package uk.co.lanbetro.core.storage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pub.devrel.easypermissions.EasyPermissions

object StorageManager {

    private const val PREFS = "StorageManager"
    private const val PREF = "CUR_STORAGE"
    private const val RC_PERM = 2000


    /**
     * Cached result of getDir; it is reset only by the move callbacks.
     */
    private var dir : File? = null

    fun getDir(context: Context): File? {
        if (dir == null) {
            // A saved path whose directory no longer exists, such as an unmounted card, is
            // dropped, and the fallbacks below are used.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF, null)?.also { path ->
                dir = File(path)
                val exists = dir!!.exists()
                if (!exists) dir = null
            }
            if (dir == null) {
                dir = getAvailableStorage(context).find { !it.isRemovable }?.path
                if (dir == null) {
                    // This can still be null, so callers must handle a null directory.
                    dir = ContextCompat.getExternalFilesDirs(context, null).firstOrNull()
                }
            }
        }

        return dir
    }

    fun getCurrentStorage(context: Context) : Storage? {
        return getDir(context)?.let { storageFromDir(context, it) }
    }

    fun getAvailableStorage(context: Context): List<Storage> {
        val storageList = ArrayList<Storage>()
        // getExternalFilesDirs returns null entries for volumes that are not mounted, so those
        // entries are skipped.
        ContextCompat.getExternalFilesDirs(context, null).filterNotNull().forEach { dir ->
            storageFromDir(context, dir)?.also { storageList.add(it) }
        }
        return storageList
    }

    private fun storageFromDir(context: Context, dir: File): Storage {
        val isExtRemovable = Environment.isExternalStorageRemovable(dir)
        val name = if (isExtRemovable) "Removable" else "Built-in"
        return Storage(name, dir, dir.freeSpace, isExtRemovable)
    }

    fun moveFilesToRemovableStorage(context: Context, completion: (Boolean) -> Unit) {
        if (!hasPermission(context)) return completion(false)

        val available = getAvailableStorage(context)
        val internal = available.find { !it.isRemovable }
        val removable = available.find { it.isRemovable }
        if (internal == null || removable == null) return completion(false)

        // The cache and the preference are updated in the callback, which runs on the main thread
        // after the background copy ends.
        moveFiles(context, internal.path, removable.path) {
            dir = null
            updatePathInPrefs(context, removable.path.absolutePath)
            completion(it)
        }
    }

    fun moveFilesFromRemovableStorage(context: Context, completion: (Boolean) -> Unit) {
        if (!hasPermission(context)) return completion(false)

        val available = getAvailableStorage(context)
        val internal = available.find { !it.isRemovable }
        val removable = available.find { it.isRemovable }
        if (internal == null || removable == null) return completion(false)

        moveFiles(context, removable.path, internal.path) {
            dir = null
            updatePathInPrefs(context, internal.path.absolutePath)
            completion(it)
        }
    }

    private fun updatePathInPrefs(context: Context, path: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF, path).apply()
    }

    private fun moveFiles(context: Context, source: File, destination: File, completion: (Boolean) -> Unit) {
        if (!hasPermission(context)) return completion(false)
        // The copy and delete run off the main thread, because whole directory trees can take a
        // long time to copy.
        GlobalScope.launch {
            var success = false
            if (copyDirectory(source, destination)) {
                // The source is emptied only after a full copy, so a failed copy leaves the
                // original files in place.
                clearDirectory(source)
                success = true
            }
            // Report the result on the main thread
            GlobalScope.launch(Dispatchers.Main) {
                completion(success)
            }
        }
    }

    private fun clearDirectory(dir: File) {
        // Only the children are deleted, so the source directory itself stays.
        dir.list().forEach {
            File(dir, it).deleteRecursively()
        }
    }

    private fun copyDirectory(from: File, to: File): Boolean {
        return try {
            // Existing files at the destination are overwritten, and any IOException turns into a
            // false result.
            from.copyRecursively(to, true)
            true
        } catch (e: IOException) {
            false
        }
    }

    fun hasPermission(context: Context): Boolean =
        EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Returns true only when a permission prompt was shown; the answer reaches the activity under
     * RC_PERM.
     */
    fun requestPermissionIfNeeded(activity: Activity): Boolean {
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(activity, "PERMISSION", RC_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return true
        }
        return false
    }
}
