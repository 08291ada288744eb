/*
 * Holds one dynamically typed script value as a kind tag, an int scalar and an object payload, and
 * implements the script operators and list operations on it. Setters switch the kind and clear the
 * parts of the layout the new kind does not use. List methods first turn a non-list value into an
 * empty list. applyBinary and applyUnary overwrite the receiver with the result. assign copies the
 * payload reference, so values assigned from one list share that list.
 */
package engine.value;

import engine.AnimationException;
import util.ObjectList;

/**
 * Value Box
 *
 * Layout invariants:
 *  kind selects payload interpretation: 0 null, 1 boolean, 2 number, 3 string, 4 object, 5 list, 6 reference.
 *  scalar holds the value of numbers and booleans; for lists it holds the bound struct index, or -1 when unbound.
 */
public final class Value {

    private int kind;
    private int scalar;
    /**
     * A String for kind 3, any object for 4, an ObjectList for 5 and the target Value for 6;
     * reset, setNumber and setBoolean set it to null.
     */
    private Object payload;

    public Value() {
    }

    public Value(String string) {
        setString(string);
    }

    /**
     * Copies kind, scalar and the payload reference, so a copied list value shares its ObjectList
     * with other.
     */
    public Value(Value other) {
        assign(other);
    }

    public Value(int i) {
        setNumber(i);
    }

    /** Human-readable operator symbol for {@link Value#applyBinary} and {@link Value#applyUnary}, used
     *  when reporting invalid operations. */
    private static String operatorSymbol(int op) {
        // Opcodes 12 and 15 both print as -, for subtraction and negation; any unlisted code
        // prints the fallback text.
        switch (op) {
            case 2:
                return ">";
            case 3:
                return "<";
            case 4:
                return "==";
            case 5:
                return "<=";
            case 6:
                return ">=";
            case 7:
                return "!=";
            case 8:
                return "||";
            case 9:
                return "&&";
            case 10:
                return "!";
            case 11:
                return "+";
            case 12:
                return "-";
            case 15:
                return "-";
            case 13:
                return "*";
            case 14:
                return "/";
            case 16:
                return "%";
            case 17:
                return "|";
            case 18:
                return "&";
            case 19:
                return "<<";
            case 20:
                return ">>";
            default:
                return "unknow";
        }
    }

    /**
     * Predicate asBoolean
     *
     * @return boolean
     */
    public final boolean isTruthy() {
        // Unlike asBoolean this never throws: null, numbers and every other kind count as false.
        return kind == 1 && scalar != 0;
    }

    /**
     * Get Scalar
     *
     * @return int scalar
     */
    public final int getScalar() {
        return scalar;
    }

    /**
     * Access Collection
     *
     * @return ObjectList
     */
    public final ObjectList getArray() {
        // A non-list value, such as a number or string, is replaced by a new empty unbound list,
        // so its old content is lost.
        if (kind != 5) {
            kind = 5;
            payload = new ObjectList();
            scalar = -1;
        }
        return (ObjectList) payload;
    }

    /**
     * Initiate Collection
     *
     * @param i int
     */
    public final void initArray(int i) {
        // An existing list keeps its elements and only gets the new struct index; a non-list
        // becomes an empty list bound to i.
        if (kind != 5) {
            kind = 5;
            payload = new ObjectList();
        }
        scalar = i;
    }

