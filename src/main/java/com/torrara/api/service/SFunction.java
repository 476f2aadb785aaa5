/*
 * A serializable Function that lets a getter method reference give up the name of the field it
 * reads, taken from the lambda's serialized form.
 */
package com.torrara.api.service;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.Function;

public interface SFunction<T, R> extends Function<T, R>, Serializable {

    // The field that a getter reference names: FzWorkflowData::getTaskId gives "taskId"
    default String getFieldName() {
        try {
            // Serializable lambda classes carry a private writeReplace; its SerializedLambda names
            // the implementing method, here the getter.
            Method writeReplace = getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            String name = ((SerializedLambda) writeReplace.invoke(this)).getImplMethodName();
            if (name.startsWith("get"))
                name = name.substring(3);
            else if (name.startsWith("is"))
                name = name.substring(2);
            // "getQty" gives "qty" and "isActive" gives "active"; a method named just "get" leaves
            // an empty name, and charAt then throws, uncaught.
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("not a getter reference", e);
        }
    }
}
