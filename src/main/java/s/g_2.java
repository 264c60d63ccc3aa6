package s;

/**
 * Values table of an int-coded enum: its codes run from 1 to the number of constants.
 */
public final class g_2 {

    private g_2() {
    }

    public static int[] c(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
