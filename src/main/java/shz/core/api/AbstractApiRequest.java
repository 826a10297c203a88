/*
 * Base for one HTTP API call: the subclass's own fields, read by reflection, become a
 * name-to-value map that the subclass turns into a URL and body, and the text response is parsed
 * into T. execute() fixes the order: build the map, init(), url() and body(), before(), send the
 * request with the ApiConfig settings and headers, read(), after(), analysis(). Every step except
 * building the map and sending the request is a hook with a default. Any exception from the
 * request onward is rethrown through PRException.of.
 */
package shz.core.api;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import shz.core.AccessibleCacheHelp;
import shz.core.AccessibleHelp;
import shz.core.FieldSetter;
import shz.core.Help;
import shz.core.HttpHelp;
import shz.core.IOHelp;
import shz.core.PRException;
import shz.core.ToMap;
import shz.core.TypeHelp;
import shz.core.msg.ServerFailureMsg;
import shz.core.tuple.Tuple2;

/**
 * 抽象API请求
 *
 */
public abstract class AbstractApiRequest<D, T extends ApiResponse> implements ApiRequest<D, T> {
    /**
     * Resolved from the type argument bound to T. The ApiIgnore marks keep these three fields out
     * of the request data.
     */
    @ApiIgnore protected final Class<T> tCls;
    @ApiIgnore protected final ApiRequestConfig config;
    /**
     * Sent with every request; subclasses can fill it in init() or before().
     */
    @ApiIgnore protected final Map<String, String> headers;

    protected AbstractApiRequest() {
        this.tCls = TypeHelp.getParameterizedType(getClass(), AbstractApiRequest.class, "T", true);
        // getConfig() runs inside this constructor, so an override sees subclass fields before
        // their initializers have run.
        this.config = getConfig();
        this.headers = new HashMap<>();
    }

    protected ApiRequestConfig getConfig() {
        Class<?> cls = getClass();
        ApiConfig apiConfig = cls.getAnnotation(ApiConfig.class);
        ServerFailureMsg.requireNon(apiConfig == null, "API请求类:%s缺少ApiConfig注解", cls.getTypeName());
        ApiRequestConfig config = new ApiRequestConfig();
        config.url = apiConfig.url();
        config.method = apiConfig.method();
        config.proxyHost = apiConfig.proxyHost();
        config.proxyPort = apiConfig.proxyPort();
        config.connectTimeoutMills = apiConfig.connectTimeoutMills();
        config.readTimeoutMills = apiConfig.readTimeoutMills();
        return config;
    }

    @Override
    public final T execute(D data) {
        Map<String, Object> dataMap = dataMap();
        init(data, dataMap); // 初始化
        String url = url(dataMap), body = body(dataMap);
        before(url, body);
        try {
            // Port and timeouts are stored as strings and parsed here, so a non-numeric value
            // fails inside the try and comes out through PRException. The body is encoded with
            // charset(); a null body is passed on as null.
            String response = read(HttpHelp.requestIs(
                    url,
                    this::sslContext,
                    headers,
                    config.method,
                    body == null ? null : body.getBytes(charset()),
                    config.proxyHost, Integer.parseInt(config.proxyPort), Integer.parseInt(config.connectTimeoutMills), Integer.parseInt(config.readTimeoutMills)
            ));
            after(url, body, response);
            return analysis(response);
        } catch (Exception e) {
            throw PRException.of(e);
        }
    }

    /**
     * A null field value falls back to its ApiValue text, passed through apiValue() and converted
     * to the field type. Then nameFilter() may rename or drop the field and valueFilter() may
     * replace or drop its value; the default valueFilter() drops nulls.
     */
    private Map<String, Object> dataMap() {
        List<Field> fields = AccessibleCacheHelp.fields(getClass(), f -> !ignoreField(f));
        if (fields.isEmpty()) return Collections.emptyMap();
        Map<String, Object> dataMap = ToMap.get(fields.size()).build();
        fields.forEach(field -> {
            String name = field.getName();
            Object obj = AccessibleHelp.getField(field, this);
            if (obj == null) {
                ApiValue apiValue = field.getAnnotation(ApiValue.class);
                if (apiValue != null) obj = FieldSetter.parse(apiValue(apiValue.value()), field.getType());
            }
            Tuple2<Boolean, String> key = nameFilter(name, obj);
            // A null tuple drops the field just as a flag of true does.
            if (key == null || Help.isTrue(key._1)) return;
            Tuple2<Boolean, Object> value = valueFilter(name, obj);
            if (value == null || Help.isTrue(value._1)) return;
            dataMap.put(key._2, value._2);
        });
        // An empty result is Collections.emptyMap(), which rejects put(), so init() cannot add
        // entries when no field survived.
        return dataMap.isEmpty() ? Collections.emptyMap() : dataMap;
    }

    /** 是否忽略此字段 */
    protected boolean ignoreField(Field field) {
        return field.isAnnotationPresent(ApiIgnore.class);
    }

    /** 如ApiValue注解有值时的处理后的语句, ApiValue注解有值且当字段上的值为空时有效 */
    protected String apiValue(String value) {
        return value;
    }

    /** 字段名称过滤, 返回二元组, true代表屏蔽此字段, 第二位代表新的字段名 */
    protected Tuple2<Boolean, String> nameFilter(String name, Object value) {
        return Tuple2.apply(Boolean.FALSE, name);
    }

    /** 字段值过滤, 返回二元组, true代表屏蔽此字段, 第二位代表新的字段值 */
    protected Tuple2<Boolean, Object> valueFilter(String name, Object value) {
        return Tuple2.apply(value == null, value);
    }

    /** 初始化, dataMap为字段名与值的映射, 以nameFilter(String name, Object value)/valueFilter(String name, Object value)返回的新字段名/值为准 */
    protected void init(D data, Map<String, Object> dataMap) {
    }

    /** 实际路径(子函数可继续处理) */
    protected String url(Map<String, Object> dataMap) {
        return this.config.url;
    }

    /** SSLContext */
    protected SSLContext sslContext() {
        return null;
    }

    /** 请求体(子函数可继续处理) */
    protected String body(Map<String, Object> dataMap) {
        return null;
    }

    /** 数据编码格式 */
    protected Charset charset() {
        return StandardCharsets.UTF_8;
    }

    /** 执行HTTP请求前执行 */
    protected void before(String url, String body) {
    }

    /** 读取响应内容(以charset()编码读取) */
    protected String read(InputStream is) {
        return IOHelp.read(IOHelp.getBr(is, charset()));
    }

    /** 执行HTTP请求后执行 */
    protected void after(String url, String body, String response) {
    }

    /** 返回解析动作 */
    protected abstract T analysis(String response);
}
