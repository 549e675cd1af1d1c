package os.useful.radio.manele.romania;

final class ObjectsUtil {
    private ObjectsUtil() {
    }

    /** Null-safe equality: two nulls are equal. */
    static boolean equals(Object a, Object b) {
        // a == b covers two nulls; after that only a needs a null check.
        return a == b || (a != null && a.equals(b));
    }
}
