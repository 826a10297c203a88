/*
 * Resolves generic type information through reflection: it turns Type values into runtime classes,
 * finds the concrete class bound to a named type parameter of a superclass or interface, splits
 * type-name strings at angle brackets, and maps each generic field of a class hierarchy to its
 * concrete type. getParameterizedType climbs the hierarchy with oneTopChild and restarts from the
 * starting class whenever the argument found is itself a type variable. fieldType climbs from the
 * given type through its superclasses, rewriting type variables with the replace family, which
 * signals "nothing changed" by returning the same instance or null. Two ConcurrentHashMap caches,
 * shared across threads, hold the results of both lookups.
 */
package shz.core;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.core.constant.ArrayConstant;
import shz.core.stack.a.CArrayStack;

import sun.reflect.generics.reflectiveObjects.GenericArrayTypeImpl;
import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;
import sun.reflect.generics.reflectiveObjects.WildcardTypeImpl;

/**
 * {@link Type} 反射工具
 */
public final class TypeHelp {

    private TypeHelp() {
        // Throwing here blocks instances even when the private constructor is reached through
        // reflection.
        throw new IllegalStateException();
    }

    /**
     * 转化对应的{@link Class} 类型
     *
     * @param type 类型
     * @return 具体类型
     */
    public static Class<?> toClass(Type type) {
        // Type variables and wildcards reach none of the branches below and fall through to the
        // final null, just like null input.
        if(type == null) return null;
        // 数组处理
        int n = 0;
        // n counts array dimensions before the component is reduced to its raw class. Example:
        // List<String>[][] gives n=2, then raw List, then List[][].class. A plain String[] is a
        // Class rather than a GenericArrayType, so it keeps n=0 and comes back unchanged.
        if(type instanceof GenericArrayType) {
            n++;
            while ((type = ((GenericArrayType) type).getGenericComponentType()) instanceof GenericArrayType) n++;
        }
        // 归一化处理
        if(type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        // 类型处理
        if(type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            if(n == 0) {// 非数组
                return cls;
            } else if(n == 1) {// 单层数组
                return Array.newInstance(cls, 0).getClass();
            } else {// 多层数组
                // An int array of length n creates n dimensions of length zero; only the runtime
                // class of that array is used.
                return Array.newInstance(cls, new int[n]).getClass();
            }
        }
        return null;
    }

    public static Class<?>[] toClasses(Type[] types, int... indexes) {
        // There must be at least as many types as indexes. An index outside the range leaves a
        // null slot, which toClass turns into a null entry. Example: types [A, B] with indexes {1,
        // 5} give [B, null].
        if(NullHelp.isEmpty(types) || types.length < indexes.length) return ArrayConstant.EMPTY_CLASS_ARRAY;
        Type[] toTypes = new Type[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            if(indexes[i] < 0 || indexes[i] >= types.length) continue;
            toTypes[i] = types[indexes[i]];
        }
        return Arrays.stream(toTypes).map(TypeHelp::toClass).toArray(Class[]::new);
    }

    /** {@code <子类,<父类或接口,<泛型参数名,泛型参数类型>>>} */
    private static final Map<Class<?>, Map<Class<?>, Map<String, Class<?>>>> PARAMETERIZED_TYPE_CACHE = new ConcurrentHashMap<>(128);

    public static <T> Class<T> getParameterizedType(Class<?> cls,
                                                    Class<?> superOrInterface,
                                                    String typeParamName,
                                                    boolean cache) {
        if(!cache) return (Class<T>) getParameterizedType0(cls, superOrInterface, typeParamName);
        // Three nested maps are keyed by class, supertype and parameter name, and computeIfAbsent
        // fills each level once per key. The stored value is never null because
        // getParameterizedType0 always returns a class.
        Map<Class<?>, Map<String, Class<?>>> typeParamNameMap = PARAMETERIZED_TYPE_CACHE.computeIfAbsent(cls, k -> new ConcurrentHashMap<>(128));
        Map<String, Class<?>> clsMap = typeParamNameMap.computeIfAbsent(superOrInterface, k -> new ConcurrentHashMap<>(128));
        return (Class<T>) clsMap.computeIfAbsent(typeParamName, k -> getParameterizedType0(cls, superOrInterface, typeParamName));
    }

    private static Class<?> getParameterizedType0(Class<?> cls,
                                       Class<?> superOrInterface,
                                       String typeParamName) {
        // 寻找最近一个父类或接口
        Class<?> cur = cls;
        while (true) {
            // oneTopChild gives the class in cur's hierarchy that names superOrInterface directly
            // as its superclass or an interface. Null means there is none, and the answer falls
            // back to Object.
            if((cur = oneTopChild(cur, superOrInterface)) == null) break;
            // 寻找具体位置
            int idx = -1;
            TypeVariable<?>[] typeParams = superOrInterface.getTypeParameters();
            for (int i = 0; i < typeParams.length; i++) {
                if(typeParamName.equals(typeParams[i].getName())) {
                    idx = i;
                    break;
                }
            }
            // A name that superOrInterface does not declare resolves to Object, as does a raw
            // supertype further down.
            if(idx == -1) return Object.class;
            // 获取实际参数
            Type genericSuperType = null;
            // For an interface, the matching entry is found among cur's generic interfaces by
            // comparing each one's raw class.
            if(superOrInterface.isInterface()) {
                for (Type type : cur.getGenericInterfaces()) {
                    if(TypeHelp.toClass(type) == superOrInterface) {
                        genericSuperType = type;
                        break;
                    }
                }
            } else {
                genericSuperType = cur.getGenericSuperclass();
            }
            if(!(genericSuperType instanceof ParameterizedType)) return Object.class;
            Type actualTypeParam = ((ParameterizedType) genericSuperType).getActualTypeArguments()[idx];
            // When the argument is itself a type variable, the search restarts from cls for that
            // variable in its declaring class. Example: with A extends B<String> and B<T> extends
            // C<T>, asking A for C's T finds C<T> on B, switches to B's T, then reads String from
            // A's B<String>.
            if(actualTypeParam instanceof TypeVariable) {
                cur = cls;
                TypeVariable<?> v = (TypeVariable<?>) actualTypeParam;
                GenericDeclaration d;
                if(!((d = v.getGenericDeclaration()) instanceof Class)) return Object.class;
                typeParamName = v.getName();
                // If cls is not a subtype of the declaring class, the variable cannot be bound
                // from cls, so the answer is Object.
                if(!(superOrInterface = (Class<?>) d).isAssignableFrom(cls)) return Object.class;
            } else {
                Class<?> result = TypeHelp.toClass(actualTypeParam);
                return result == null ? Object.class : result;
            }
        }
        return Object.class;
    }

    private static Class<?> oneTopChild(Class<?> c, Class<?> p) {
        // Null or Object ends the search with null, which also stops the recursion below.
        if(c == null || c == Object.class) return null;
        Class<?> cur = c;
        Class<?> sup;
        // Climbs superclasses while each is still a subtype of p, returning the class whose direct
        // superclass is p.
        while (true) {
            if((sup = cur.getSuperclass()) == p) return cur;
            if(sup == null || !p.isAssignableFrom(sup)) break;
            cur = sup;
        }
        // Otherwise cur is the highest class on that path. Its interfaces are checked for p
        // itself; failing that, the first interface that extends p is searched the same way. An
        // interface's getSuperclass is null, so its walk goes straight to its own interfaces.
        c = null;
        for (Class<?> cls : cur.getInterfaces()) {
            if(cls == p) return cur;
            if(c == null && p.isAssignableFrom(cls)) c = cls;
        }
        return oneTopChild(c, p);
    }

    /**
     * 获取继承父类上的泛型参数类型
     *
     * @param cls               解析类
     * @param superOrInterface 父类或者接口
     * @param typeParamName     父类上的泛型参数名
     * @param <T>               泛型参数
     * @return 泛型具体参数类型
     */
    public static <T> Class<T> getParameterizedType(
            Class<?> cls,
            Class<?> superOrInterface,
            String typeParamName) {
        // Unlike fieldType, this shorthand skips the cache.
        return getParameterizedType(cls, superOrInterface, typeParamName, false);
    }

    /**
     * 类似于"int[]"、"java.lang.Object"
     *
     * @param typeName {@link Type#getTypeName()}
     * @return 类型列表，按{@code >}出现顺序依次为各层{@code <>}内的内容，最后为最外层类型，如{@code List<Map<Long, String>>}将返回：
     * <ul>
     *     <li>[0] Long, String
     *     <li>[1] Map
     *     <li>[2] List
     * </ul>
     */
    public static List<String> getTypes(String typeName) {
        // Null or blank names give an empty list.
        if(NullHelp.isBlank(typeName)) return Collections.emptyList();
        final char[] chars = typeName.toCharArray();
        final CArrayStack advance = CArrayStack.of();
        CArrayStack back = CArrayStack.of();
        final List<String> result = new ArrayList<>();
        for (char c : chars) {
            // Each '>' pops characters back to the matching '<', and the back stack puts them in
            // reading order again, so the innermost brackets come out first. Example:
            // "List<Map<Long, String>>" yields "Long, String" at the first '>', "Map" at the
            // second, and leaves "List".
            if(c == '>') {
                char pop;
                while (!advance.isEmpty()) {
                    if((pop = advance.pop()) == '<') break;
                    back.push(pop);
                }
                StringBuilder sb = new StringBuilder(back.size());
                while (!back.isEmpty()) {
                    sb.append(back.pop());
                }
                result.add(sb.toString());
            } else advance.push(c);
        }
        // What remains in advance is the outermost name; the reverse lets the pops below come out
        // front to back. A name without '>', such as "int[]", comes back as a single entry.
        advance.reverse();
        final StringBuilder sb = new StringBuilder(advance.size());
        while (!advance.isEmpty()) sb.append(advance.pop());
        result.add(sb.toString());
        return result;
    }

    /**
     * 获取类型的实际泛型参数类型
     *
     * @param type 被解析类型
     * @return 实际的泛型参数类型
     */
    public static Type[] getActualTypeArguments(Type type) {
        if(type == null) return ArrayConstant.EMPTY_TYPE_ARRAY;
        // Array layers are stripped first, so Map<K, V>[] gives [K, V]. Classes, type variables
        // and wildcards give an empty array.
        while (type instanceof GenericArrayType) {
            type = ((GenericArrayType) type).getGenericComponentType();
        }
        if(type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments();
        }
        return ArrayConstant.EMPTY_TYPE_ARRAY;
    }

    /**
     * 类型拥有的所有字段具体的类型
     * <ul>
     *     <li>不包括{@link Object}、静态字段</li>
     * </ul>
     */
    private static final Map<Type, Map<Field, Type>> FIELD_TYPE_CACHE = new ConcurrentHashMap<>(128);

    public static Map<Field, Type> fieldType(Type type, boolean cache) {
        if(type == null) return Collections.emptyMap();
        // Cached entries are keyed by the Type itself; fieldType0 never returns null, so every
        // computed map is stored.
        if(cache) return FIELD_TYPE_CACHE.computeIfAbsent(type, TypeHelp::fieldType0);
        return fieldType0(type);
    }

    private static Map<Field, Type> fieldType0(Type type) {
        Class<?> cls = toClass(type);
        // Interfaces, Object and types that don't reduce to a class give an empty map.
        if(cls == null || cls == Object.class || cls.isInterface()) return Collections.emptyMap();
        Map<Field, Type> result = new HashMap<>();
        // 按照继承树逐层寻找
        while (true) {
            // Each pass maps the type parameter names of cls to the arguments carried by type. A
            // raw or non-generic level gives an empty map and records no fields.
            Type[] types = getActualTypeArguments(type);
            Map<String, Type> typeMap =
                    types.length == 0 ? Collections.emptyMap()
                            : ToMap.<String, Type>get(types.length).build();
            TypeVariable<? extends Class<?>>[] typeParameters = cls.getTypeParameters();
            for (int i = 0; i < types.length; i++) {
                typeMap.put(typeParameters[i].getName(), types[i]);
            }
            if(!typeMap.isEmpty()) fieldType0(result, typeMap, cls, type);// 处理字段类型
            type = cls.getGenericSuperclass();
            cls = cls.getSuperclass();
            // The walk stops at Object or a class without a superclass; an empty result comes back
            // as the shared empty map.
            if(cls == null || cls == Object.class) return result.isEmpty() ? Collections.emptyMap() : result;
            // Rewriting the superclass type through this level's map carries concrete arguments
            // upward. Example: Sub<String>, where Sub<T> extends Base<List<T>>, maps T to String
            // and turns the supertype into Base<List<String>>. The next pass then maps Base's own
            // parameter to List<String>.
            if(!typeMap.isEmpty()) {// 类型字典用于父类参数类型替换
                if(type instanceof ParameterizedType) {
                    type = replace((ParameterizedType) type, typeMap);
                }
            }
        }
    }

    private static void fieldType0(Map<Field, Type> result,
                                   Map<String, Type> typeMap,
                                   Class<?> cls,
                                   Type type) {
        // Only fields whose declared type changes under the map get an entry. Plain class fields
        // are skipped, and so are parameterized or array fields for which replace hands back the
        // same instance.
        for (Field field : cls.getDeclaredFields()) {
            Type fType = field.getGenericType();
            if(fType instanceof TypeVariable) {// 泛型变量，直接替换
                result.put(field, typeMap.get(((TypeVariable<?>) fType).getName()));
            } else if(fType instanceof ParameterizedType) {// 参数类型，可能有泛型变量，需要具体情况处理
                ParameterizedType pt = (ParameterizedType) fType;
                ParameterizedType replace = replace(pt, typeMap);
                if(replace != pt) result.put(field, replace);
            } else if(fType instanceof GenericArrayType) {
                GenericArrayType at = (GenericArrayType) fType;
                GenericArrayType replace = replace(at, typeMap);
                if(replace != at) result.put(field, replace);
            }
        }
    }

    private static ParameterizedType replace(ParameterizedType pt,
                                             Map<String, Type> typeMap) {
        Type rawType = pt.getRawType();
        // Callers test identity: getting pt itself back means nothing was substituted.
        if(!(rawType instanceof Class)) return pt;// 替换类型只能为class
        Type[] temps = replace0(pt.getActualTypeArguments(), typeMap);
        if(temps == null) return pt;
        // The owner type is kept, and a new instance is built with the JDK's internal
        // implementation class.
        return ParameterizedTypeImpl.make((Class<?>) rawType, temps, pt.getOwnerType());
    }

    /**
     * Returns null when the array is empty or no element changed; otherwise returns a new array
     * with unchanged entries copied over. Example: [T, String] with T mapped to Integer gives
     * [Integer, String]. A variable missing from the map stays as it was.
     */
    private static Type[] replace0(Type[] types, Map<String, Type> typeMap) {
        if(types.length == 0) return null;
        Type[] temps = new Type[types.length];
        for (int i = 0; i < types.length; i++) {
            Type temp = null;
            if(types[i] instanceof TypeVariable) {
                temp = typeMap.get(((TypeVariable<?>) types[i]).getName());
            } else if(types[i] instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) types[i];
                ParameterizedType replace = replace(pt, typeMap);
                if(replace != pt) temp = replace;
            } else if(types[i] instanceof GenericArrayType) {// 数组处理
                GenericArrayType at = (GenericArrayType) types[i];
                GenericArrayType replace = replace(at, typeMap);
                if(replace != at) temp = replace;
            } else if(types[i] instanceof WildcardType) {// 通配变量通配范围值替换
                WildcardType wt = (WildcardType) types[i];
                // The wildcard overload returns null when neither bound changes, which this loop
                // counts as no change.
                temp = replace(wt, typeMap);
            }
            temps[i] = temp;
        }
        boolean replace = false;
        for (int i = 0; i < types.length; i++) {
            if(temps[i] == null) temps[i] = types[i];
            else replace = true;
        }
        return replace ? temps : null;
    }

