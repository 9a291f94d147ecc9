// Stand-in for com.whl.quickjs.wrapper.QuickJSContext of quickjs-wrapper, whose QuickJS native library is
// not served for a desktop JVM. It hands the scripts to GraalJS (org.graalvm.polyglot:js-community, pure
// Java on the JVM), which runs global scripts and ES modules. As with QuickJS: results come back as String,
// Integer, Double, Boolean, null or JSObject; a script error throws QuickJSException with the error text
// first; a Java exception from a callback or the module loader ends the evaluation and is rethrown from it;
// imports are named by ModuleLoader.moduleNormalizeName(importer, specifier) and loaded once per context by
// that name through getModuleStringCode. GraalJS (community) has no heap or stack cap, so those setters
// do nothing.
package com.whl.quickjs.wrapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.IOAccess;

public class QuickJSContext {
    // One engine for the process, so contexts share parsed code.
    private static final Engine ENGINE = Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
    private static final String ROOT = "/@m/";
    private static final int LEVELS = 16;
    private static final String DEPTH = "/@@".repeat(LEVELS) + "/";

    private final Context context;
    private ModuleLoader loader;
    private RuntimeException pending;
    private boolean destroyed;

    private QuickJSContext() {
        // Bare specifiers, like relative ones, are resolved against the importer.
        context = Context.newBuilder("js").engine(ENGINE).allowExperimentalOptions(true).option("js.esm-bare-specifier-relative-lookup", "true")
            .allowIO(IOAccess.newBuilder().fileSystem(new Modules()).build()).build();
    }

    public static QuickJSContext create() {
        return new QuickJSContext();
    }

    public void setMemoryLimit(int memoryLimitSize) {
    }

    public void setMaxStackSize(int size) {
    }

    public JSObject getGlobalObject() {
        return new JSObject(this, call(() -> context.getBindings("js")));
    }

    public void setModuleLoader(ModuleLoader moduleLoader) {
        if (moduleLoader == null) throw new NullPointerException("moduleLoader");
        loader = moduleLoader;
    }

    public Object evaluate(String script) {
        return evaluate(script, "undefined.js");
    }

    public Object evaluate(String script, String fileName) {
        return call(() -> toJava(context.eval(Source.newBuilder("js", script, fileName).buildLiteral())));
    }

    public Object evaluateModule(String script, String moduleName) {
        return call(() -> {
            Source source = Source.newBuilder("js", new File(path(moduleName))).content(script)
                .mimeType("application/javascript+module").buildLiteral();
            return toJava(context.eval(source));
        });
    }

    public void destroy() {
        if (destroyed) throw new QuickJSException("context already destroyed");
        destroyed = true;
        context.close(true);
    }

    void run(Runnable r) {
        call(() -> {
            r.run();
            return null;
        });
    }

    private <T> T call(java.util.function.Supplier<T> body) {
        if (destroyed) throw new QuickJSException("context destroyed");
        pending = null;
        try {
            T out = body.get();
            if (pending != null) throw pending;
            return out;
        } catch (PolyglotException e) {
            if (pending != null) throw pending;
            if (e.isHostException() && e.asHostException() instanceof RuntimeException) {
                throw (RuntimeException) e.asHostException();
            }
            throw new QuickJSException(e.getMessage());
        } finally {
            pending = null;
        }
    }

    /** Keeps a callback's Java exception to rethrow from the evaluation it ends. */
    RuntimeException escape(RuntimeException e) {
        if (pending == null) pending = e;
        return e;
    }

    Object toJava(Value v) {
        if (v == null || v.isNull()) return null;
        if (v.isString()) return v.asString();
        if (v.isBoolean()) return v.asBoolean();
        if (v.isNumber()) return v.fitsInInt() ? (Object) v.asInt() : (Object) v.asDouble();
        return new JSObject(this, v);
    }

