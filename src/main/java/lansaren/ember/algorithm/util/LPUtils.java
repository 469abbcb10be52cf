/*
 * Converts symbols for LPManager between the slash form used with the central security master and
 * the plain form.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.gflog.Log;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
class LPUtils {
    // Returns an array of the same size and order; a slashless symbol of exactly six characters is
    // split 3/3, e.g. EURUSD to EUR/USD, and any other slashless symbol is kept as is with a
    // warning.
    static String[] convertFromDeprecatedSymbology(List<String> symbols, Log log) {
        String[] result = new String[symbols.size()];

        for (int i = 0; i < symbols.size(); i++) {
            String symbol = symbols.get(i);
            if (!symbol.contains("/")) {
                if (symbol.length() == 6) {
                    symbol = symbol.substring(0, 3) + '/' + symbol.substring(3);
                } else {
                    log.warn("Can't figure out how to convert symbol \"%s\" to new symbology").with(symbol);
                }
            }

            result[i] = symbol;
        }

        return result;
    }

    // This drops the slash, so "BTC/USD" becomes "BTCUSD". Symbols without a slash are returned as
    // given.
    static CharSequence convertToDeprecatedSymbology(CharSequence symbol) {
        if (CharSequenceUtil.contains(symbol, "/")) {
            String s = CharSequenceUtil.toString(symbol);
            // Only the first slash is removed, so A/B/C becomes AB/C.
            return s.substring(0, s.indexOf('/')) + s.substring(s.indexOf('/') + 1);
        }
        return symbol;
    }
}
