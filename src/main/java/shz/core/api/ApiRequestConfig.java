package shz.core.api;

/**
 * API请求配置(取自{@link ApiConfig})
 */
public class ApiRequestConfig {
    /** 请求url */
    public String url;
    /** 请求方法 */
    public String method;
    /** 代理地址 */
    public String proxyHost;
    /** 代理端口 */
    public String proxyPort;
    /** 连接超时毫秒数 */
    public String connectTimeoutMills;
    /** 读取超时毫秒数 */
    public String readTimeoutMills;
}
