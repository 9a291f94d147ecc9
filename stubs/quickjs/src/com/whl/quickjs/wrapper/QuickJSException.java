// Stand-in for com.whl.quickjs.wrapper.QuickJSException of quickjs-wrapper: a script error, message first.
package com.whl.quickjs.wrapper;

public class QuickJSException extends RuntimeException {
    public QuickJSException(String message) {
        super(message);
    }
}
