/*
 * Stack of primitive chars held in an array that starts with 16 slots and doubles when full,
 * avoiding boxed Characters.
 */
package shz.core.stack.a;

import java.util.Arrays;

/**
 * 基于可增长char数组的栈
 */
public final class CArrayStack {
    private char[] chars;
    private int size;

    private CArrayStack() {
        this.chars = new char[16];
    }

    /**
     * @return 空栈
     */
    public static CArrayStack of() {
        return new CArrayStack();
    }

    /** 入栈 */
    public void push(char c) {
        // Doubling when full grows the capacity 16, 32, 64 and so on.
        if (size == chars.length) chars = Arrays.copyOf(chars, size << 1);
        chars[size++] = c;
    }

    /** 出栈 */
    public char pop() {
        // Precondition: the stack is not empty; check isEmpty first, because an empty stack
        // indexes -1 and throws.
        return chars[--size];
    }

    /** 是否为空 */
    public boolean isEmpty() {
        return size == 0;
    }

    /** 元素个数 */
    public int size() {
        return size;
    }

    /** 原地反转 */
    public void reverse() {
        // Swaps pairs from both ends inward; with size 3 only slots 0 and 2 swap, so the next pops
        // return the former bottom first.
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
    }
}
