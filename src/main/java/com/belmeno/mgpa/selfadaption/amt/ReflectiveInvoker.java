/*
 * Wraps a class and a target object so no-argument methods can be invoked by name through
 * reflection, each call returning a new wrapper around the result for chaining. callMethod tries
 * exact lookups first, public and then declared up the superclass chain, and otherwise falls back
 * to findMethod, which scans methods with matchesMethod using boxed, assignability-based parameter
 * matching. Non-public methods are made accessible before the call, and failures surface as the
 * unchecked ReflectiveInvokeException. Equality, hash and string form all follow the wrapped
 * target.
 */
package com.belmeno.mgpa.selfadaption.amt;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

public final class ReflectiveInvoker {


    /**
     * Class searched for methods; target is the receiver and may be null when the method is
     * static.
     */
    public final Class<?> type;
    public final Object target;

    public ReflectiveInvoker(Class<?> type, Object target) {
        this.type = type;
        this.target = target;
    }

    public final ReflectiveInvoker callMethod(String method) {
        Object[] args = new Object[0];
        Class<?>[] paramTypes = new Class[0];
        try {
            Class<?> type = this.type;
            Method m = null;
            try {
                m = type.getMethod(method, paramTypes);
            } catch (NoSuchMethodException e) {
                // Walks from type up through its superclasses so non-public inherited methods are
                // found; passing the top throws, which sends control to the findMethod fallback
                // below.
                while (true) {
                    try {
                        m = type.getDeclaredMethod(method, paramTypes);
                        break;
                    } catch (NoSuchMethodException e2) {
                        type = type.getSuperclass();
                        if (type == null) {
                            throw new NoSuchMethodException();
                        }
                    }
                }
            }

            Object target = this.target;
            // Access checks are lifted only when the method or its declaring class is not public
            // and access was not already granted.
            boolean makeAccessible = m != null && !(Modifier.isPublic(m.getModifiers()) && Modifier.isPublic(m.getDeclaringClass().getModifiers())) && !m.isAccessible();

            if (makeAccessible) {
                m.setAccessible(true);
            }

            // For a void method the chain continues on the original target; a null result is
            // wrapped with Object.class so later lookups still have a type.
            if (m.getReturnType() == Void.TYPE) {
                m.invoke(target, args);
                return new ReflectiveInvoker(target == null ? Object.class : target.getClass(), target);
            } else {
                Object result = m.invoke(target, args);
                return new ReflectiveInvoker(result == null ? Object.class : result.getClass(), result);
            }
        } catch (NoSuchMethodException noSuchMethod) {
            try {
                // With the empty parameter list this fallback matches only zero-parameter methods
                // of that name, searched in the same public-then-declared order.
                Method m = findMethod(method, paramTypes);
                Object target = this.target;
                if (!(Modifier.isPublic(m.getModifiers()) && Modifier.isPublic(m.getDeclaringClass().getModifiers()))
                        && !m.isAccessible()) {
                    m.setAccessible(true);
                }

                if (m.getReturnType() == Void.TYPE) {
                    m.invoke(target, args);
                    return new ReflectiveInvoker(target == null ? Object.class : target.getClass(), target);
                } else {
                    Object result = m.invoke(target, args);
                    return new ReflectiveInvoker(result == null ? Object.class : result.getClass(), result);
                }
            } catch (Exception e) {
                throw new ReflectiveInvokeException(e);
            }
        } catch (Exception e) {
            // Other failures of the first attempt, such as an InvocationTargetException thrown by
            // the invoked method, are wrapped without trying the fallback.
            throw new ReflectiveInvokeException(e);
        }
    }

    /** Marker parameter type that matches any parameter when looking up a method. */
    public static final class AnyArgument {
    }

    public static final class ReflectiveInvokeException extends RuntimeException {
        public ReflectiveInvokeException(Exception e) {
            super(e);
        }
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(target);
    }

    @Override
    public String toString() {
        return String.valueOf(target);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ReflectiveInvoker) {
            return Objects.equals(target, ((ReflectiveInvoker) o).target);
        }
        return false;
    }


    /**
     * Boxes primitive classes so isAssignableFrom can compare them with wrapper types; int.class
     * becomes Integer.class, while other classes and null pass through unchanged.
     */
    public static <T> Class<T> wrapPrimitive(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        if (clazz.isPrimitive()) {
            if (boolean.class == clazz) {
                return (Class<T>) Boolean.class;
            }
            if (int.class == clazz) {
                return (Class<T>) Integer.class;
            }
            if (long.class == clazz) {
                return (Class<T>) Long.class;
            }
            if (short.class == clazz) {
                return (Class<T>) Short.class;
            }
            if (byte.class == clazz) {
                return (Class<T>) Byte.class;
            }
            if (double.class == clazz) {
                return (Class<T>) Double.class;
            }
            if (float.class == clazz) {
                return (Class<T>) Float.class;
            }
            if (char.class == clazz) {
                return (Class<T>) Character.class;
            }
            if (void.class == clazz) {
                return (Class<T>) Void.class;
            }
        }
        return clazz;
    }


    public static boolean matchesMethod(Method current, String name, Class<?>[] paramTypes) {
        if (!current.getName().equals(name)) {
            return false;
        }
        Class<?>[] currentTypes = current.getParameterTypes();
        boolean matchesTypes = (currentTypes.length == paramTypes.length);
        if (matchesTypes) {
            int i = 0;
            while (i < paramTypes.length) {
                // AnyArgument fills any slot; otherwise the declared type must accept the given
                // one after boxing. For foo(int, Object), {Integer.class, String.class} matches
                // because Integer accepts Integer and Object accepts String, while {Long.class,
                // String.class} fails at the first slot.
                if ((paramTypes[i] != AnyArgument.class) && !wrapPrimitive(currentTypes[i]).isAssignableFrom(wrapPrimitive(paramTypes[i]))) {
                    matchesTypes = false;
                    break;
                }
                i++;
            }
        }

        return matchesTypes;
    }
    public final Method findMethod(String name, Class<?>[] paramTypes) throws NoSuchMethodException {
        Class<?> type = this.type;
        // getMethods covers public methods, inherited ones included; the loop below then adds
        // non-public ones class by class, and the first match wins.
        for (Method method : type.getMethods()) {
            if (matchesMethod(method, name, paramTypes)) {
                return method;
            }
        }
        do {
            for (Method method : type.getDeclaredMethods()) {
                if (matchesMethod(method, name, paramTypes)) {
                    return method;
                }
            }
            type = type.getSuperclass();
        } while (type != null);
        throw new NoSuchMethodException("No similar method " + name + " with params " + Arrays.toString(paramTypes) + " could be found on type " + this.type + ".");
    }
}
