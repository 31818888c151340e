/*
 * Converts between hex text and bytes, two characters per byte, with upper case on output.
 */
package PrireRex;

/**
 * Turns hex text into bytes and bytes into upper-case hex text.
 */
public class unionStr {
    public byte[] aschex_to_bcdhex(String aschex) {
        // Text of odd length loses its last character, and a non-hex pair makes parseInt throw.
        byte[] bcdhex = new byte[aschex.length() / 2];
        for (int i = 0; i < bcdhex.length; i++) {
            bcdhex[i] = (byte) Integer.parseInt(aschex.substring(2 * i, 2 * i + 2), 16);
        }
        return bcdhex;
    }

    public String bcdhex_to_aschex(byte[] bcdhex) {
        StringBuilder aschex = new StringBuilder();
        for (byte b : bcdhex) {
            // Masking with 0xff turns byte -2 into 254, so it prints FE rather than a signed
            // value.
            aschex.append(String.format("%02X", b & 0xff));
        }
        return aschex.toString();
    }
}
