/*
 * Covers the TypeHelp reflection helpers against a small fixed set of generic classes. These
 * include TypeReference capture, turning Types into Classes, and finding the actual argument of a
 * superclass or interface type variable. They also cover splitting a generic type string by level
 * and mapping each field of a parameterized type to its type with variables replaced. Several
 * cases pass a variable through an intermediate class, so resolution has to follow variables
 * across more than one level.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class TypeHelpTest {

    abstract static class Base<A, B> {
    }

    static class Mid<X> extends Base<String, X> {
    }

    /**
     * Leaf sets Mid's X to Long, which Mid passes on as Base's B; Base's A is fixed to String by
     * Mid itself.
     */
    static class Leaf extends Mid<Long> {
    }

    interface Source<S> {
    }

    static class Impl implements Source<Integer> {
    }

    /**
     * Each field carries T in a different form (bare, parameterized, array, wildcard bound), and
     * plain carries none.
     */
    static class Box<T> {
        T value;
        List<T> list;
        T[] array;
        List<? extends T> wild;
        String plain;
    }

    /**
     * Box's T becomes List<K>, so resolving Pair<Long> means substituting into a type built from
     * the subclass's own variable.
     */
    static class Pair<K> extends Box<List<K>> {
        K key;
    }

    static class Wide<W> extends Box<List<? extends W>> {
    }

    @Test
    void typeReferenceCapturesTheFullGenericType() {
        // The anonymous subclass records the full generic type as its superclass's argument, which
        // TypeReference exposes as type.
        Type type = new TypeReference<Map<String, List<Long>>>() {
        }.type;
        assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Long>>", type.getTypeName());
        // Only the top-level arguments are returned, and the second must equal a JDK-captured
        // List<Long>.
        assertArrayEquals(new Type[]{String.class, new TypeReference<List<Long>>() {
        }.type}, TypeHelp.getActualTypeArguments(type));
    }

    @Test
    void toClassAndToClasses() {
        Type listArray = new TypeReference<List<String>[][]>() {
        }.type;
        // Each array dimension of the generic array survives: List<String>[][] becomes List[][].
        assertEquals(List[][].class, TypeHelp.toClass(listArray));
        assertEquals(List[].class, TypeHelp.toClass(new TypeReference<List<String>[]>() {
        }.type));
        // A type variable has no single class, so toClass answers null.
        assertNull(TypeHelp.toClass(List.class.getTypeParameters()[0]));
        Type[] types = {String.class, listArray};
        assertArrayEquals(new Class<?>[]{List[][].class, null}, TypeHelp.toClasses(types, 1, 7));
        assertEquals(0, TypeHelp.toClasses(types, 0, 1, 0).length);
        // For a generic array the arguments are taken from its component type, List<String>.
        assertArrayEquals(new Type[]{String.class}, TypeHelp.getActualTypeArguments(new TypeReference<List<String>[]>() {
        }.type));
    }

    @Test
    void parameterizedTypeThroughIntermediateClassesAndInterfaces() {
        // Trace: B is bound to Mid's X, which Leaf binds to Long.
        assertEquals(Long.class, TypeHelp.getParameterizedType(Leaf.class, Base.class, "B"));
        assertEquals(String.class, TypeHelp.getParameterizedType(Leaf.class, Base.class, "A"));
        assertEquals(Long.class, TypeHelp.getParameterizedType(Leaf.class, Base.class, "B", true));
        // The same call with the flag set is repeated and must give the same answer again.
        assertEquals(Long.class, TypeHelp.getParameterizedType(Leaf.class, Base.class, "B", true));
        assertEquals(Integer.class, TypeHelp.getParameterizedType(Impl.class, Source.class, "S"));
        // A name that is not one of Base's type parameters yields Object.
        assertEquals(Object.class, TypeHelp.getParameterizedType(Leaf.class, Base.class, "Z"));
    }

    @Test
    void getTypesSplitsEachLevel() {
        // Levels come innermost first, and each level's arguments stay together as one
        // comma-separated string.
        assertEquals(Arrays.asList("Long, String", "Map", "List"), TypeHelp.getTypes("List<Map<Long, String>>"));
        // Without angle brackets the whole string is the only level.
        assertEquals(Arrays.asList("int[]"), TypeHelp.getTypes("int[]"));
    }

    private static Map<String, String> fieldTypes(Type type) {
        // The TreeMap keys results by field name, so lookups do not depend on the order reflection
        // returns fields in.
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<Field, Type> e : TypeHelp.fieldType(type, false).entrySet()) {
            result.put(e.getKey().getName(), e.getValue().getTypeName());
        }
        return result;
    }

    @Test
    void fieldTypeReplacesTypeVariables() {
        Map<String, String> box = fieldTypes(new TypeReference<Box<String>>() {
        }.type);
        assertEquals("java.lang.String", box.get("value"));
        assertEquals("java.util.List<java.lang.String>", box.get("list"));
        assertEquals("java.lang.String[]", box.get("array"));
        assertEquals("java.util.List<? extends java.lang.String>", box.get("wild"));
        // A field with no type variable is left out of the map.
        assertNull(box.get("plain"));
        // through the superclass, whose argument is built from the subclass's own argument
        Map<String, String> pair = fieldTypes(new TypeReference<Pair<Long>>() {
        }.type);
        assertEquals("java.lang.Long", pair.get("key"));
        // Pair's K=Long makes Box's T List<Long>, so value is List<Long> and list wraps it once
        // more.
        assertEquals("java.util.List<java.lang.Long>", pair.get("value"));
        assertEquals("java.util.List<java.util.List<java.lang.Long>>", pair.get("list"));
        // the superclass's wildcard is resolved anew for each type argument
        assertEquals("java.util.List<? extends java.lang.String>", fieldTypes(new TypeReference<Wide<String>>() {
        }.type).get("value"));
        assertEquals("java.util.List<? extends java.lang.Long>", fieldTypes(new TypeReference<Wide<Long>>() {
        }.type).get("value"));
    }
}
