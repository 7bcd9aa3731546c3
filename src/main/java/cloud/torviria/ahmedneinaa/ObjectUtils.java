package cloud.torviria.ahmedneinaa;

public class ObjectUtils {

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls and the same instance, so equals is only called on a non-null a.
        return a == b || (a != null && a.equals(b));
    }
}
