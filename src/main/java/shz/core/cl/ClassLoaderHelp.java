/*
 * Returns the class loader that defined a class; a class loaded by the bootstrap loader, such as
 * String, yields null.
 */
package shz.core.cl;

/**
 * 类加载器工具
 */
public final class ClassLoaderHelp {

    private ClassLoaderHelp() {
        throw new IllegalStateException();
    }

    /**
     * @param cls 类
     * @return 定义该类的类加载器(启动类加载器加载的类返回null)
     */
    public static ClassLoader get(Class<?> cls) {
        return cls.getClassLoader();
    }
}
