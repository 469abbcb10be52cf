// Stand-in for the tick database's currency codec: a three-letter code packed into a short, 5 bits a letter.
package lansaren.qsrv.hf.pub;

public final class CurrencyCodec {
    private CurrencyCodec() {
    }

    public static short codeToShort(String code) {
        if (code.length() != 3)
            throw new IllegalArgumentException("Currency code must have 3 letters: " + code);
        int result = 0;
        for (int i = 0; i < 3; i++) {
            char c = Character.toUpperCase(code.charAt(i));
            if (c < 'A' || c > 'Z')
                throw new IllegalArgumentException("Currency code must have letters only: " + code);
            result = (result << 5) | (c - 'A' + 1);
        }
        return (short) result;
    }
}
