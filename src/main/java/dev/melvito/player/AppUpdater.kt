/*
 * Checks a remote update manifest for newer releases of this app and of the plugin package, then
 * downloads, verifies and installs them. check() fetches, parses and persists the manifest with
 * the check time, and latest and pluginLatest compare it with installed version codes. start()
 * downloads each pending release into a no-backup cache named by its hash, then asks for install
 * permission or calls installNext(). installNext() checks each file's package, version and signers
 * before handing it to the installer. Installer results return through onInstalled into
 * installed(), which advances the queue or records a failure in the observable step and error
 * state.
 */
package dev.melvito.player

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.melvito.vod.MediaRules
import dev.melvito.vod.UpdateManifest
import dev.melvito.vod.UpdateRelease
import dev.melvito.vod.Updates

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.tls.OkHostnameVerifier

class AppUpdater(private val app: Application, private val scope: CoroutineScope) {
  companion object {
    /**
     * Static hook that forwards an installer status into the updater; each constructed instance
     * overwrites it in init, so only the latest instance receives results.
     */
    @Volatile
    var onInstalled: ((Int) -> Unit)? = null
  }

  private val prefs = app.getSharedPreferences("updates", Application.MODE_PRIVATE)
  val installedCode = 20L

  var auto by mutableStateOf(prefs.getBoolean("auto", true)); private set
  var checkedAt by mutableLongStateOf(prefs.getLong("checked_at", 0)); private set
  var checking by mutableStateOf(false); private set
  var checkFailed by mutableStateOf(prefs.getBoolean("check_failed", false)); private set
  /**
   * The stored raw text is parsed again here, so a saved manifest that no longer passes parse()
   * loads as null.
   */
  var manifest by mutableStateOf(prefs.getString("manifest", null)?.let { parse(it) }); private set
  var step by mutableStateOf(UpdateStep.IDLE); internal set
  var error by mutableStateOf<UpdateError?>(null); private set
  var progress by mutableFloatStateOf(0f); private set
  var current by mutableStateOf<UpdateRelease?>(null); internal set
  var requiredSeen by mutableStateOf(false)
  var errorCode = 0; private set
  private var job: Job? = null
  internal val fixture = false
  /**
   * Releases already downloaded and hash-checked, waiting to be installed in order; fail() empties
   * it so no later file is installed after an error.
   */
  internal var queue = ArrayDeque<Pair<UpdateRelease, File>>()
  /**
   * The getter recreates the directory on every access, so callers never see it missing.
   */
  private val dir get(): File = File(app.noBackupFilesDir, "updates").apply { mkdirs() }

  init {
    onInstalled = { status -> scope.launch { installed(status) } }
    // Remove cached downloads that belong to no pending release.
    scope.launch(Dispatchers.IO) {
      // Runs before any new check, so it uses the manifest restored from preferences; a file is
      // kept when its name starts with the hash of a pending release, covering both the .apk and
      // the .part form.
      val live = listOfNotNull(latest, pluginLatest).map { it.sha256 }
      dir.listFiles()?.filter { f -> live.none { f.name.startsWith(it) } }?.forEach { it.delete() }
    }
  }

  fun updateAuto(on: Boolean) {
    auto = on
    prefs.edit().putBoolean("auto", on).apply()
  }

  val latest: UpdateRelease? get() = manifest?.app?.takeIf { Updates.newer(installedCode, it) }
  /**
   * A null code means the plugin is not installed, so the plugin is only ever updated, never
   * installed fresh.
   */
  val pluginLatest: UpdateRelease? get() = manifest?.plugin?.takeIf { val c = pluginCode(); c != null && Updates.newer(c, it) }
  val hasUpdate: Boolean get() = latest != null || pluginLatest != null
  val required: Boolean get() = latest?.let { Updates.required(installedCode, it) } == true
  val busy: Boolean get() = step == UpdateStep.DOWNLOADING ||
    step == UpdateStep.VERIFYING || step == UpdateStep.PERMISSION || step == UpdateStep.INSTALLING

  private fun parse(s: String): UpdateManifest? {
    val m = Updates.parse(s, "https://dl.lumiro.example/android/stable.json") ?: return null
    // A manifest for another package is rejected whole, while a plugin entry naming the wrong
    // package is only dropped.
    if (m.app.packageName != app.packageName) return null
    return m.copy(plugin = m.plugin?.takeIf { it.packageName == SpiderPlugin.PACKAGE })
  }

  private fun pluginCode(): Long? = runCatching {
    app.packageManager.getPackageInfo(SpiderPlugin.PACKAGE, 0).longVersionCode
  }.getOrNull()

  /**
   * Handles a return from the permission screen: the install resumes if permission was granted,
   * otherwise it fails. The periodic check then runs if due.
   */
  fun resume() {
    if (step == UpdateStep.PERMISSION) {
      if (app.packageManager.canRequestPackageInstalls()) installNext()
      else fail(UpdateError.PERMISSION)
    }
    if (Updates.checkDue(auto, checkedAt, System.currentTimeMillis())) check()
  }

