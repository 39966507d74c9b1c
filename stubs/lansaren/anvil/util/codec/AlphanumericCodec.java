// Stand-in for the maker's lansaren.anvil library, which cannot be had here: only the members this project calls.
package lansaren.anvil.util.codec;

public final class AlphanumericCodec {
    private static final int MAX_LENGTH = 10;

    private AlphanumericCodec() {
    }

    /**
     * Packs up to 10 characters from 0x20 to 0x5F into a long: the length in the top 4 bits, then
     * 6 bits for each character, the first character highest.
     */
    public static long encode(String value) {
        int length = value.length();
        if (length > MAX_LENGTH)
            throw new IllegalArgumentException("Too long for alphanumeric: " + value);
        long result = (long) length << 60;
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x5F)
                throw new IllegalArgumentException("Not alphanumeric character in: " + value);
            result |= (long) (c - 0x20) << (54 - 6 * i);
        }
        return result;
    }
}
