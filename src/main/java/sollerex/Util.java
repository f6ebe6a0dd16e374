package sollerex;

import java.util.Arrays;

public class Util {
    /* true, pokud obě pole obsahují stejné bajty */
    public static boolean byteequals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    private Util() {}
}