  fun check() {
    // Guards against overlapping fetches, since the flag is set before the coroutine starts.
    if (checking) return
    checking = true
    scope.launch {
      // Any fetch error, including a policy rejection or an oversized body, becomes null and is
      // recorded as checkFailed.
      val raw = withContext(Dispatchers.IO) { runCatching { fetchManifest() }.getOrNull() }
      val m = raw?.let { parse(it) }
      checking = false
      checkedAt = System.currentTimeMillis()
      checkFailed = m == null
      if (m != null) manifest = m
      // The inner apply is Kotlin's scope function that conditionally adds the manifest, and the
      // final apply() writes the editor asynchronously. A failed check keeps the previously saved
      // manifest.
      prefs.edit()
        .putLong("checked_at", checkedAt)
        .putBoolean("check_failed", checkFailed)
        .apply { if (m != null) putString("manifest", raw) }
        .apply()
    }
  }

  fun start() {
    // The step turns to downloading only once the job runs, so a job already started counts too.
    if (busy || job?.isActive == true) return
    // The plugin release goes ahead of the app release, so it is downloaded and installed first.
    val queued = listOfNotNull(pluginLatest, latest)
    if (queued.isEmpty()) return
    error = null
    job = scope.launch {
      try {
        val verified = ArrayList<Pair<UpdateRelease, File>>()
        // Every release is downloaded and verified before any install begins, so a failed download
        // leaves nothing half-installed.
        for (r in queued) {
          current = r
          verified.add(r to withContext(Dispatchers.IO) { download(r) })
        }
        queue = ArrayDeque(verified)
        if (!app.packageManager.canRequestPackageInstalls()) {
          step = UpdateStep.PERMISSION
          PluginInstaller(app).askPermission()
        } else installNext()
      } catch (e: UpdateFailure) {
        fail(e.error)
      } catch (e: CancellationException) {
        // Rethrown so that cancelling the job is not reported as a download failure.
        throw e
      } catch (_: Exception) {
        fail(UpdateError.DOWNLOAD)
      }
    }
  }

  fun dismiss() {
    // Only the terminal states can be cleared, so a dismiss during a running update does nothing.
    if (step != UpdateStep.FAILED && step != UpdateStep.DONE) return
    step = UpdateStep.IDLE
    error = null
  }

  private fun fail(e: UpdateError, code: Int = 0) {
    error = e
    // Nonzero only for installer statuses without a dedicated error, where it keeps the raw
    // status.
    errorCode = code
    step = UpdateStep.FAILED
    queue.clear()
  }

  internal fun installNext() {
    // An empty queue means every file was installed, so the update ends in DONE.
    val (r, file) = queue.removeFirstOrNull() ?: run {
      step = UpdateStep.DONE
      return
    }
    current = r
    step = UpdateStep.INSTALLING
    scope.launch {
      val rejection = withContext(Dispatchers.IO) { inspect(r, file) }
      if (rejection != null) {
        file.delete()
        fail(rejection)
        return@launch
      }
      val ok = withContext(Dispatchers.IO) {
        // A true result only means the file was handed to the installer; the outcome arrives later
        // through installed().
        ApkInstaller.install(app, r.packageName, ApkInstaller.UPDATE, true, file.length()) {
          FileInputStream(file)
        }
      }
      if (!ok) fail(UpdateError.INSTALL)
    }
  }

  internal fun installed(status: Int) {
    // Statuses arriving outside an install, such as after a failure, are ignored.
    if (step != UpdateStep.INSTALLING) return
    when (status) {
      PackageInstaller.STATUS_SUCCESS -> {
        // The installed file is removed, then the next queued file is installed, so finishing the
        // queue ends in DONE.
        current?.let { File(dir, "${it.sha256}.apk").delete() }
        installNext()
      }
      PackageInstaller.STATUS_FAILURE_ABORTED -> fail(UpdateError.CANCELLED)
      PackageInstaller.STATUS_FAILURE_STORAGE -> fail(UpdateError.STORAGE)
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> fail(UpdateError.INCOMPATIBLE)
      PackageInstaller.STATUS_FAILURE_CONFLICT -> fail(UpdateError.SIGNATURE)
      else -> fail(UpdateError.INSTALL, status)
    }
  }

