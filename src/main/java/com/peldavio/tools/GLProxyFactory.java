/*
 * Wraps Proxy to build an instance of one interface whose every call goes to the handler.
 */
package com.peldavio.tools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class GLProxyFactory {

    public static <T> T createProxy(Class<T> interfaceClazz, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(interfaceClazz.getClassLoader(), new Class<?>[]{interfaceClazz}, handler);
    }
}
