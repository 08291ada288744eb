/*
 * Static helpers that share process-wide state: a ring of 256 reusable Value objects handed out in
 * round-robin order, five Random generators seeded from the clock at class load, and one digit
 * buffer. submit, submitObject, nextPooled and both fill methods advance the same poolIndex. A
 * slot is therefore reused after 256 further takes, and poolAt must read it before then.
 */
package util;

import engine.value.Value;

import java.util.Random;

public final class Utils
{
    private static Value[] pool = new Value[256];
    private static int poolIndex;

    private static int[] digitBuffer;

    private static Random[] randoms;
    private static long startTime;

    static {
        poolIndex = 0;

        // Filling every slot up front lets poolAt return a usable Value for any index 0..255.
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Value();
        }

        randoms = new Random[5];

        for (int i = 0; i < randoms.length; i++) {
            randoms[i] = new Random(System.currentTimeMillis());
        }

        startTime = System.currentTimeMillis();
        digitBuffer = new int[13];
    }

    public static int elapsedMillis() {
        return (int)(System.currentTimeMillis() - startTime);
    }

    public static int submit(Value value) {
        // Values of kind 2 are not pooled; their scalar is returned instead of a slot index.
        if (value.getKind() == 2) {
            return value.getScalar();
        }

        int index = poolIndex++;

        // Wraps the cursor so indexes stay in 0..255.
        if (poolIndex == pool.length) {
            poolIndex = 0;
        }

        pool[index].assign(value);
        return index;
    }

    public static int submitObject(Object o) {
        int index = poolIndex++;

        if (poolIndex == pool.length) {
            poolIndex = 0;
        }

        pool[index].setObject(o);
        return index;
    }

    public static int parseIntRange(String s, int from, int to) {
        int multiply = 1;
        int result = 0;
        int sign = 1;

        if (s.charAt(from) == '-') {
            sign = -1;
            ++from;
        }

        // Accumulates digits from the right end of s[from, to): for "-42" with from 0 and to 3,
        // the sign is taken first, then 2 and 4*10 give 42, which is returned as -42.
        for (int i = to; i > from; multiply *= 10) {
            result += (s.charAt(i - 1) - '0') * multiply;
            --i;
        }

        return sign * result;
    }

    public static Value poolAt(int index) {
        return pool[index];
    }

    public static String replaceAll(String s, String search, String replace) {
        // Both this and split treat their pattern argument as a regular expression, as
        // String.replaceAll and String.split do.
        return s.replaceAll(search, replace);
    }

    public static void seedRandom(int index, int seed) {
        randoms[index].setSeed(seed);
    }

    public static void fillFromIntList(IntList intList, ObjectList target) {
        for (int i = 0; i < intList.size(); i++) {
            Value v = nextPooled();
            v.setNumber(intList.get(i));
            // Each added Value is a shared pool slot, so later pool takes overwrite entries
            // already in target.
            target.add(v);
        }
    }

    public static void xorBytes(byte[] dest, byte[] keyBytes) {
        int length = dest.length;
        int keyLength = keyBytes.length;
        int keyIndex = 0;

        for (int i = 0; i < length; ++i) {
            // The key repeats cyclically over dest.
            dest[i] ^= keyBytes[keyIndex];
            ++keyIndex;
            if (keyIndex == keyLength) {
                keyIndex = 0;
            }
        }
    }

    public static void fillFromIntArray(int[] intArray, ObjectList target) {
        for (int i = 0; i < intArray.length; i++) {
            Value v = nextPooled();
            v.setNumber(intArray[i]);
            target.add(v);
        }
    }

    public static String[] split(String s, String delim) {
        return s.split(delim);
    }

    public static int currentSeconds() {
        return (int)(System.currentTimeMillis() / 1000L);
    }

    public static int nextRandom(int index, int bound) {
        // A bound of zero returns 0 instead of calling nextInt.
        return bound == 0 ? 0 : randoms[index].nextInt(bound);
    }

    public static void seed(int seed) {
        randoms[0].setSeed(seed);
    }

    public static int randomInt(int maxValue) {
        return maxValue == 0 ? 0 : randoms[0].nextInt(maxValue);
    }

    private static Value nextPooled() {
        int index = poolIndex++;

        if (poolIndex == pool.length) {
            poolIndex = 0;
        }

        return pool[index];
    }

    public static int[] digitsOf(int value) {
        // Returns the shared buffer: slot 0 holds the digit count, slot 1 holds 1 for non-negative
        // values and 0 otherwise, and digits follow from slot 2, most significant first. For
        // example, -305 gives 3, 0, 3, 0, 5. A later call overwrites it.
        digitBuffer[1] = value >= 0 ? 1 : 0;

        int absVal = Math.abs(value);
        int count = 0;

        while (true) {
            int tmp = absVal / 10;

            // Writes digits right to left ending at slot 12; the copy then moves them down to slot
            // 2.
            digitBuffer[12 - count] = absVal - tmp * 10;

            ++count;

            if (tmp == 0) {
                break;
            }

            absVal = tmp;
        }

        System.arraycopy(digitBuffer, 13 - count, digitBuffer, 2, count);

        digitBuffer[0] = count;

        return digitBuffer;
    }

    public static int nextPowerOfTwo(int value) {
        int power = 1;

        // Values up to 1 give 1; 100 gives 128.
        while (power < value) {
            power <<= 1;
        }

        return power;
    }
}
