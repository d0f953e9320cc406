// Part of the stand-in for the game.
package net.minecraft.core;

public class NonNullList<E> extends java.util.AbstractList<E> {
    private final java.util.List<E> list;
    private final E defaultValue;

    protected NonNullList(java.util.List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        java.util.Objects.requireNonNull(defaultValue);
        Object[] values = new Object[size];
        java.util.Arrays.fill(values, defaultValue);
        @SuppressWarnings("unchecked") java.util.List<E> list = (java.util.List<E>) java.util.Arrays.asList(values);
        return new NonNullList<>(list, defaultValue);
    }

    @Override public E get(int index) { return list.get(index); }
    @Override public E set(int index, E value) { return list.set(index, java.util.Objects.requireNonNull(value)); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (defaultValue == null) super.clear(); else for (int i = 0; i < size(); i++) set(i, defaultValue); }
}
