package shz.core;

import shz.core.msg.FailureMsg;

/**
 * 非受检异常, 统一包装所有错误
 */
public final class PRException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private PRException(String message) {
        super(message);
    }

    private PRException(Throwable cause) {
        super(cause);
    }

    /**
     * 包装异常, 已是{@link PRException}时原样返回
     *
     * @param cause 原因
     * @return 异常
     */
    public static PRException of(Throwable cause) {
        // An existing PRException is returned as is, so repeated wrapping never nests it.
        return cause instanceof PRException ? (PRException) cause : new PRException(cause);
    }

    /**
     * 由失败信息创建异常, 消息包含状态码与描述
     *
     * @param msg 失败信息
     * @return 异常
     */
    public static PRException of(FailureMsg msg) {
        // For example, code 500 with msg "x" gives the message "500:x".
        return new PRException(msg.getCode() + ":" + msg.getMsg());
    }
}
