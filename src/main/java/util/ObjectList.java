/*
 * Growable object array whose size marks the used prefix of data. ensureCapacity grows the array
 * by half plus one or to the requested minimum, whichever is larger. indexOf and remove match by
 * calling equals on the stored elements.
 */
package util;

public final class ObjectList
{
    private Object[] data;
    private int size;

    public ObjectList() {
        this(8);
    }

    public ObjectList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }

        data = new Object[capacity];
    }

    private void ensureCapacity(int minCapacity) {
        Object[] elements = data;
        int capacity = elements.length;

        if (minCapacity > capacity) {
            int newCapacity = (capacity * 3) / 2 + 1;

            // With capacity 8 and minCapacity 9, the new length is 13.
            elements = new Object[newCapacity < minCapacity ? minCapacity : newCapacity];
            System.arraycopy(data, 0, elements, 0, size);
            data = elements;
        }
    }

    public final int indexOf(Object elem) {
        for (int i = 0; i < size; i++) {
            if (data[i].equals(elem)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Grows the array and size to cover index and returns that slot, which is null if never set or
     * an object left over from before clear.
     */
    public final Object ensureAndGet(int index) {
        ensureCapacity(index + 1);

        if (size <= index) {
            size = index + 1;
        }

        return data[index];
    }

    public final void clear() {
        // Keeps the references in data; clearReferences nulls them as well.
        size = 0;
    }

    public final void swap(int indexA, int indexB) {
        // Works on any index below the array length, independent of size.
        Object[] elements = data;

        Object tmp = elements[indexA];

        elements[indexA] = elements[indexB];
        elements[indexB] = tmp;
    }

    public final void set(int index, Object elem) {
        data[index] = elem;
    }

    public final int size() {
        return size;
    }

    public final Object get(int index) {
        return data[index];
    }

    public final void insert(int index, Object elem) {
        ensureCapacity(size + 1);
        // Shifts elements from index onward right by one; an index equal to size appends.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = elem;
        ++size;
    }

    public final void add(Object obj) {
        int oldSize = size;

        ensureCapacity(oldSize + 1);
        Object[] elements = data;
        elements[oldSize] = obj;
        size = oldSize + 1;
    }

    public final Object removeAt(int index) {
        Object oldValue;
        Object[] elements = data;
        int numMoved = size - index - 1;

        // Reads the removed element before the shift overwrites it; removing the last element
        // needs no shift.
        if (numMoved > 0) {
            oldValue = elements[index];
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        } else {
            oldValue = elements[(size - 1)];
        }

        // Nulls the vacated slot so the array stops referencing the removed object.
        elements[--size] = null;
        return oldValue;
    }

    public final Object remove(Object elem) {
        Object result = null;

        for (int i = 0; i < size; i++) {
            if (data[i].equals(elem)) {
                result = data[i];
                removeAt(i);
                break;
            }
        }

        return result;
    }

    public final void clearReferences() {
        Object[] data = this.data;

        for (int i = 0; i < size; i++) {
            data[i] = null;
        }

        size = 0;
    }

    public final Object first() {
        // Returns null on an empty list, as do last, removeFirst and removeLast.
        return size > 0 ? data[0] : null;
    }

    public final void append(Object elem) {
        add(elem);
    }

    public final Object last() {
        return size > 0 ? data[(size - 1)] : null;
    }

    public final Object removeFirst() {
        return size > 0 ? removeAt(0) : null;
    }

    public final Object removeLast() {
        return size > 0 ? removeAt(size - 1) : null;
    }
}
