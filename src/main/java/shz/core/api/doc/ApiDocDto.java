/*
 * Describes a type as a tree of documentation nodes, each holding a type code, required flag,
 * description, field name, default value and child nodes. of() asks an ApiDocDtoHandler for the
 * type code, then properties() expands arrays into one element node and objects into one node per
 * field, calling of() again for each. Field metadata comes from the handler, and generic field
 * types are resolved against the enclosing Type. A per-thread set of classes under expansion keeps
 * the recursion finite.
 */
package shz.core.api.doc;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import shz.core.ToList;
import shz.core.TypeHelp;

public final class ApiDocDto {
    /**
     * 字段类型
     */
    private String type;
    /**
     * 是否必须
     */
    private Boolean required;
    /**
     * 注释
     */
    private String description;
    /**
     * 字段名
     */
    private String field;
    /**
     * 默认值
     */
    private Object value;
    /**
     * 子属性集合
     */
    private List<ApiDocDto> properties;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<ApiDocDto> getProperties() {
        return properties;
    }

    public void setProperties(List<ApiDocDto> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "ApiDocDto{" +
               "type='" + type + '\'' +
               ", required=" + required +
               ", description='" + description + '\'' +
               ", field='" + field + '\'' +
               ", value=" + value +
               ", properties=" + properties +
               '}';
    }

    /**
     * cls drives the type code and the field list, while type carries the generic arguments used
     * to resolve nested fields. Element nodes built for arrays pass null for required,
     * description, field and value.
     */
    public static ApiDocDto of(ApiDocDtoHandler handler, Class<?> cls, Type type, Boolean required, String description, String field, Object value) {
        ApiDocDto dto = new ApiDocDto();
        ApiDocType apiDocType = handler.type(cls);
        dto.type = apiDocType.getCode();
        dto.required = required;
        dto.description = description;
        dto.field = field;
        dto.value = value;
        dto.properties = properties(handler, cls, type, apiDocType);
        return dto;
    }

    /** Classes whose fields are being expanded on this thread: the enclosing class and those above it */
    private static final ThreadLocal<Set<Class<?>>> EXPANDING = ThreadLocal.withInitial(HashSet::new);

    private static List<ApiDocDto> properties(ApiDocDtoHandler handler, Class<?> cls, Type type, ApiDocType apiDocType) {
        // An array needs exactly one type argument, as in List<String>; any other count gives no
        // children. Here the element class is not checked against the expansion set.
        if (apiDocType == ApiDocType.array) {
            Type[] types = TypeHelp.getActualTypeArguments(type);
            if (types.length != 1) return null;
            return Collections.singletonList(of(handler, TypeHelp.toClass(types[0]), types[0], null, null, null, null));
        } else if (apiDocType == ApiDocType.object) {
            // Map types get no field children.
            if (Map.class.isAssignableFrom(cls)) return null;
            List<Field> fields = handler.fields(cls);
            // A field with no entry in this map falls back to its declared generic type below.
            Map<Field, Type> fieldTypeMap = TypeHelp.fieldType(type);
            Set<Class<?>> path = EXPANDING.get();
            // added is false when an outer call already holds cls; only the call that added it
            // removes it in the finally, so the outer call's entry stays in place.
            boolean added = path.add(cls);
            try {
                return ToList.explicitCollect(fields.stream()
                        .map(f -> {
                            ApiDocType docType = handler.type(f.getType());
                            if (docType == ApiDocType.array) {
                                // Array fields get their node built here rather than through of(),
                                // so the element class can be checked against the set before it is
                                // expanded.
                                ApiDocDto dto = new ApiDocDto();
                                dto.type = ApiDocType.array.getCode();
                                dto.required = handler.required(cls, f);
                                dto.description = handler.description(cls, f);
                                dto.field = f.getName();
                                dto.value = handler.value(cls, f);
                                Type fType = fieldTypeMap.get(f);
                                Type[] types = TypeHelp.getActualTypeArguments(fType == null ? f.getGenericType() : fType);
                                if (types.length == 1) {
                                    // Example: expanding Node with fields List<Node> children and
                                    // Node parent gives children a node with no properties and
                                    // leaves parent out.
                                    Class<?> fieldTypeCls = TypeHelp.toClass(types[0]);
                                    // An element type that is being expanded already, the enclosing
                                    // class or one above it, is not expanded again, which stops
                                    // self-reference and cycles through other classes.
                                    if (fieldTypeCls != null && !path.contains(fieldTypeCls)) dto.properties = Collections.singletonList(of(handler, fieldTypeCls, types[0], null, null, null, null));
                                }
                                return dto;
                            } else {
                                // An object field of a type being expanded is dropped for the same
                                // reason, and the null is filtered out below.
                                if (docType == ApiDocType.object && path.contains(f.getType())) return null;
                                Type fType = fieldTypeMap.get(f);
                                Class<?> fieldTypeCls = TypeHelp.toClass(fType);
                                // Non-array fields, objects included, recurse through of(), using
                                // the resolved class when the generic binding gives one and the
                                // declared type otherwise.
                                return of(handler, fieldTypeCls == null ? f.getType() : fieldTypeCls, fType == null ? f.getGenericType() : fType, handler.required(cls, f), handler.description(cls, f), f.getName(), handler.value(cls, f));
                            }
                        })
                        .filter(Objects::nonNull), fields.size());
            } finally {
                if (added) path.remove(cls);
            }
        } else {
            // Any other type code gets null children.
            return null;
        }
    }
}
