package dev.melvito.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream

/**
 * Plugin availability and updates, based on the APK bundled in the app's assets. Installs go
 * through [ApkInstaller]; [onResult] receives the install result.
 */
class PluginInstaller(private val context: Context) {
    private val asset = "plugin/melvito-plugin.apk"

    /**
     * Any failure to open the asset counts as not bundled.
     */
    fun bundled(): Boolean = runCatching { context.assets.open(asset).close() }.isSuccess

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun askPermission() {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    @Suppress("DEPRECATION")
    fun updateAvailable(): Boolean {
        // A missing plugin package makes getPackageInfo throw, so an uninstalled plugin never
        // reports an update.
        val installed = runCatching {
            versionOf(context.packageManager.getPackageInfo(SpiderPlugin.PACKAGE, 0))
        }.getOrNull() ?: return false
        val new = copy() ?: return false
        val archive = context.packageManager.getPackageArchiveInfo(new.path, 0) ?: return false
        val ours = versionOf(archive)
        // Strictly newer only; an installed plugin with the same version code is not an update.
        return ours > installed
    }

    private fun versionOf(p: PackageInfo): Long = p.longVersionCode

    /** The bundled plugin copied into cache (apps can't read assets as a path). */
    private fun copy(): File? = runCatching {
        // Keying the copy by the app's last update time forces a fresh copy after an app update,
        // and stale plugin-*.apk copies are deleted first.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        val file = File(context.cacheDir, "plugin-$version.apk")
        if (!file.isFile) {
            context.cacheDir.listFiles { f -> f.name.startsWith("plugin-") }
                ?.forEach { it.delete() }
            context.assets.open(asset).use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
        }
        file
    }.getOrNull()

    /** Installs the bundled plugin through [ApkInstaller]. */
    fun install(): Boolean = ApkInstaller.install(context, SpiderPlugin.PACKAGE, ApkInstaller.PLUGIN, false) {
        context.assets.open(asset)
    }

    companion object {
        /** Receives the install result. */
        @Volatile var onResult: ((Boolean) -> Unit)? = null
    }
}
