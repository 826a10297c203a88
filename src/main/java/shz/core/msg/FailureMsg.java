package shz.core.msg;

/**
 * 失败信息(状态码与描述)
 */
public class FailureMsg {
    private final int code;
    private final String msg;

    /**
     * Protected so subclasses can add their own kinds. Other callers go through fail.
     */
    protected FailureMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * 创建失败信息
     *
     * @param code 状态码
     * @param msg  描述
     * @return 失败信息
     */
    public static FailureMsg fail(int code, String msg) {
        return new FailureMsg(code, msg);
    }

    /** 状态码 */
    public int getCode() {
        // PRException.of puts this number before the ':' in its message.
        return code;
    }

    /** 描述 */
    public String getMsg() {
        return msg;
    }
}
