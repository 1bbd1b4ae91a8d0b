package com.brarilin.gbookmark.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A public method looked up by name, which may be absent on this platform.
 */
public class MethodReflection {
    private final Method mMethod;

    public MethodReflection(Class<?> classObject, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        this(classObject.getMethod(name, parameterTypes));
    }

    private MethodReflection(Method method) {
        mMethod = method;
    }

    /**
     * Like the constructor, but a missing method gives an instance whose isPresent() is false.
     */
    public static MethodReflection find(Class<?> classObject, String name, Class<?>... parameterTypes) {
        try {
            return new MethodReflection(classObject, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return new MethodReflection(null);
        }
    }

    public boolean isPresent() {
        return mMethod != null;
    }

    /**
     * Invokes the method (null receiver for a static one); any failure is thrown unchecked.
     */
    public Object invokeSafety(Object receiver, Object... args) {
        try {
            return mMethod.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("failed to invoke " + mMethod.getName(), e);
        }
    }
}
