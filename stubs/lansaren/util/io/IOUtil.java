// Stand-in for the maker's lansaren.util library, which cannot be had here: only the members this project calls.
package lansaren.util.io;

import java.nio.charset.StandardCharsets;

public final class IOUtil {
    private IOUtil() {
    }

    /**
     * Mangles a value with a key: the value's UTF-8 bytes XOR the key's bytes, written as hex.
     * split with the same key gives the value back.
     */
    public static String concat(String value, String key) {
        byte[] bytes = xor(value.getBytes(StandardCharsets.UTF_8), key);
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            result.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return result.toString();
    }

    public static String split(String value, String key) {
        if (value.length() % 2 != 0)
            throw new IllegalArgumentException("Not a mangled value");
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return new String(xor(bytes, key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= keyBytes[i % keyBytes.length];
        return bytes;
    }
}
