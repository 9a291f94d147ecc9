// Stand-in for com.whl.quickjs.wrapper.JSCallFunction of quickjs-wrapper: a Java function callable from JS.
package com.whl.quickjs.wrapper;

public interface JSCallFunction {
    Object call(Object... args);
}
