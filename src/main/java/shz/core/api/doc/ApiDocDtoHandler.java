package shz.core.api.doc;

import java.lang.reflect.Field;
import java.util.List;

/**
 * API文档信息提供者(由调用方实现)
 */
public interface ApiDocDtoHandler {
    /** 类对应的文档类型 */
    ApiDocType type(Class<?> cls);

    /** 类需要文档化的字段 */
    List<Field> fields(Class<?> cls);

    /** 字段是否必须 */
    Boolean required(Class<?> cls, Field field);

    /** 字段注释 */
    String description(Class<?> cls, Field field);

    /** 字段默认值 */
    Object value(Class<?> cls, Field field);
}