    /**
     * OperateNumber
     *
     * @param right  Value
     * @param opcode byte opcode value
     */
    public final void applyBinary(Value right, int opcode) {
        // Checks run in order: boolean logic, number arithmetic and comparison, equality, null
        // operands, string concatenation, then an error. Booleans take only 8 and 9 here; other
        // opcodes fall through to the later checks.
        if (kind == 1 && right.kind == 1) {
            switch (opcode) {
                case 8:
                    scalar = (scalar != 0 || right.scalar != 0) ? 1 : 0;
                    return;
                case 9:
                    scalar = (scalar != 0 && right.scalar != 0) ? 1 : 0;
                    return;
                default:
                    break;
            }
        }

        // Arithmetic wraps on int overflow, shift counts use only their low five bits as in Java
        // (1 << 33 gives 2), and / or % by zero raises Java's ArithmeticException rather than
        // AnimationException.
        if (kind == 2 && right.kind == 2) {
            switch (opcode) {
                case 11:
                    scalar += right.scalar;
                    return;
                case 12:
                    scalar -= right.scalar;
                    return;
                case 13:
                    scalar *= right.scalar;
                    return;
                case 14:
                    scalar /= right.scalar;
                    return;
                case 16:
                    scalar %= right.scalar;
                    return;
                case 19:
                    scalar <<= right.scalar;
                    return;
                case 20:
                    scalar >>= right.scalar;
                    return;
                // Comparisons turn the receiver into a boolean, e.g. 3 < 5 leaves kind 1 with
                // scalar 1.
                case 3:
                    kind = 1;
                    scalar = scalar < right.scalar ? 1 : 0;
                    return;
                case 5:
                    kind = 1;
                    scalar = scalar <= right.scalar ? 1 : 0;
                    return;
                case 2:
                    kind = 1;
                    scalar = scalar > right.scalar ? 1 : 0;
                    return;
                case 6:
                    kind = 1;
                    scalar = scalar >= right.scalar ? 1 : 0;
                    return;
                case 18:
                    scalar &= right.scalar;
                    return;
                case 17:
                    scalar |= right.scalar;
                    return;
                default:
                    break;
            }
        }

        // Equality covers all kinds: differing kinds are unequal, two nulls are equal, and
        // strings, objects, lists and references compare payloads with equals; opcode 7 then
        // inverts the result.
        if (opcode == 4 || opcode == 7) {
            if (kind == right.kind) {
                switch (kind) {
                    case 1:
                    case 2:
                        kind = 1;
                        scalar = scalar == right.scalar ? 1 : 0;
                        break;
                    case 0:
                        kind = 1;
                        scalar = 1;
                        break;
                    default:
                        kind = 1;
                        scalar = payload.equals(right.payload) ? 1 : 0;
                        break;
                }
            } else {
                kind = 1;
                scalar = 0;
            }

            if (opcode == 7) {
                scalar = scalar == 0 ? 1 : 0;
            }
            return;
        }

        // A null left operand takes on the right operand for arithmetic, so null + 5 gives 5,
        // while comparisons and logic give false.
        if (kind == 0) {
            switch (opcode) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                    assign(right);
                    return;
                case 9:
                case 8:
                case 3:
                case 2:
                case 5:
                case 6:
                    setBoolean(false);
                    return;
                default:
                    break;
            }
        }

        // With a null right operand, comparisons and logic give false and every other opcode
        // leaves the left value as it was, e.g. 5 + null stays 5.
        if (right.kind == 0) {
            switch (opcode) {
                case 9:
                case 8:
                case 3:
                case 2:
                case 5:
                case 6:
                    setBoolean(false);
                    break;
                default:
                    break;
            }
            return;
        }

        // + on any other mix concatenates the toString forms: number 3 + string "a" gives "3a",
        // and true + false gives "truefalse".
        if (opcode == 11) {
            setString(toString() + right.toString());
            return;
        }

