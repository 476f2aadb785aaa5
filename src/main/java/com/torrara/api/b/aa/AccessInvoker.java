/*
 * Calls a reflected method on a fixed target with the Access annotation's name as its only
 * argument, and rethrows any failure as IllegalStateException.
 */
package com.torrara.api.b.aa;

import com.torrara.api.b.Access;

import java.lang.reflect.Method;

public class AccessInvoker {

    private Object target;

    public AccessInvoker(Object target) {
        this.target = target;
    }
    public void invoke(Method method, Access access) {
        try {
            method.invoke(target, access.name());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
