package uk.co.lanbetro.core.helpers

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import uk.co.lanbetro.core.theme.Theme

class AppUpdatedHelper(context: Context) {

    private val context : Context

    private val prefs = "AppUpdatedHelper"
    private val prefLastInstalledVersion = "lastInstalledVersion"
    private val prefLastInstalledVersionCode = "lastInstalledVersionCode"


    init {
        // Holding the application context means this helper never retains an Activity passed in.
        this.context = context.applicationContext
    }


    /**
     * Returns true if no version has been stored yet or the stored version differs from the installed one
     */
    fun isAppUpdated(): Boolean {
        val lastInstalledVersion = lastInstalledVersion()
        val wasUpdated = lastInstalledVersion == null || lastInstalledVersion != appVersion()
        return wasUpdated
    }


    private fun appVersion(): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28; older releases use the Int versionCode. Both
        // are compared as a String with the stored value.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }
        return versionCode
    }


    /**
     * Returns false when the theme sets no threshold. A missing stored value reads as 0, so a
     * first run clears whenever the threshold is 0 or more.
     */
    fun isClearUpdatesMandatory(): Boolean {
        if (Theme.getInstance().has("modules.updater.clear_content_if_updating")) {
            // Clearing is mandatory if the previously installed version code is at or below the configured one
            val previousVersionCode = try {
                context.getSharedPreferences(prefs, Context.MODE_PRIVATE)!!.getInt(prefLastInstalledVersionCode, 0)
            } catch (e: Exception) { 0 }

            return (previousVersionCode <= Theme.getInstance().getInt("modules.updater.clear_content_if_updating"))
        }

        return false
    }


    /**
     * Until this is called, isAppUpdated keeps returning true on every launch.
     */
    fun storeCurrentAppVersion() {
        val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        sharedPreferences!!.edit {
            // The version code is also stored as an Int
            putString(prefLastInstalledVersion, appVersion())
            putInt(prefLastInstalledVersionCode, appVersion().toLong().toInt())
        }
    }


    private fun lastInstalledVersion(): String? {
        val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        return try {
            sharedPreferences!!.getString(prefLastInstalledVersion, null)
        } catch (e: ClassCastException) {
            // The value may have been stored as an Int rather than a String
            sharedPreferences!!.getInt(prefLastInstalledVersion, 0).toString()
        }
    }

}
