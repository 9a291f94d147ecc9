package dev.melvito.player

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.whl.quickjs.android.QuickJSLoader
import com.whl.quickjs.wrapper.ModuleLoader
import com.whl.quickjs.wrapper.QuickJSContext
import dev.melvito.vod.Web
import dev.melvito.vod.js.DrpyHtml
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray

/**
 * Runs untrusted source JavaScript rules in QuickJS inside this service. Distrust the bytes this
 * executes: hard memory cap, per-call wall budget, strict method allowlist, and an argument-size
 * cap. Rule runtimes are cached per source so init runs once (at most three kept per lane), and
 * every QuickJS context is created and used on its lane's single thread.
 */
class JsSandboxService : Service() {
    // The budget covers runtime creation (module loading and init) plus the call itself,
    // including the host callbacks made during it.
    // Four independent lanes: a wedged engine call (timeout → restart) only stalls the sites
    // hashed to that lane, while unrelated sites on other lanes keep running.
    private val lanes = Array(LANES) { lane(it) }
    private val runtimes = Array(LANES) { runtimeCache() }

    // accessOrder=true makes getOrPut hits count as use, so the least recently used runtime is
    // evicted and destroyed once a fourth is added.
    private fun runtimeCache() = object : LinkedHashMap<String, Runtime>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Runtime>?) =
            (size > 3).also { if (it) runCatching { eldest?.value?.ctx?.destroy() } }
    }

    // Timed-out calls over the life of the process. After three the process kills itself so that
    // the client rebinds to a freshly started service.
    private var abandoned = 0

    private val binder = object : IJsSandbox.Stub() {
        override fun call(site: String, runtime: String, rule: String, method: String, args: String, host: IJsHost): String {
            // The method name is spliced into evaluated source in invoke, so only names from METHODS
            // may reach it; init is not among them, so a caller cannot rerun it. Arguments go
            // through a global instead.
            if (method !in METHODS || args.length > 65536) return ERR + "call"
            // A stable per-site lane (hashCode of the source url): calls for one site stay
            // ordered on its lane; independent sites proceed in parallel.
            val lane = (site.hashCode() and 0x7fffffff) % LANES
            // (hashCode and 0x7fffffff) keeps the index non-negative, e.g. -5 → 2147483643 % 4 =
            // 3.
            val call = lanes[lane].submit<String> { invoke(lane, site, runtime, rule, method, args, host) }
            return try {
                // The wait starts at submit, so time queued behind earlier calls on the lane
                // counts against the budget.
                call[BUDGET_MS, TimeUnit.MILLISECONDS]
            } catch (e: TimeoutException) {
                // The wedged call cannot be relied on to stop, so nothing more may queue behind it.
                synchronized(this) {
                    call.cancel(true)
                    // Retire the lane's thread: cancel its queued work, so those callers stop
                    // waiting, and hand the lane a fresh executor and an empty runtime cache.
                    lanes[lane].shutdownNow().forEach { (it as? Future<*>)?.cancel(false) }
                    lanes[lane] = lane(lane)
                    // Contexts are dropped, not destroyed, because the retired thread may still be
                    // inside one. It keeps the old cache, so it never touches the new lane's.
                    runtimes[lane] = runtimeCache()
                    if (++abandoned >= 3) android.os.Process.killProcess(android.os.Process.myPid())
                }
                ERR + "timeout"
            } catch (e: CancellationException) {
                // Dropped from a lane that was retired after a timeout.
                ERR + "timeout"
            } catch (e: ExecutionException) {
                // Failures come back as ERR plus at most 300 chars of the cause's message.
                ERR + (e.cause?.message ?: "error").take(300)
            }
        }
    }

    private fun lane(i: Int) = Executors.newSingleThreadExecutor { r -> Thread(r, "drpy-$i").apply { isDaemon = true } }

    override fun onCreate() {
        super.onCreate()
        QuickJSLoader.init()
    }

    override fun onBind(intent: Intent): IBinder = binder

    private fun invoke(lane: Int, site: String, runtime: String, rule: String, method: String, args: String, host: IJsHost): String {
        // NUL separators keep distinct triples apart, e.g. ("a","bc") and ("ab","c").
        val key = "$site\u0000$runtime\u0000$rule"
        // The lane's cache when this call began; a timeout hands the lane a new one.
        val cache = runtimes[lane]
        val r = cache.getOrPut(key) { create(runtime, rule, host) }
        // The Runtime outlives this binder call, so callbacks look the host up at call time.
        // Clearing it in the finally block makes any later callback fail with "no host".
        r.host = host
        try {
            r.ctx.globalObject.setProperty("__a", args)
            val out = r.ctx.evaluate(
                "(function(){var a=JSON.parse(globalThis.__a);var r=__JS_SPIDER__['$method'].apply(__JS_SPIDER__,a);" +
                    "return r==null?'':(typeof r==='string'?r:JSON.stringify(r))})()") as? String ?: ""
            // Only a runaway result is cut; large category/detail JSON is legitimate.
            return out.take(400_000)
        } catch (e: Exception) {
            // After any failure the runtime is dropped and destroyed, so the next call rebuilds it
            // and reruns init rather than reusing half-changed rule state.
            val bad = cache.remove(key)
            if (bad != null) runCatching { bad.ctx.destroy() }
            throw e
        } finally {
            r.host = null
        }
    }

    private class Runtime(val ctx: QuickJSContext) {
        @Volatile var host: IJsHost? = null
    }

    private fun create(runtime: String, rule: String, firstHost: IJsHost): Runtime {
        val ctx = QuickJSContext.create()
        ctx.setMemoryLimit(MEMORY)
        ctx.setMaxStackSize(1024 * 1024)
        val r = Runtime(ctx)
        r.host = firstHost
        // Callbacks resolve the host through r when they run rather than capturing firstHost, so
        // each call reaches its own client.
        ctx.globalObject.setProperty("__req") { a -> hostOf(r).request(a.str(0), a.str(1).ifEmpty { "{}" }) }
        ctx.globalObject.setProperty("__local") { a -> hostOf(r).store(a.str(0), a.str(1), a.str(2), a.str(3)) }
        ctx.globalObject.setProperty("__pdfh") { a -> DrpyHtml.pdfh(a.str(0), a.str(1)) }
        ctx.globalObject.setProperty("__pd") { a -> DrpyHtml.pd(a.str(0), a.str(1), a.str(2)) }
        ctx.globalObject.setProperty("__pdfa") { a -> JSONArray(DrpyHtml.pdfa(a.str(0), a.str(1))).toString() }
        ctx.globalObject.setProperty("__pdfl") { a -> JSONArray(DrpyHtml.pdfl(a.str(0), a.str(1), a.str(2), a.str(3), a.str(4))).toString() }
        ctx.globalObject.setProperty("__join") { a -> Web.absolute(a.str(0), a.str(1)).ifEmpty { a.str(1) } }
        // The shim must run before the rule so its globals exist when the module's top level
        // executes.
        ctx.evaluate(SHIM, "melvito-host.js")
        // Dependency modules resolve against the rule's own directory and load through module().
        val dir = runtime.substringBeforeLast('/') + "/"
        ctx.setModuleLoader(object : ModuleLoader() {
            override fun moduleNormalizeName(base: String, name: String): String {
                // "assets://..." imports map to the same file name in the rule's own directory.
                if (name.startsWith("assets://")) {
                    return dir + name.substringAfterLast('/')
                }
                // Absolute URLs are loaded as given.
                if (name.startsWith("http://") || name.startsWith("https://")) {
                    return name
                }
                // Relative imports resolve against the importing module, else the rule's directory.
                return Web.absolute(base, name).ifEmpty { dir + name.substringAfterLast('/') }
            }

            override fun getModuleStringCode(name: String): String =
                module(hostOf(r), name, dir)

            // Modules are always loaded from source, never as bytecode.
            override fun getModuleBytecode(moduleName: String?): ByteArray? = null
            override fun isBytecodeMode(): Boolean = false
        })
        fun rewriteImports(code: String): String = code
            // Point the 模板 import at the sibling ./模板.js, whatever path the rule wrote.
            .replace(Regex("""(import\s+模板\s+from\s*)["'][^"']+["']"""), "$1\"./模板.js\"")
            // Likewise point the gbkTool import at the sibling ./gbk.js.
            .replace(Regex("""(import\s*\{\s*gbkTool\s*\}\s*from\s*)["'][^"']+["']"""), "$1\"./gbk.js\"")
        try {
            // Expose the rule's default export globally so calls can reach it.
            val code = rewriteImports(module(firstHost, runtime, dir))
            // Only the first match is rewritten. The module is named by the runtime URL, which
            // becomes the base for its relative imports.
            val patched = Regex("""export\s+default\s*""").replaceFirst(code, "globalThis.__JS_SPIDER__=")
            ctx.evaluateModule(patched, runtime)
            // The rule goes in as a one-element JSON array, so init receives it as its only argument.
            ctx.globalObject.setProperty("__a", JSONArray(listOf(rule)).toString())
            ctx.evaluate("__JS_SPIDER__.init.apply(__JS_SPIDER__,JSON.parse(globalThis.__a))")
        } catch (e: Exception) {
            // A runtime that failed to load or init is never cached, so nothing else destroys it.
            runCatching { ctx.destroy() }
            throw e
        }
        return r
    }

    private fun hostOf(r: Runtime): IJsHost = checkNotNull(r.host) { "no host" }
    /**
     * A missing or null argument reads as "".
     */
    private fun Array<Any?>.str(i: Int): String = getOrNull(i)?.toString() ?: ""

    /**
     * Loads one script module: from the host by its URL, then by file name in the rule's
     * directory, then from the bundled assets. Other unavailable non-drpy dependencies become
     * empty modules; the rule itself and drpy modules must be found.
     */
    fun module(host: IJsHost, url: String, dir: String): String {
        // Last path segment, query dropped, percent-decoded, e.g. ".../crypto-js.js?v=2" →
        // "crypto-js.js".
        val file = URLDecoder.decode(url.substringAfterLast('/').substringBefore('?'), "UTF-8")
        moduleFetch(host, url)?.let { return it }
        // A URL already under dir would only repeat the first fetch.
        if (!url.startsWith(dir)) moduleFetch(host, dir + file)?.let { return it }
        if (file in BUNDLED) {
            return assets.open("js/$file").bufferedReader().use { it.readText() }
        }
        if (url == dir.removeSuffix("/") || file.startsWith("drpy")) {
            error("module unavailable: $file")
        }
        // Any other missing dependency imports as an empty object instead of failing the load.
        return "export default {};"
    }

    /** Reassembles a module from the host's SLICE-sized pieces; null on an error reply or nothing. */
    private fun moduleFetch(host: IJsHost, url: String): String? = runCatching {
        val out = StringBuilder()
        while (true) {
            // The offset is the count of chars received so far. A slice shorter than SLICE ends
            // the transfer, so a 400,000-char module takes a third, empty reply.
            val code = host.module(url, out.length)
            // An error reply at any point discards the partial text. runCatching also turns a
            // failed host call into null.
            if (code.startsWith(ERR)) return null
            if (code.isEmpty()) break
            out.append(code)
            if (code.length < SLICE) break
        }
        out.toString().takeIf { it.isNotEmpty() }
    }.getOrNull()

    companion object {
        private const val LANES = 4
        private const val MEMORY = 96 * 1024 * 1024
        private const val BUDGET_MS = 45_000L
        const val SLICE = 200_000
        // Prefix marking an error result, both in binder replies and in host callbacks to the shim.
        const val ERR = "\uE000E:"
        private val METHODS = setOf("home", "homeVod", "category", "detail", "search", "play")
        // Names here must exist under assets/js/.
        private val BUNDLED = setOf("cheerio.min.js", "crypto-js.js")

        private const val SHIM = """var E='\uE000E:';
function chk(r){if(typeof r==='string'&&r.indexOf(E)===0)throw new Error(r.slice(3));return r}
globalThis.req=function(u,o){var r=chk(__req(String(u),JSON.stringify(o||{})));try{return JSON.parse(r)}catch(e){throw new Error('req parse: '+String(r).slice(0,120))}};
globalThis.pdfh=function(h,r){return __pdfh(String(h==null?'':h),String(r||''))};
globalThis.pd=function(h,r,b){return __pd(String(h==null?'':h),String(r||''),String(b||''))};
globalThis.pdfa=function(h,r){return JSON.parse(__pdfa(String(h==null?'':h),String(r||'')))};
globalThis.pdfl=function(h,r,t,u,b){return JSON.parse(__pdfl(String(h==null?'':h),String(r||''),String(t||''),String(u||''),String(b||'')))};
globalThis.joinUrl=function(b,u){return __join(String(b||''),String(u||''))};
globalThis.local={get:function(k,v){return chk(__local('get',String(k),String(v),''))},
  set:function(k,v,x){chk(__local('set',String(k),String(v),String(x==null?'':x)))},
  delete:function(k,v){chk(__local('delete',String(k),String(v),''))}};
globalThis.getProxy=function(){return ''};
globalThis.log=globalThis.print=function(){};
// The engine's own console needs a native logger; rules only print debug output, so drop it.
globalThis.console={log:function(){},info:function(){},warn:function(){},error:function(){},debug:function(){}};
globalThis.s2t=globalThis.t2s=function(s){return s};
globalThis.sleep=function(){};
globalThis.batchFetch=function(l){return (l||[]).map(function(x){try{return req(x.url,x.options||{}).content}catch(e){return ''}})};"""
    }
}
