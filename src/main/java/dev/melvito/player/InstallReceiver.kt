package dev.melvito.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Delivers install session outcomes to the app updater or the plugin installer. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status is read as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Returns early, so neither callback fires until a later broadcast brings a final status.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Show the system confirmation screen to the user.
            context.startActivity(
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ?: return
            )
            return
        }
        // Any target other than "update", including none, goes to the plugin installer as a
        // success flag.
        when (intent.getStringExtra(ApkInstaller.EXTRA_TARGET)) {
            ApkInstaller.UPDATE -> AppUpdater.onInstalled?.invoke(status)
            else -> PluginInstaller.onResult?.invoke(status == PackageInstaller.STATUS_SUCCESS)
        }
    }
}
