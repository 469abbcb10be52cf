// Stand-in for the maker's decimal library: Decimal64 values in longs, arithmetic through BigDecimal.
package com.epam.deltix.dfp;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;

/**
 * A decimal is (-1)^s * C * 10^E in a BID64-style long. If C < 2^53: bit 63 sign, bits 62..53 E + 398,
 * bits 52..0 C. Otherwise: sign, bits 62..61 = 11, bits 60..51 E + 398, bits 50..0 the low bits of C
 * (implicit high bits 100). Finite values are canonical: trailing zeros of C are stripped, zero is C=0, E=0.
 */
public class Decimal64Utils {
    private static final MathContext MC = new MathContext(16, RoundingMode.HALF_EVEN);
    private static final int BIAS = 398, MAX_EXP = 369;
    private static final long MAX_COEF = 9_999_999_999_999_999L;
    private static final long INF = 0x7800000000000000L;

    public static final long NaN = 0x7C00000000000000L;
    public static final long NULL = -128L;
    public static final long ZERO = 0x31C0000000000000L;
    public static final long ONE = 0x31C0000000000001L;
    public static final long MAX_VALUE = pack(false, MAX_COEF, MAX_EXP);

    protected Decimal64Utils() {
    }

    private static long pack(boolean negative, long c, int e) {
        long sign = negative ? Long.MIN_VALUE : 0;
        long be = e + BIAS;
        return c < 1L << 53 ? sign | be << 53 | c : sign | 3L << 61 | be << 51 | (c & (1L << 51) - 1);
    }

    private static boolean isFinite(long x) {
        return (x & INF) != INF;
    }

    private static BigDecimal big(long x) {
        long c;
        int e;
        if ((x & 0x6000000000000000L) == 0x6000000000000000L) {
            e = (int) (x >>> 51 & 0x3FF) - BIAS;
            c = 1L << 53 | x & (1L << 51) - 1;
        } else {
            e = (int) (x >>> 53 & 0x3FF) - BIAS;
            c = x & (1L << 53) - 1;
        }
        return BigDecimal.valueOf(x < 0 ? -c : c, -e);
    }

    private static long of(BigDecimal v) {
        v = v.round(MC);
        if (v.scale() > BIAS)
            v = v.setScale(BIAS, RoundingMode.HALF_EVEN);
        if (v.signum() == 0)
            return ZERO;
        v = v.stripTrailingZeros();
        long c = v.unscaledValue().abs().longValueExact();
        int e = -v.scale();
        for (; e > MAX_EXP && c <= MAX_COEF / 10; e--)
            c *= 10;
        if (e > MAX_EXP)
            return v.signum() < 0 ? INF | Long.MIN_VALUE : INF;
        return pack(v.signum() < 0, c, e);
    }

    private static long calc(long a, long b, BinaryOperator<BigDecimal> f, DoubleBinaryOperator d) {
        if (isNaN(a) || isNaN(b))
            return NaN;
        if (!isFinite(a) || !isFinite(b))
            return fromDouble(d.applyAsDouble(toDouble(a), toDouble(b)));
        return of(f.apply(big(a), big(b)));
    }

    // ---- predicates (false when an argument is NaN) ----

    public static boolean isNaN(long x) {
        return (x & NaN) == NaN;
    }

    public static boolean isNull(long x) {
        return x == NULL;
    }

    /** Orders NaN above everything (all NaNs equal), then by value. */
    public static int compareTo(long a, long b) {
        boolean na = isNaN(a), nb = isNaN(b);
        if (na || nb)
            return Boolean.compare(na, nb);
        int ra = isFinite(a) ? 0 : a < 0 ? -1 : 1, rb = isFinite(b) ? 0 : b < 0 ? -1 : 1;
        return ra != rb || ra != 0 ? Integer.compare(ra, rb) : big(a).compareTo(big(b));
    }

    /** compareTo as -1/0/1, or 2 when either side is NaN. */
    private static int cmp(long a, long b) {
        return isNaN(a) || isNaN(b) ? 2 : Integer.signum(compareTo(a, b));
    }

    public static boolean isEqual(long a, long b) {
        return cmp(a, b) == 0;
    }

    /** True when the values differ or either is NaN, as for doubles. */
    public static boolean isNotEqual(long a, long b) {
        return !isEqual(a, b);
    }

    /** Bitwise equality: with canonical values that is equality of values, and NaN equals itself. */
    public static boolean equals(long a, long b) {
        return a == b;
    }

    public static boolean isLess(long a, long b) {
        return cmp(a, b) == -1;
    }

    public static boolean isLessOrEqual(long a, long b) {
        return cmp(a, b) <= 0;
    }

    public static boolean isGreater(long a, long b) {
        return cmp(a, b) == 1;
    }

    public static boolean isGreaterOrEqual(long a, long b) {
        int c = cmp(a, b);
        return c == 0 || c == 1;
    }

    /** Any zero coefficient, also a non-canonical one such as the Java default 0L. */
    public static boolean isZero(long x) {
        return isFinite(x) && big(x).signum() == 0;
    }

    public static boolean isNonZero(long x) {
        return isNotEqual(x, ZERO);
    }

    public static boolean isPositive(long x) {
        return isGreater(x, ZERO);
    }

