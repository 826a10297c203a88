/*
 * Small helpers: a random UUID with its dashes removed, giving 32 hex characters, and a Boolean
 * test that treats null as false.
 */
package shz.core;

import java.util.UUID;

/**
 * 常用工具
 */
public final class Help {

    private Help() {
        throw new IllegalStateException();
    }

    /**
     * @return 不含'-'的随机UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @param b 布尔值(可为null)
     * @return 是否为true
     */
    public static boolean isTrue(Boolean b) {
        return Boolean.TRUE.equals(b);
    }
}
