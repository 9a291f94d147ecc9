// Stand-in for com.whl.quickjs.wrapper.JSObject of quickjs-wrapper: a JS object whose properties Java sets.
package com.whl.quickjs.wrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public class JSObject {
    private final QuickJSContext context;
    private final Value value;

    JSObject(QuickJSContext context, Value value) {
        this.context = context;
        this.value = value;
    }

    public void setProperty(String name, String v) {
        context.run(() -> value.putMember(name, v));
    }

    /** The function's arguments arrive as Java values; a Java exception it throws ends the evaluation. */
    public void setProperty(String name, JSCallFunction fn) {
        context.run(() -> value.putMember(name, (ProxyExecutable) args -> {
            Object[] in = new Object[args.length];
            for (int i = 0; i < args.length; i++) in[i] = context.toJava(args[i]);
            try {
                return fn.call(in);
            } catch (RuntimeException e) {
                throw context.escape(e);
            }
        }));
    }
}
