package shz.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API请求配置
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiConfig {
    /** 请求url */
    String url();

    /** 请求方法 */
    String method() default "GET";

    /** 代理地址 */
    String proxyHost() default "";

    /** 代理端口 */
    String proxyPort() default "0";

    /** 连接超时毫秒数 */
    String connectTimeoutMills() default "10000";

    /** 读取超时毫秒数 */
    String readTimeoutMills() default "10000";
}