    private static GenericArrayType replace(GenericArrayType at,
                                            Map<String, Type> typeMap) {
        // Nested arrays are handled recursively. Example: T[][] with T mapped to String gets a
        // String[] component, which is then wrapped again in an array type.
        Type genericComponentType = at.getGenericComponentType();
        Type tempGenericComponentType = null;
        if(genericComponentType instanceof TypeVariable) {
            tempGenericComponentType = typeMap.get(((TypeVariable<?>) genericComponentType).getName());
        } else if(genericComponentType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) genericComponentType;
            ParameterizedType replace = replace(pt, typeMap);
            if(replace != pt) tempGenericComponentType = replace;
        } else if(genericComponentType instanceof GenericArrayType) {// 支持多维数组类型
            GenericArrayType cAt = (GenericArrayType) genericComponentType;
            GenericArrayType replace = replace(cAt, typeMap);
            if(replace != cAt) tempGenericComponentType = replace;
        }
        if(tempGenericComponentType == null) return at;
        return GenericArrayTypeImpl.make(tempGenericComponentType);
    }

    /**
     * 通配变量通配范围值替换
     *
     * @param wt      待替换通配变量
     * @param typeMap 类型变量映射
     * @return 替换后通配变量
     */
    private static WildcardType replace(WildcardType wt, Map<String, Type> typeMap) {
        Type[] upperBounds = wt.getUpperBounds();
        Type[] tempUpperBounds = replace0(upperBounds, typeMap);
        Type[] lowerBounds = wt.getLowerBounds();
        Type[] tempLowerBounds = replace0(lowerBounds, typeMap);
        // Null is the no-change signal, matching what replace0 returns.
        if(tempUpperBounds == null && tempLowerBounds == null) return null;
        // The bounds go into a new wildcard: wt belongs to a class's cached generic signature, which
        // must stay as it is for the next type argument. Bounds not replaced are copied.
        WildcardType copy = WildcardTypeImpl.make(null, null, null);
        // The callback returns true for each of the four field names it sets and false for any
        // other field.
        AccessibleHelp.fields(copy.getClass(), field -> {
            switch (field.getName()) {
                case "upperBounds":// 替换上边界
                    AccessibleHelp.setField(field, copy, tempUpperBounds == null ? upperBounds : tempUpperBounds);
                    return true;
                case "lowerBounds":// 替换下边界
                    AccessibleHelp.setField(field, copy, tempLowerBounds == null ? lowerBounds : tempLowerBounds);
                    return true;
                case "upperBoundASTs":// 原始段，需要清空，否则获取时又将重新解析
                case "lowerBoundASTs":
                    AccessibleHelp.setField(field, copy, null);
                    return true;
            }
            return false;
        }, 4);
        return copy;
    }

    /**
     * 类型拥有的所有字段具体的类型
     * <ul>
     *     <li>不包括{@link Object}</li>
     *     <li>不包括静态字段</li>
     * </ul>
     *
     * @param type 类型
     */
    public static Map<Field, Type> fieldType(Type type) {
        // This shorthand uses the cache, unlike the getParameterizedType shorthand.
        return fieldType(type, true);
    }
}
