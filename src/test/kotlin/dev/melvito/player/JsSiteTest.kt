/*
 * Runs JS sites end to end through CatalogIO and JsSandbox. JsSandboxService is built in-process
 * and registered with the Application's shadow, so a bind receives the service's binder directly.
 * The tests cover a listing, detail and resolve path, an empty script result, a missing runtime
 * module, the response size limit and the fallback to a bundled module. The last test drives the
 * service's IJsSandbox binder directly with a fake IJsHost, to control when requests answer and
 * how a timed-out call is retired.
 */
package dev.melvito.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import dev.melvito.vod.MediaKind
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import dev.melvito.vod.js.EmptyRuleOutput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * A JS site through CatalogIO, JsSandbox and JsSandboxService (bound as the app binds it), on the
 * runtime, rule and pages of stubs/web/js served by the web stand-in of stubs/up.
 */
@RunWith(RobolectricTestRunner::class)
class JsSiteTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Calls through this CatalogIO reach the service that the init block makes bindable.
     */
    private val io = CatalogIO().apply { sandbox = JsSandbox(app) }
    private val service = Robolectric.buildService(JsSandboxService::class.java).create().get()

    init {
        // Registering the binder with the shadow makes bindService on the app hand back this
        // service's binder. The next line makes the connection callback run at once instead of on
        // a later looper pass.
        val binder = service.onBind(Intent(app, JsSandboxService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, JsSandboxService::class.java), binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    /**
     * The runtime address is also the site's address. The last field carries the runtime, then a
     * newline, then the rule.
     */
    private fun site(key: String, rule: String, runtime: String = "$JS/drpy2.min.js") =
        Site(key, key, runtime, true, null, SiteKind.JS, "$runtime\n$rule")

    /**
     * Runs the suspending block to completion and returns what it threw, or null when it returned
     * normally.
     */
    private fun failure(block: suspend () -> Unit): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test fun listsDetailsAndResolves() = runBlocking {
        val site = site("demo", "$JS/demo.js")
        val page = io.page(site)
        assertEquals(listOf("山海之间", "北方来信"), page.movies.map { it.name })
        assertEquals("$JS/pages/m1.html", page.movies[0].id)
        assertEquals("更新至2集", page.movies[0].note)
        val movie = io.page(site, id = page.movies[0].id).movies.single()
        assertEquals("山海之间", movie.name)
        val line = movie.lines.single()
        assertEquals("线路一", line.name)
        assertEquals(listOf("第1集", "第2集"), line.episodes.map { it.title })
        val played = io.resolve(site, line.episodes[1])!!
        assertEquals("https://media.melvito.example/hls/ep2/index.m3u8", played.url)
        assertEquals(MediaKind.HLS, played.kind)
        // The resolved episode carries its own page as the referer header.
        assertEquals("$JS/pages/p2.html", played.headers["referer"])
    }

    @Test fun ruleThatPrintsNothingIsSilent() {
        // A search by word on the demo rule yields no output, which must surface as
        // EmptyRuleOutput rather than as an empty page.
        val error = failure { io.page(site("quiet", "$JS/demo.js"), word = "山海") }
        assertTrue("$error", error is EmptyRuleOutput)
    }

    @Test fun missingRuntimeModuleFails() {
        // The runtime address names drpy3.min.js, and the error reports that module by name.
        val error = failure { io.page(site("gone", "$JS/demo.js", "$JS/drpy3.min.js")) }
        assertTrue("$error", error is IllegalStateException && error.message!!.contains("module unavailable: drpy3.min.js"))
    }

    @Test fun responseOverLimitFails() {
        // An inline rule whose list page is a 4 s video: far over the 25,000 bytes a script may read.
        val rule = "{host:'https://media.melvito.example/mp4/',classes:[{type_id:'x'}],list:'clip.mp4',item:'li'}"
        val error = failure { io.page(site("big", rule)) }
        assertTrue("$error", error is IllegalStateException && error.message!!.contains("size"))
    }

    @Test fun bundledModuleWhenHostLacksIt() {
        // Built from npm into the merged assets (see README); the host has no crypto-js.js.
        val host = object : IJsHost.Stub() {
            override fun request(url: String, options: String) = ""
            // Every module request fails with ERR followed by "module", so the code must come from
            // the service's bundled assets.
            override fun module(url: String, offset: Int) = JsSandboxService.ERR + "module"
            override fun store(op: String, rkey: String, key: String, value: String) = ""
        }
        assertTrue(service.module(host, "$JS/lib/crypto-js.js", "$JS/").contains("CryptoJS"))
    }

    @Test fun timedOutCallDropsItsQueueAndLeavesTheNewLaneAlone() {
        // The first request waits in the host past the 45 s budget, then fails; later ones answer.
        val release = CountDownLatch(1)
        val hung = AtomicReference<Thread>()
        val creates = AtomicInteger()
        val host = object : IJsHost.Stub() {
            override fun request(url: String, options: String): String {
                // Only the first request hangs: compareAndSet records its thread once, and every
                // later request returns "{}" at once.
                if (!hung.compareAndSet(null, Thread.currentThread())) return "{}"
                // runCatching keeps the wait going if await is interrupted, so this thread stays
                // blocked until the test counts down.
                while (release.count > 0) runCatching { release.await() }
                return JsSandboxService.ERR + "gone"
            }
            override fun module(url: String, offset: Int) =
                if (offset > 0) "" else "export default {init:function(){},home:function(){req('$JS/x');return 'ok'}}".also { creates.incrementAndGet() }
            override fun store(op: String, rkey: String, key: String, value: String) = ""
        }
        val sandbox = service.onBind(Intent(app, JsSandboxService::class.java)) as IJsSandbox
        // Every call uses site key "slow" and the same script, so they all share one lane.
        fun call() = sandbox.call("slow", "$JS/slow.js", "", "home", "[]", host)
        val pool = Executors.newFixedThreadPool(3)
        val first = pool.submit(Callable { call() })
        // Waits until the first call is parked in the host before queueing the other two behind
        // it.
        while (hung.get() == null) Thread.sleep(10)
        val queued = List(2) { pool.submit(Callable { call() }) }
        // first.get() blocks until the service gives up on the hung call.
        assertEquals(JsSandboxService.ERR + "timeout", first.get())
        // The calls queued behind it end with it instead of each waiting out a budget of its own.
        assertEquals(List(2) { JsSandboxService.ERR + "timeout" }, queued.map { it.get(5, TimeUnit.SECONDS) })
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // A call after the timeout gets "ok" from a new lane, whose request the host answers with
        // "{}".
        assertEquals("ok", call())
        // The retired call fails at last; the runtime the new lane built stays in use.
        release.countDown()
        // Waits for the hung thread to return its error, so the next call runs after the retired
        // call has failed.
        hung.get().join(10_000)
        assertEquals("ok", call())
        // Two builds: the first lane's and the new one's. The retired call's late failure did not
        // make the new lane build again.
        assertEquals(2, creates.get())
        pool.shutdown()
    }

    private companion object {
        const val JS = "https://conf.melvito.example/js"
    }
}
