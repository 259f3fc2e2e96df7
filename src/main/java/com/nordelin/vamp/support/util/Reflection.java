/*
 * Calls a method by name through reflection. MethodInvoker holds the target, the method name, and
 * matching lists of parameter types and arguments. invoke turns the lists into arrays, finds the
 * method with findMethod, and optionally makes it accessible. It then calls the method on the
 * target, or with no receiver when isStatic is set.
 */
package com.nordelin.vamp.support.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Reflection {
    public static class MethodInvoker {
        private boolean isStatic;
        private boolean accessible;
        private final Object target;
        private final String methodName;
        private List<Class<?>> paramTypes;
        private List<Object> args;
        private Class<?> targetClass;

        public MethodInvoker(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
            this.paramTypes = new ArrayList<>();
            this.args = new ArrayList<>();
            // With a null target, targetClass is null, so findMethod throws NoSuchMethodException
            // at once.
            this.targetClass = target != null ? target.getClass() : null;
        }

        public Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?>[] types = new Class<?>[this.paramTypes.size()];
            Class<?>[] params = this.paramTypes.toArray(types);

            Method method = findMethod(this.targetClass, this.methodName, params);
            if (accessible) {
                method.setAccessible(true);
            }

            Object[] arguments = this.args.toArray();
            return this.isStatic ? method.invoke(null, arguments) : method.invoke(target, arguments);
        }
    }

    public static Method findMethod(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        while (type != null) {
            try {
                // getDeclaredMethod also finds private and protected methods, but only those
                // declared on that class. The loop therefore climbs superclasses until
                // getSuperclass returns null past Object.
                return type.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException nsme) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException();
    }
}