  internal fun inspect(r: UpdateRelease, file: File): UpdateError? {
    val pm = app.packageManager
    val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
      ?: return UpdateError.INVALID
    // For example, a file whose version code differs from the manifest's is INVALID even if its
    // hash matched.
    if (archive.packageName != r.packageName ||
      archive.longVersionCode != r.versionCode
    ) return UpdateError.INVALID
    val ours = inspectSigners(archive)
    val theirs = inspectSigners(run {
      runCatching { pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES) }.getOrNull()
    })
    // Acceptance needs at least one certificate shared between the file's signers and the signers
    // of this running app; an empty set on either side yields SIGNATURE.
    return if (ours.isNotEmpty() && theirs.isNotEmpty() && ours.intersect(theirs).isNotEmpty()) null
    else UpdateError.SIGNATURE
  }

  private fun inspectSigners(info: PackageInfo?): Set<String> {
    val si = info?.signingInfo ?: return emptySet()
    // When there is a single signer, its rotation history is added, so a file signed with an older
    // or newer key in that lineage can still match.
    val signers = (si.apkContentsSigners?.toList().orEmpty() +
      if (si.hasMultipleSigners()) emptyList()
      else si.signingCertificateHistory?.toList().orEmpty())
    return signers.map { it.toCharsString() }.toSet()
  }

  private val client: OkHttpClient by lazy {
    RemoteMedia(fixture, true).client.newBuilder()
      .sslSocketFactory(StrictTls.sockets, StrictTls.trust)
      .hostnameVerifier(OkHostnameVerifier)
      .addNetworkInterceptor { chain ->
        val url = chain.request().url
        // With fixture fixed to false, any plain-HTTP request, including one reached through a
        // redirect, is refused at the network layer.
        if (!url.isHttps && !(fixture && MediaRules.isFixture(url.toString())))
          throw PolicyDenied()
        chain.proceed(chain.request())
      }
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }

  private fun request(url: String) = Request.Builder()
    .url(url)
    .header("User-Agent", "Lumiro")
    .header("Cache-Control", "no-cache")

  private fun fetchManifest(): String {
    client.newCall(request("https://dl.lumiro.example/android/stable.json").build()).execute().use { resp ->
      if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
      val body = resp.body ?: throw IOException("empty")
      // The declared length is checked first, but a body without a length reports -1, hence the
      // second check.
      if (body.contentLength() > 64 * 1024) throw IOException("too large")
      val source = body.source()
      // request() returns true only if more than 64 KiB can be buffered; when false the whole body
      // already sits in the buffer, so reading the buffer returns all of it.
      if (source.request(64 * 1024 + 1L)) throw IOException("too large")
      return source.buffer.readUtf8()
    }
  }

  internal suspend fun download(r: UpdateRelease): File {
    val final = File(dir, "${r.sha256}.apk")
    // A cached complete file with matching size and hash is reused without any network access.
    if (final.length() == r.size && sha256(final) == r.sha256) return final
    final.delete()
    // A partial file at least as long as the expected size is discarded and fetched again rather
    // than verified.
    val tmp = File(dir, "${r.sha256}.part").also { if (it.length() >= r.size) it.delete() }
    step = UpdateStep.DOWNLOADING
    // Example: with size 1000 and a 400-byte .part, progress starts at 0.4 and the request asks
    // for bytes=400-.
    progress = tmp.length().toFloat() / r.size
    var done = tmp.length()
    val req = request(r.url)
    if (done > 0) req.header("Range", "bytes=$done-")
    try {
      client.newCall(req.build()).execute().use { resp ->
        when (resp.code) {
          200, 206 -> Unit
          else -> throw UpdateFailure(UpdateError.DOWNLOAD)
        }
        // A 200 reply to a Range request carries the whole file, so the stream then truncates the
        // part file and counting restarts at zero.
        val resume = resp.code == 206 && done > 0
        val body = resp.body ?: throw UpdateFailure(UpdateError.DOWNLOAD)
        FileOutputStream(tmp, resume).use { out ->
          if (!resume) done = 0
          val buf = ByteArray(64 * 1024)
          body.byteStream().use { input ->
            while (true) {
              // Lets a cancelled job stop between reads instead of draining the whole body.
              currentCoroutineContext().ensureActive()
              val n = input.read(buf)
              if (n < 0) break
              done += n
              // Receiving more bytes than declared marks the file as wrong, and the catch below
              // deletes the part file so no resume builds on it.
              if (done > r.size) throw UpdateFailure(UpdateError.HASH)
              out.write(buf, 0, n)
              progress = done.toFloat() / r.size
            }
          }
        }
      }
    } catch (e: UpdateFailure) {
      if (e.error == UpdateError.HASH) tmp.delete()
      throw e
    } catch (_: IOException) {
      throw UpdateFailure(UpdateError.DOWNLOAD)
    }
    // A short file is kept, so the next start() resumes it with a Range request.
    if (tmp.length() < r.size) throw UpdateFailure(UpdateError.DOWNLOAD)
    step = UpdateStep.VERIFYING
    if (sha256(tmp) != r.sha256) {
      tmp.delete()
      throw UpdateFailure(UpdateError.HASH)
    }
    if (!tmp.renameTo(final)) throw UpdateFailure(UpdateError.STORAGE)
    return final
  }

  private fun sha256(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { input ->
      val buf = ByteArray(64 * 1024)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        md.update(buf, 0, n)
      }
    }
    // Lowercase hex, compared as a plain string, so a manifest hash only matches in that same
    // form.
    return md.digest().joinToString("") { "%02x".format(it) }
  }
}