    public static boolean isNegative(long x) {
        return isLess(x, ZERO);
    }

    public static boolean isNonPositive(long x) {
        return isLessOrEqual(x, ZERO);
    }

    public static boolean isNonNegative(long x) {
        return isGreaterOrEqual(x, ZERO);
    }

    // ---- arithmetic (NaN in, NaN out) ----

    public static long add(long a, long b) {
        return calc(a, b, BigDecimal::add, Double::sum);
    }

    public static long subtract(long a, long b) {
        return calc(a, b, BigDecimal::subtract, (x, y) -> x - y);
    }

    public static long multiply(long a, long b) {
        return calc(a, b, BigDecimal::multiply, (x, y) -> x * y);
    }

    public static long multiply(long a, long b, long c) {
        return multiply(multiply(a, b), c);
    }

    /** Division by zero gives an infinity, or NaN for 0/0. */
    public static long divide(long a, long b) {
        if (isZero(b) && !isNaN(a))
            return fromDouble(toDouble(a) / 0.0);
        return calc(a, b, (x, y) -> x.divide(y, MC), (x, y) -> x / y);
    }

    public static long multiplyByInteger(long x, long n) {
        return multiply(x, fromLong(n));
    }

    public static long divideByInteger(long x, int n) {
        return divide(x, fromLong(n));
    }

    /** a * b + c. */
    public static long multiplyAndAdd(long a, long b, long c) {
        return add(multiply(a, b), c);
    }

    public static long negate(long x) {
        return isNaN(x) || isZero(x) ? x : x ^ Long.MIN_VALUE;
    }

    public static long abs(long x) {
        return isNaN(x) ? x : x & Long.MAX_VALUE;
    }

    public static long min(long a, long b) {
        return isNaN(a) || isNaN(b) ? NaN : compareTo(a, b) <= 0 ? a : b;
    }

    public static long max(long a, long b) {
        return isNaN(a) || isNaN(b) ? NaN : compareTo(a, b) >= 0 ? a : b;
    }

    /** (a + b) / 2. */
    public static long average(long a, long b) {
        return calc(a, b, (x, y) -> x.add(y).divide(BigDecimal.valueOf(2), MC), (x, y) -> (x + y) / 2);
    }

    public static long mean(long a, long b) {
        return average(a, b);
    }

    // ---- rounding to a whole multiple of a step (NaN for a NaN or zero step) ----

    private static long roundTo(long x, long multiple, RoundingMode mode) {
        if (isZero(multiple) || !isFinite(x) || !isFinite(multiple))
            return isFinite(x) ? NaN : x;
        BigDecimal m = big(multiple);
        return of(big(x).divide(m, 0, mode).multiply(m));
    }

    /** To the nearest multiple, halves away from zero. */
    public static long round(long x, long multiple) {
        return roundTo(x, multiple, RoundingMode.HALF_UP);
    }

    public static long roundTowardsNegativeInfinity(long x, long multiple) {
        return roundTo(x, multiple, RoundingMode.FLOOR);
    }

    public static long roundTowardsNegativeInfinity(long x) {
        return roundTo(x, ONE, RoundingMode.FLOOR);
    }

    public static long roundTowardsPositiveInfinity(long x, long multiple) {
        return roundTo(x, multiple, RoundingMode.CEILING);
    }

    // ---- conversions ----

    public static long fromLong(long n) {
        return of(BigDecimal.valueOf(n));
    }

    public static long fromInt(int n) {
        return fromLong(n);
    }

    /** mantissa * 10^-scale, e.g. (1, 2) is 0.01. */
    public static long fromFixedPoint(long mantissa, int scale) {
        return of(BigDecimal.valueOf(mantissa, scale));
    }

    /** Uses the shortest decimal text of the double, rounded to 16 digits. */
    public static long fromDouble(double d) {
        if (Double.isNaN(d))
            return NaN;
        if (Double.isInfinite(d))
            return d > 0 ? INF : INF | Long.MIN_VALUE;
        return of(BigDecimal.valueOf(d));
    }

    public static double toDouble(long x) {
        if (isNaN(x))
            return Double.NaN;
        if (!isFinite(x))
            return x < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        return big(x).doubleValue();
    }

    /** Truncates towards zero; NaN gives 0 and infinities the long limits, as for a double. */
    public static long toLong(long x) {
        return isFinite(x) ? big(x).longValue() : (long) toDouble(x);
    }

    /** Plain or scientific text, also NaN and [+-]Infinity; NumberFormatException otherwise. */
    public static long parse(CharSequence text) {
        if (text == null)
            throw new NumberFormatException("null");
        String s = text.toString().trim();
        if (s.equalsIgnoreCase("NaN"))
            return NaN;
        if (s.matches("(?i)[+-]?inf(inity)?"))
            return fromDouble(s.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
        return of(new BigDecimal(s));
    }

    public static long tryParse(CharSequence text, long defaultValue) {
        try {
            return parse(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Plain notation without trailing zeros: 100.5, 0.001, 3, -2.25; NaN, null (for NULL), Infinity. */
    public static String toString(long x) {
        if (x == NULL)
            return "null";
        if (!isFinite(x))
            return isNaN(x) ? "NaN" : x < 0 ? "-Infinity" : "Infinity";
        return big(x).stripTrailingZeros().toPlainString();
    }
}
