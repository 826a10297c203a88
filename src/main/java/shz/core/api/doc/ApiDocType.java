/*
 * Lists the field kinds used in API docs; each constant carries the code string that getCode
 * returns. The constant bool carries "boolean", which Java reserves as a keyword.
 */
package shz.core.api.doc;

/**
 * API文档字段类型
 */
public enum ApiDocType {
    /** 字符串 */
    string("string"),
    /** 数字 */
    number("number"),
    /** 布尔 */
    bool("boolean"),
    /** 数组 */
    array("array"),
    /** 对象 */
    object("object");

    private final String code;

    ApiDocType(String code) {
        this.code = code;
    }

    /** 类型编码 */
    public String getCode() {
        return code;
    }
}
