package dev.melvito.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.InputStream

/**
 * Installs an APK through [PackageInstaller]. The caller supplies the stream.
 */
object ApkInstaller {
    const val PLUGIN = "plugin"
    const val UPDATE = "update"

    /** Extra on the result broadcast naming the installed target. */
    const val EXTRA_TARGET = "dev.melvito.player.INSTALL_TARGET"

    /**
     * Stream [open] into a full-install session for [packageName].
     *
     * [silent] requests `USER_ACTION_NOT_REQUIRED`; otherwise the user is asked
     * to confirm. On failure the session is abandoned and `false` is returned.
     */
    fun install(
        context: Context,
        packageName: String,
        /** Asset within the session, e.g. `base.apk`. */
        target: String,
        silent: Boolean,
        /** Size of this asset, or -1 if unknown. */
        length: Long = -1L,
        open: () -> InputStream,
    ): Boolean = runCatching {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(packageName)
            // Size is set only when known; -1 and 0 leave it unset.
            if (length > 0) setSize(length)
            setRequireUserAction(
                if (silent) PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                else PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
            )
        }
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                session.openWrite(target, 0, length).use { out ->
                    open().use { it.copyTo(out) }
                    // Flush the written bytes to disk before the session is committed.
                    session.fsync(out)
                }
                val intent = Intent(context, InstallReceiver::class.java)
                    .putExtra(EXTRA_TARGET, target)
                // The session id as request code keeps each session's broadcast distinct.
                // FLAG_UPDATE_CURRENT replaces extras if the id is reused.
                val pending = PendingIntent.getBroadcast(
                    context, id, intent,
                    // Mutable: the installer fills in the result extras.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // Abandon errors are swallowed so the original exception is rethrown and the call
            // returns false.
            runCatching { installer.abandonSession(id) }
            throw e
        }
        // Commit only submits the session, so true means submitted; the install outcome arrives
        // later at InstallReceiver.
        Unit
    }.isSuccess
}