    private static String path(String name) {
        return ROOT + URLEncoder.encode(name, StandardCharsets.UTF_8) + DEPTH + "m";
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * The module "file system". A module named N lives at ROOT/enc(N)/@@/.../m (LEVELS "@@"s deep), so
     * GraalJS, joining a relative specifier onto the importer's path, leaves both readable; URI
     * specifiers reach parsePath whole. toRealPath turns each into the loader's name for it.
     */
    private final class Modules implements FileSystem {
        @Override
        public Path parsePath(URI uri) {
            return parsePath(uri.toString());
        }

        @Override
        public Path parsePath(String path) {
            if (path.startsWith(ROOT)) return Paths.get(path);
            return Paths.get(ROOT + "@" + URLEncoder.encode(path, StandardCharsets.UTF_8));
        }

        @Override
        public Path toAbsolutePath(Path path) {
            return path.isAbsolute() ? path : Paths.get(ROOT).resolve(path);
        }

        @Override
        public Path toRealPath(Path path, LinkOption... options) {
            Path p = toAbsolutePath(path).normalize();
            String base = "";
            String spec;
            if (!p.startsWith(ROOT) || p.getNameCount() < 2) {
                spec = p.toString();
            } else if (p.getName(1).toString().startsWith("@")) {
                spec = decode(p.getName(1).toString().substring(1));
            } else {
                base = decode(p.getName(1).toString());
                int i = 2;
                while (i < p.getNameCount() && i - 2 < LEVELS && p.getName(i).toString().equals("@@")) i++;
                String tail = i < p.getNameCount() ? p.subpath(i, p.getNameCount()).toString() : "";
                if (i - 2 == LEVELS && tail.equals("m")) return p;
                spec = (i - 2 == LEVELS ? "./" : "../".repeat(LEVELS - (i - 2))) + tail;
            }
            return Paths.get(path(loader().moduleNormalizeName(base, spec)));
        }

        @Override
        public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
            throws IOException {
            String code;
            try {
                ModuleLoader l = loader();
                // Bytecode mode is refused here, so getModuleBytecode is never called. The
                // quickjs-wrapper library instead loads a module's compiled bytecode through it
                // when isBytecodeMode is true.
                if (l.isBytecodeMode()) throw new QuickJSException("Failed to load module, bytecode is not supported");
                code = l.getModuleStringCode(decode(toRealPath(path).getName(1).toString()));
            } catch (RuntimeException e) {
                throw new IOException(escape(e).getMessage(), e);
            }
            if (code == null) throw new IOException(escape(new QuickJSException("Failed to load module, cause string code was null!")).getMessage());
            return new Bytes(code.getBytes(StandardCharsets.UTF_8));
        }

        private ModuleLoader loader() {
            if (loader == null) throw new QuickJSException("Failed to load module, the ModuleLoader can not be null!");
            return loader;
        }

        @Override
        public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
            if (modes.contains(AccessMode.WRITE)) throw new NoSuchFileException(path.toString());
        }

        @Override
        public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) {
            return Collections.emptyMap();
        }

        @Override
        public void createDirectory(Path dir, FileAttribute<?>... attrs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void delete(Path path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Bytes implements SeekableByteChannel {
        private final byte[] data;
        private int position;
        private boolean open = true;

        Bytes(byte[] data) {
            this.data = data;
        }

        @Override
        public int read(ByteBuffer dst) {
            if (position >= data.length) return -1;
            int n = Math.min(dst.remaining(), data.length - position);
            dst.put(data, position, n);
            position += n;
            return n;
        }

        @Override
        public int write(ByteBuffer src) {
            throw new NonWritableChannelException();
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public SeekableByteChannel position(long p) {
            position = (int) p;
            return this;
        }

        @Override
        public long size() {
            return data.length;
        }

        @Override
        public SeekableByteChannel truncate(long size) {
            throw new NonWritableChannelException();
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void close() {
            open = false;
        }
    }
}
