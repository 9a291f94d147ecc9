/*
 * Runs site scripts through a bound JsSandboxService, relaying calls over binder. bind connects
 * lazily, reusing the remote while its binder is alive, otherwise dropping the stale connection
 * and waiting up to ten seconds for a new one. call passes the site key, jar, api, method, JSON
 * args and a host callback, turning remote failures into IOException and sentinel results into
 * errors.
 */
package dev.melvito.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException

import dev.melvito.vod.Site

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray

class JsSandbox(private val context: Context) {

    @Volatile private var remote: IJsSandbox? = null
    private var connection: ServiceConnection? = null

    /**
     * Synchronized so concurrent callers share one binding, though a caller waiting on the latch
     * holds the lock, stalling others for up to ten seconds.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    private fun bind(): IJsSandbox {
        // Reuse the bound service only while it's alive — if its process crashed, we must rebind.
        remote?.takeIf { it.asBinder().isBinderAlive }?.let { return it }
        // Drop the stale connection so a fresh process is bound.
        connection?.let { runCatching { context.unbindService(it) } }
        remote = null
        val ready = CountDownLatch(1)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                remote = IJsSandbox.Stub.asInterface(binder)
                ready.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName) {
                remote = null
            }
        }
        connection = conn
        val bound = context.bindService(Intent(context, JsSandboxService::class.java), conn, Context.BIND_AUTO_CREATE)
        if (!bound) error("sandbox unavailable")
        // await throws InterruptedException if the calling thread is interrupted.
        if (!ready.await(10, TimeUnit.SECONDS)) error("sandbox did not start")
        return remote ?: error("sandbox unavailable")
    }

    @Throws(java.io.IOException::class, InterruptedException::class)
    fun call(site: Site, method: String, args: JSONArray, host: IJsHost): String {
        val jar = site.ext.substringBefore('\n')
        // Unlike JarEngine, api here keeps everything after the first newline, including any later
        // lines.
        val api = site.ext.substringAfter('\n')
        // A script error comes back as a string with the sentinel prefix; a remote failure
        // is rethrown as IOException.
        val raw = try {
            bind().call(site.key, jar, api, method, args.toString(), host)
        } catch (e: RemoteException) {
            // Clearing the remote forces the next call to bind afresh.
            remote = null
            throw java.io.IOException("sandbox stopped", e)
        }
        // error throws IllegalStateException carrying the script's message without the prefix.
        if (raw.startsWith(JsSandboxService.ERR)) error(raw.removePrefix(JsSandboxService.ERR))
        return raw
    }
}
