// Stand-in for the maker's lansaren.dfp library, which cannot be had here: only the members this project calls.
package lansaren.dfp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class Decimal64Utils {
    private static final int MAX_DIGITS = 16;
    private static final int BIAS = 398;
    private static final int MIN_EXPONENT = -BIAS;
    private static final int MAX_EXPONENT = 369;
    private static final BigInteger MAX_COEFFICIENT = BigInteger.TEN.pow(MAX_DIGITS);

    private Decimal64Utils() {
    }

    /**
     * The IEEE 754-2008 decimal64 value of a decimal number in binary integer decimal encoding:
     * coefficient and exponent as written, rounded half-even to 16 digits.
     */
    public static long parse(String value) {
        BigDecimal number = new BigDecimal(value.trim()).round(new MathContext(MAX_DIGITS, RoundingMode.HALF_EVEN));
        // Too small an exponent loses digits; too large a one is taken up by trailing zeros.
        if (-number.scale() < MIN_EXPONENT)
            number = number.setScale(-MIN_EXPONENT, RoundingMode.HALF_EVEN);
        while (-number.scale() > MAX_EXPONENT && number.unscaledValue().abs().multiply(BigInteger.TEN).compareTo(MAX_COEFFICIENT) < 0)
            number = number.setScale(number.scale() + 1);
        if (-number.scale() > MAX_EXPONENT || number.unscaledValue().abs().compareTo(MAX_COEFFICIENT) >= 0)
            throw new NumberFormatException("Out of decimal64 range: " + value);

        long sign = value.trim().startsWith("-") ? Long.MIN_VALUE : 0;
        long exponent = BIAS - number.scale();
        long coefficient = number.unscaledValue().abs().longValueExact();
        if (coefficient < (1L << 53))
            return sign | exponent << 53 | coefficient;
        return sign | 0x6000000000000000L | exponent << 51 | (coefficient & ((1L << 51) - 1));
    }
}
