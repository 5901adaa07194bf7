package util;

public class HexUtil {

    /** Big-endian int of up to four bytes from offset, stopping at the end of the array. */
    public static int bytesToInt(byte[] bytes, int offset) {
        int value = 0;
        for (int i = offset; i < Math.min(offset + 4, bytes.length); i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
