/*
 * Holds a sequence in a doubly linked ring closed by a sentinel node. sentinel.next is the first
 * element and sentinel.prev the last, and an empty list has the sentinel pointing at itself, so
 * insertBefore and unlink need no null checks. Index access walks from whichever end nodeAt judges
 * nearer, and moveToFront relinks a found node just after the sentinel.
 */
package util;

public final class CircularList
{
    /**
     * Holds no value and is never counted in size.
     */
    private Node sentinel;
    private int size;

    public CircularList() {
        sentinel = new Node(null, null, null);

        size = 0;
        sentinel.next = sentinel.prev = sentinel;
    }

    //--- NODE

    private final class Node
    {
        Object value;
        Node next;
        Node prev;

        public Node(Object datum, Node next, Node prev) {
            this.value = datum;
            this.next = next;
            this.prev = prev;
        }
    }

    //--- METHODS

    private Object unlink(Node node) {
        // Refusing the sentinel makes removeFirst, removeLast and removeAt on an empty list or an
        // out-of-range index throw NullPointerException.
        if (node == sentinel) {
            throw new NullPointerException();
        }

        node.prev.next = node.next;
        node.next.prev = node.prev;
        --size;
        return node.value;
    }

    private void insertBefore(Object value, Node node) {
        Node newNode = new Node(value, node, node.prev);

        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
        ++size;
    }

    private Node nodeAt(int wanted) {
        Node node = sentinel;

        // Walks backward when the index is in the upper half: with size 5 and index 3, two prev
        // steps from the sentinel reach index 4, then 3. Any index outside 0..size-1 takes no
        // steps and returns the sentinel, so get returns null there.
        if (wanted >= (size >> 1)) {
            for (int i = size; i > wanted; --i) {
                node = node.prev;
            }
        } else {
            for (int i = 0; i <= wanted; i++) {
                node = node.next;
            }
        }

        return node;
    }

    public final int size() {
        return size;
    }

    public final Object removeAt(int index) {
        return unlink(nodeAt(index));
    }

    public final Object moveToFront(Object value) {
        Node node = sentinel;

        while (true) {
            node = node.next;
            if (node == sentinel) {
                node = null;
                break;
            }
            // Matching calls equals on the stored value.
            if (node.value.equals(value)) {
                break;
            }
        }

        if (node == null) {
            return null;
        } else if (node.prev != sentinel) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            node.next = sentinel.next;
            node.next.prev = node;
            node.prev = sentinel;
            sentinel.next = node;
        }

        return node.value;
    }

    public final Object removeFirst() {
        return unlink(sentinel.next);
    }

    public final Object get(int index) {
        return nodeAt(index).value;
    }

    public final void addFirst(Object value) {
        insertBefore(value, sentinel.next);
    }

    public final Object removeLast() {
        return unlink(sentinel.prev);
    }

    public final void addLast(Object value) {
        insertBefore(value, sentinel);
    }

    public final void clear() {
        Node ptr = sentinel.next;

        while (ptr != sentinel) {
            Node next = ptr.next;

            // Severs every node's links and value before the ring is reset.
            ptr.prev = null;
            ptr.next = null;
            ptr.value = null;
            ptr = next;
        }

        sentinel.next = sentinel;
        sentinel.prev = sentinel;
        size = 0;
    }

    public final Object removeFirstMatch(Object value) {
        Node sentinel = this.sentinel;

        for (Node node = sentinel.next; node != sentinel; node = node.next) {
            if (node.value.equals(value)) {
                return unlink(node);
            }
        }

        return null;
    }
}
