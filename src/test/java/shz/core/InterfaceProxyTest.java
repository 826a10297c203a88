/*
 * Checks InterfaceProxy.getProxy, which builds an implementation of an interface and hands each
 * call, as a Param carrying the Method and its arguments, to one executor function. The executor
 * here records every argument array in calls and answers by method name. Tests can then see both
 * what reached it and how the proxy turns the answer into the declared return type.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class InterfaceProxyTest {

    interface Named {
        String name();
    }

    interface Calc extends Named {
        int add(int a, int b);

        Integer parse(String s);

        void log(String s);

        int missing();

        int wrong();

        String absent();
    }

    /**
     * JUnit 5 creates a new test instance per test method by default, so calls starts empty in
     * each test.
     */
    private final List<Object[]> calls = new ArrayList<>();

    private Object execute(InterfaceProxy.Param p) {
        calls.add(p.args);
        switch (p.method.getName()) {
            case "name":
                return "calc";
            case "add":
                // Returns a long for a method declared int; add(2, 3) gives 5L, which the first
                // test expects back as the int 5.
                return (long) ((int) p.args[0] + (int) p.args[1]);
            case "parse":
                return p.args[0];
            // A String cannot become the int that wrong() declares, and the second test expects a
            // PRException for it.
            case "wrong":
                return "abc";
            // log is void, so the proxy has to discard this value.
            case "log":
                return "ignored";
            default:
                // Null suits absent(), which returns String, but missing() returns int, so null
                // cannot be unboxed and a PRException is expected.
                return null;
        }
    }

    @Test
    void callsReachTheExecutorAndResultsAreConverted() {
        Calc calc = InterfaceProxy.getProxy(Calc.class, this::execute);
        assertEquals("calc", calc.name());
        assertEquals(5, calc.add(2, 3));
        assertEquals(Integer.valueOf(12), calc.parse("12"));
        calc.log("x");
        assertNull(calc.absent());
        // Five calls reached the executor: name, add, parse, log and absent; index 3 is log, whose
        // only argument is "x".
        assertEquals(5, calls.size());
        assertEquals("x", calls.get(3)[0]);
    }

    @Test
    void unconvertibleOrNullPrimitiveResultRaises() {
        Calc calc = InterfaceProxy.getProxy(Calc.class, this::execute);
        PRException missing = assertThrows(PRException.class, calc::missing);
        assertTrue(missing.getMessage().contains(Calc.class.getTypeName()) && missing.getMessage().contains("missing"),
                missing.getMessage());
        PRException wrong = assertThrows(PRException.class, calc::wrong);
        assertTrue(wrong.getMessage().contains("wrong"), wrong.getMessage());
    }

    @Test
    void objectMethodsAreAnsweredByTheProxy() {
        Calc calc = InterfaceProxy.getProxy(Calc.class, this::execute);
        Calc other = InterfaceProxy.getProxy(Calc.class, this::execute);
        assertTrue(calc.toString().startsWith("Proxy:") && calc.toString().endsWith(Calc.class.getName()), calc.toString());
        assertEquals(calc, calc);
        assertFalse(calc.equals(other));
        assertEquals(System.identityHashCode(calc), calc.hashCode());
        assertTrue(calls.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void jdkInterfaceWithBootstrapLoader() {
        // Function comes from the bootstrap class loader, whose Class.getClassLoader() is null,
        // yet getProxy is still expected to build a working proxy.
        Function<String, Integer> length = InterfaceProxy.getProxy(Function.class, p -> ((String) p.args[0]).length());
        assertEquals(4, length.apply("abcd"));
    }
}
