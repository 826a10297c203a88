package shz.core.msg;

import shz.core.PRException;

/**
 * 服务端失败信息(状态码500)
 */
public final class ServerFailureMsg {

    private ServerFailureMsg() {
        throw new IllegalStateException();
    }

    /**
     * 创建状态码为500的失败信息
     *
     * @param format 描述格式
     * @param args   格式参数
     * @return 失败信息
     */
    public static FailureMsg fail(String format, Object... args) {
        // The message goes through String.format, so a literal '%' must be written as "%%".
        return FailureMsg.fail(500, String.format(format, args));
    }

    /**
     * 条件为true时抛出{@link PRException}
     *
     * @param condition 条件
     * @param format    描述格式
     * @param args      格式参数
     */
    public static void requireNon(boolean condition, String format, Object... args) {
        // The message is formatted only when the condition holds, so the passing path does no
        // string work.
        if (condition) throw PRException.of(fail(format, args));
    }
}
