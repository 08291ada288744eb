/*
 * Growable array of primitive ints, with size counting the used prefix of data.
 */
package util;

public final class IntList
{
    private int[] data;
    private int size;

    public IntList() {
        this(16);
    }

    public IntList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }

        data = new int[capacity];
    }

    public final int size() {
        return size;
    }

    public final int get(int index) {
        return data[index];
    }

    public final void clear() {
        // Only resets size; the array and its capacity are kept.
        size = 0;
    }

    public final void add(int n) {
        int oldSize = size;
        int needed = oldSize + 1;
        int[] elements = data;
        int capacity = elements.length;

        if (needed > capacity) {
            // Grows by half plus one, e.g. 16 to 25; a capacity of 0 grows to 1.
            int newCapacity = (capacity * 3) / 2 + 1;

            elements = new int[newCapacity >= needed ? newCapacity : needed];
            System.arraycopy(data, 0, elements, 0, oldSize);
            data = elements;
        }

        elements[oldSize] = n;
        size = oldSize + 1;
    }

    public final int removeAt(int index) {
        int[] elements = data;
        int value = elements[index];
        int numMoved = size - index - 1;

        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }

        // Zeroes the vacated last slot after later elements have shifted left by one.
        elements[--size] = 0;
        return value;
    }
}
