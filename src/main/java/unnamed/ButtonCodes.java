/*
 * Exposes a shared table of seven integer button codes as an interface constant.
 */
package unnamed;

public interface ButtonCodes {
    public int[] buttonCodes = {173, 174, 176, 174, 171, 172, 175};
}
