/*
 * Builds a JDK dynamic proxy over the interfaces of a class and sends each call to one user
 * function. getProxy collects the interfaces, keeps only those tied to the chosen class loader,
 * and creates the proxy with a new handler. invoke answers Object's own methods itself and wraps
 * every other call in a Param for the executor. It then adapts the executor's result to the
 * method's declared return type.
 */
package shz.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.function.Function;

import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.ArrayConstant;
import shz.core.msg.ServerFailureMsg;

/**
 * 接口代理类简单实现
 */
public final class InterfaceProxy implements InvocationHandler {
    /**
     * Returned for toString, for example "Proxy:" followed by the generic name of the class passed
     * to getProxy.
     */
    private final String text;
    /**
     * Receives every call that invoke does not answer itself; its result becomes the proxy
     * method's return value once it passes the type checks below.
     */
    private final Function<Param, ?> executor;

    /**
     * 调用参数包装对象
     */
    public static final class Param {
        /**
         * 代理类实例
         */
        public final Object proxy;
        /**
         * 被代理的方法
         */
        public final Method method;
        /**
         * 方法参数
         */
        public final Object[] args;

        Param(Object proxy, Method method, Object[] args) {
            this.proxy = proxy;
            this.method = method;
            this.args = args;
        }
    }

    private InterfaceProxy(Class<?> cls, Function<Param, ?> executor) {
        this.text = "Proxy:" + cls.toGenericString();
        this.executor = executor;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // 处理由Object默认提供的方法
        Class<?> dCls = method.getDeclaringClass();
        // hashCode and equals use identity, so two proxies are equal only when they are the same
        // instance, whatever the executor would say.
        if (dCls == Object.class) {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return text;
                case "equals":
                    return proxy == args[0];
                case "getClass":
                case "notify":
                case "notifyAll":
                case "wait":
                case "clone":
                case "finalize":
                    // These names return null instead of reaching the executor.
                    return null;
            }
        }
        // 其他方法的默认实现
        Object result = executor.apply(new Param(proxy, method, args));
        Class<?> rt = method.getReturnType();
        // For void methods the executor still runs, but its result is discarded.
        if (rt == void.class || rt == Void.class) return null;
        if (result == null) {
            // 返回值类型为基础类型时,无法为null
            if (rt.isPrimitive()) throw notMatch(dCls.getTypeName(), method.getName());
            return null;
        } else {
            // 返回值类型不兼容时
            if (!AccessibleHelp.canCast(result.getClass(), rt)) {
                // When the result's class cannot be cast to the return type, FieldSetter.cast
                // tries a conversion to the class resolved from the generic return type. A null
                // from it means no conversion exists, and the call fails.
                Object cast = FieldSetter.cast(result, TypeHelp.toClass(method.getGenericReturnType()));
                if (cast == null) throw notMatch(dCls.getTypeName(), method.getName());
                return cast;
            }
        }
        return result;
    }

    private PRException notMatch(String typeName, String methodName) {
        return PRException.of(
                ServerFailureMsg.fail("类:%s,方法:%s返回值与代理类不匹配", typeName, methodName));
    }

    /**
     * 获取类对象的代理类
     *
     * @param cls      代理的类(所有接口)
     * @param executor 方法调用处理器
     * @param save     保存代理类字节码文件
     * @param <T>      类泛型
     * @return 类对象的代理类
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<T> cls, Function<Param, ?> executor, boolean save) {
        // 找到cls所有接口进行代理
        Set<Class<?>> interfaces = AccessibleHelp.getInterfaces(cls);
        // Fails when the class has no interfaces.
        NullHelp.requireNonEmpty(interfaces);

        // 获取一个合适的ClassLoader
        ClassLoader cl = ClassLoaderHelp.get(cls);
        // With a null loader the filter is skipped and every collected interface is proxied.
        if (cl != null) {
            // 只保留与CL绑定的接口
            interfaces = ToSet.explicitCollect(
                    interfaces.stream().filter(c -> {
                        try {
                            return c.getClassLoader() == cl;// 可能抛出SecurityException异常
                        } catch (SecurityException e) {
                            // When reading the loader is denied, an interface is kept only if cl
                            // loads the very same Class object by its name.
                            try { return c == cl.loadClass(c.getName()); } catch (ClassNotFoundException e1) { return false; }
                        }
                    }),
                    interfaces.size());
            NullHelp.requireNonEmpty(interfaces);
        }

        // Sets a process-wide system property that this code never resets.
        if (save) System.getProperties().setProperty("sun.misc.ProxyGenerator.saveGeneratedFiles", "true");
        return (T) Proxy.newProxyInstance(cl, interfaces.toArray(ArrayConstant.EMPTY_CLASS_ARRAY), new InterfaceProxy(cls, executor));
    }

    /**
     * 获取类对象的代理类
     *
     * @param cls      代理的类(所有接口)
     * @param executor 方法调用处理器
     * @param <T>      类泛型
     * @return 类对象的代理类
     */
    public static <T> T getProxy(Class<T> cls, Function<Param, ?> executor) {
        return getProxy(cls, executor, false);
    }
}