        // Reaching here means no branch accepted the pair, e.g. string - number, reported as code
        // 3 with both kind names.
        String op = operatorSymbol(opcode);
        throw new AnimationException(
                3,
                "Invalid operation: " + getKindName() + " " + op + " " + right.getKindName()
        );
    }

    /**
     * Unary NOT on a boolean or null value, or negation of a number.
     *
     * @param op 10 (not) or 15 (negate)
     */
    public final void applyUnary(int op) {
        if (op == 10 && kind == 1) {
            scalar = (scalar != 0) ? 0 : 1;
            return;
        }
        // ! on null yields true; ! on any other non-boolean, and negation of any non-number, fall
        // to the code 3 error.
        if (op == 10 && kind == 0) {
            kind = 1;
            scalar = 1;
            return;
        }
        if (op == 15 && kind == 2) {
            scalar = -scalar;
            return;
        }

        String opSymbol = operatorSymbol(op);

        throw new AnimationException(
                3,
                "Invalid operation " + opSymbol
        );
    }

    /**
     * Copy Refer
     *
     * @param v Value
     */
    public final void setReference(Value v) {
        // Becoming a reference zeroes scalar; an existing reference keeps its kind and only
        // changes target.
        if (kind != 6) {
            kind = 6;
            scalar = 0;
        }

        Value target;
        // Targeting a reference targets its referent instead, so references never chain: if b
        // refers to a, referring to b makes this refer to a.
        if (v.kind == 6) {
            target = (Value) v.payload;
        } else {
            target = v;
        }

        // Referring to itself, directly or through a reference that points back here, is rejected
        // with code 4.
        if (target == this) {
            throw new AnimationException(4, "Self refer error");
        }

        payload = target;
    }

    /**
     * Clears the element at the given index, growing the list as needed.
     *
     * @param producer Value
     * @param value    Value
     */
    public final void clearAt(Value producer, Value value) {
        if (kind != 5) {
            kind = 5;
            scalar = -1;
            payload = new ObjectList();
        }

        ObjectList v = (ObjectList) payload;
        // i is how far the index lies past the last slot, and the loop adds i + 1 null values:
        // index 5 in a 3-element list adds 3 to reach size 6, while an index already inside adds
        // none.
        int i = producer.scalar - v.size();
        while (i-- >= 0) {
            v.add(new Value());
        }
        ((Value) v.get(producer.scalar)).assign((Value) null);
    }

    /**
     * Put Col Value
     *
     * @param index Value
     * @param slot  Value
     * @return Value slot
     */
    public final Value putItem(Value index, Value slot) {
        if (kind != 5) {
            kind = 5;
            scalar = -1;
            payload = new ObjectList();
        }
        ObjectList v = (ObjectList) payload;
        // Inserts a copy of slot, shifting later items, but returns the caller's slot rather than
        // the stored copy.
        v.insert(index.scalar, new Value(slot));
        return slot;
    }

    /**
     * Remove Iter Value
     *
     * @param v Value
     * @return Value
     */
    public final Value getItem(Value v) {
        // Removes the element at v.scalar as well as returning it; a non-list gives null.
        if (kind == 5) {
            ObjectList list = (ObjectList) payload;
            return (Value) list.removeAt(v.scalar);
        }
        return null;
    }

    /**
     * Equals Value
     *
     * @param o Object o
     * @return boolean
     */
    public final boolean equals(Object o) {
        // Follows the same rules as the equality branch of applyBinary, and hashCode agrees with
        // it; a boolean and a number with the same scalar hash alike but are unequal.
        boolean y = true;
        boolean n = false;
        if (this == o) {
            return y;
        } else if (!(o instanceof Value)) {
            return n;
        } else {
            Value v = (Value) o;
            if (kind != v.kind) {
                return n;
            } else {
                switch (kind) {
                    case 1:
                    case 2:
                        return scalar == v.scalar;
                    case 0:
                        return y;
                    default:
                        return payload.equals(v.payload);
                }
            }
        }
    }

    /**
     * Size Value
     *
     * @return int size
     */
    public final int size() {
        // Element count for lists, char count for strings, 0 for every other kind including
        // objects.
        switch (kind) {
            case 5:
                return ((ObjectList) payload).size();
            case 3:
                return ((String) payload).length();
            default:
                return 0;
        }
    }

    /**
     * Convert String
     *
     * @return String str
     */
    public final String toString() {
        switch (kind) {
            case 0:
                // Null elements inside a list print this way too, e.g. [1,jsnull].
                return "jsnull";
            case 1:
                return scalar == 0 ? "false" : "true";
            case 2:
                return String.valueOf(scalar);
            case 5:
                // Elements print recursively, comma-separated without spaces and strings without
                // quotes, e.g. [1,true,abc].
                StringBuffer buf = new StringBuffer();
                buf.append('[');
                ObjectList v = (ObjectList) payload;
                int count = v.size();
                for (int i = 0; i < count; i++) {
                    Value t = (Value) v.get(i);
                    buf.append(t.toString());
                    if (i < count - 1) {
                        buf.append(',');
                    }
                }
                buf.append(']');
                return buf.toString();
            default:
                return payload.toString();
        }
    }

    /**
     * Access First
     *
     * @return Value first
     */
    public final Value peekFirst() {
        // Returns the first element without removing it.
        if (kind == 5) {
            return (Value) ((ObjectList) payload).first();
        }
        return null;
    }

    /**
     * Remove First
     *
     * @return Value first
     */
    public final Value peekSecond() {
        // Removes and returns the first element.
        if (kind == 5) {
            return (Value) ((ObjectList) payload).removeFirst();
        }
        return null;
    }

    /**
     * Access Last
     *
     * @return Value last
     */
    public final Value peekLast() {
        if (kind == 5) {
            return (Value) ((ObjectList) payload).last();
        }
        return null;
    }

    /**
     * Hash Value
     *
     * @return int value
     */
    public final int hashCode() {
        switch (kind) {
            case 1:
            case 2:
                return scalar;
            case 0:
                return 0;
            default:
                return payload.hashCode();
        }
    }

    /**
     * Delete Last
     */
    public final void removeLast() {
        if (kind == 5) {
            ((ObjectList) payload).removeLast();
        }
    }

    /**
     * Pop Value
     *
     * @return Value
     */
    public final Value removeFirst() {
        // Removes and returns the last element, the same end removeLast drops.
        if (kind == 5) {
            return (Value) ((ObjectList) payload).removeLast();
        }
        return null;
    }

    /**
     * Add Last
     *
     * @param v Value
     */
    public final void append(Value v) {
        // Stores a copy of v, so later setters on v do not reach the list, though a list or object
        // payload inside stays shared.
        if (kind != 5) {
            kind = 5;
            scalar = -1;
            payload = new ObjectList();
        }
        ((ObjectList) payload).append(new Value(v));
    }

    /**
     * Reset Value
     */
    public final void reset() {
        kind = 0;
        scalar = 0;
        payload = null;
    }

    /**
     * Add First
     *
     * @param v Value
     */
    public final void prepend(Value v) {
        if (kind != 5) {
            kind = 5;
            scalar = -1;
            payload = new ObjectList();
        }
        ((ObjectList) payload).insert(0, new Value(v));
    }

    /**
     * Deref Reference
     *
     * @return Value
     */
    public final Value deref() {
        // One level is enough because setReference never stores a reference as a target.
        if (kind == 6) {
            return (Value) payload;
        }
        return this;
    }

    /**
     * Convert To Boolean
     *
     * @return boolean the boolean value; false for null
     */
    public final boolean asBoolean() {
        // Null counts as false; any other kind besides boolean is an error with code 2.
        if (kind == 1) {
            return scalar != 0;
        }
        if (kind == 0) {
            return false;
        }
        throw new AnimationException(2, "Condition not boolean");
    }

    /**
     * Get Payload
     *
     * @return Object payload
     */
    public final Object getPayload() {
        return payload;
    }

    /**
     * Set Object
     *
     * @param o Object
     */
    public final void setObject(Object o) {
        // A null object becomes the null kind rather than kind 4 with a null payload.
        if (o == null) {
            reset();
        } else {
            if (kind != 4) {
                kind = 4;
                scalar = 0;
            }
            payload = o;
        }
    }

    /**
     * Typed Payload
     *
     * @return String s
     */
    public final String getString() {
        return (String) payload;
    }

    /**
     * Set List
     *
     * @param list ObjectList
     */
    public final void setList(ObjectList list) {
        // A null list becomes the null kind; an existing list keeps its struct index.
        if (list == null) {
            reset();
        } else {
            if (kind != 5) {
                kind = 5;
                scalar = -1;
            }
            payload = list;
        }
    }

    /**
     * Copy Layout
     *
     * @param v Value
     */
    public final void assign(Value v) {
        // Copies the payload reference, not the object behind it; a null argument resets this
        // value, which clearAt uses to empty a slot.
        if (v != null) {
            kind = v.kind;
            scalar = v.scalar;
            payload = v.payload;
        } else {
            reset();
        }
    }

    /**
     * Read Kind
     *
     * @return int kind
     */
    public final int getKind() {
        return kind;
    }

    /**
     * Map Kind Name
     *
     * @return String name
     */
    public final String getKindName() {
        // Kind 4 and any unknown kind report as object.
        switch (kind) {
            case 0:
                return "null";
            case 1:
                return "boolean";
            case 2:
                return "number";
            case 3:
                return "string";
            case 5:
                return "arrays";
            case 6:
                return "refers";
            default:
                return "object";
        }
    }

    /**
     * Set Integer
     *
     * @param i int
     */
    public final void setNumber(int i) {
        // Switching to number drops the payload; scalar is overwritten either way.
        if (kind != 2) {
            kind = 2;
            payload = null;
        }

        scalar = i;
    }

    /**
     * Set Boolean
     *
     * @param b boolean
     */
    public final void setBoolean(boolean b) {
        if (kind != 1) {
            kind = 1;
            payload = null;
        }

        scalar = b ? 1 : 0;
    }

    /**
     * Set String
     *
     * @param str String
     */
    public final void setString(String str) {
        if (str == null) {
            reset();
        } else {
            // scalar is zeroed only when the kind changes.
            if (kind != 3) {
                kind = 3;
                scalar = 0;
            }
            payload = str;
        }
    }

    /**
     * Read Col Key
     *
     * @param key Value
     * @param v   ObjectList
     * @return Value
     */
    public final Value getIndexed(Value key, ObjectList v) {
        // A string key is resolved through the NameIndex stored in v at this list's bound struct
        // index, so one must be bound first; other keys use their scalar directly. Positions past
        // the end give null instead of throwing.
        if (kind != 5) {
            return null;
        } else {
            ObjectList list = (ObjectList) payload;
            int index;
            if (key.kind == 3) {
                if (scalar < 0) {
                    throw new AnimationException(4, "No yet bind struct :" + (String) key.payload);
                }
                NameIndex renderer = (NameIndex) v.get(scalar);
                index = renderer.indexOf((String) key.payload);
            } else {
                index = key.scalar;
            }
            return index >= list.size() ? null : (Value) list.get(index);
        }
    }
}
