/*
 * Builds ApiDocDto trees from classes through a test Handler and compares them using a compact
 * string rendering. The cases are a generic Page resolved with its actual argument, a Map-typed
 * field that gets no properties, and two classes that refer to each other.
 */
package shz.core.api.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import shz.core.TypeReference;

class ApiDocDtoTest {

    static class User {
        String name;
        Integer age;
    }

    static class Page<T> {
        List<T> rows;
        T first;
        Page<T> next;
        int total;
        Map<String, T> extra;
    }

    static class Parent {
        String name;
        Child child;
    }

    static class Child {
        Parent parent;
        List<Parent> parents;
    }

    /** The caller's handler: JSON type from the class, fields from the declared fields. */
    static final class Handler implements ApiDocDtoHandler {
        @Override
        public ApiDocType type(Class<?> cls) {
            // The order matters: boolean is primitive too, so it must be caught before the number
            // check; any other primitive, char included, counts as number.
            if (cls == String.class) return ApiDocType.string;
            if (cls == Boolean.class || cls == boolean.class) return ApiDocType.bool;
            if (Number.class.isAssignableFrom(cls) || cls.isPrimitive()) return ApiDocType.number;
            if (Collection.class.isAssignableFrom(cls) || cls.isArray()) return ApiDocType.array;
            return ApiDocType.object;
        }

        @Override
        public List<Field> fields(Class<?> cls) {
            // Synthetic fields are excluded, so compiler-added members never show up as
            // properties.
            return Arrays.stream(cls.getDeclaredFields()).filter(f -> !f.isSynthetic()).collect(Collectors.toList());
        }

        @Override
        public Boolean required(Class<?> cls, Field field) {
            // Only primitive fields are required; total is int, so it reports TRUE.
            return field.getType().isPrimitive();
        }

        @Override
        public String description(Class<?> cls, Field field) {
            return cls.getSimpleName() + "." + field.getName();
        }

        @Override
        public Object value(Class<?> cls, Field field) {
            // The value is the field name's length: "total" gives 5.
            return field.getName().length();
        }
    }

    /**
     * Renders field:type followed by child renderings in braces, comma-separated, and omits the
     * prefix when there is no field name.
     */
    private static String tree(ApiDocDto dto) {
        String props = dto.getProperties() == null ? "" : dto.getProperties().stream()
                .map(ApiDocDtoTest::tree).collect(Collectors.joining(",", "{", "}"));
        return (dto.getField() == null ? "" : dto.getField() + ":") + dto.getType() + props;
    }

    @Test
    void genericPageDocumentsTheActualTypeArgument() {
        ApiDocDto dto = ApiDocDto.of(new Handler(), Page.class, new TypeReference<Page<User>>() {
        }.type, true, "page", "page", null);
        // next, whose type is Page itself, does not appear, while rows and first are expanded as
        // User.
        assertEquals("page:object{rows:array{object{name:string,age:number}},"
                + "first:object{name:string,age:number},total:number,extra:object}", tree(dto));
        ApiDocDto total = dto.getProperties().get(2);
        assertEquals(Boolean.TRUE, total.getRequired());
        assertEquals("Page.total", total.getDescription());
        assertEquals(5, total.getValue());
        // a Map has no properties
        assertNull(dto.getProperties().get(3).getProperties());
    }

    @Test
    void classesThatReferToEachOtherAreExpandedOnce() {
        // Child's parent field refers back to Parent and does not appear, and parents is listed as
        // an array without expanding Parent again.
        ApiDocDto dto = ApiDocDto.of(new Handler(), Parent.class, Parent.class, null, null, null, null);
        assertEquals("object{name:string,child:object{parents:array}}", tree(dto));
    }
}
