// Stand-in for Minecraft 1.21.1's NonNullList (class_2371): a fixed-size list that refuses nulls.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * clear() on a non-empty list throws here, unlike Minecraft's, which resets each slot to the
 * default.
 */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> list;

    private class_2371(List<E> list) { this.list = list; }

    /** withSize */
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, defaultValue)));
    }

    @Override public E get(int i) { return list.get(i); }

    @Override public E set(int i, E v) { return list.set(i, Objects.requireNonNull(v)); }

    @Override public int size() { return list.size(); }
}
