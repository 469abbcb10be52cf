/*
 * Converts trading symbols between the slash form and the older slashless form.
 */
package lansaren.ember.algorithm.pack.xor.lp;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.gflog.Log;

import java.util.List;

class LPUtils
{    
    static String[] convertFromDeprecatedSymbology(
        List<String> symbols, 
        Log          log
    )
    {
        // Output keeps input order and size; only six-character slashless symbols are split 3/3,
        // e.g. "ETHBTC" becomes "ETH/BTC", while the rest are logged and passed through unchanged.
        String [] result = new String[symbols.size()];
        for (int i = 0; i < symbols.size(); i++) {
            String symbol = symbols.get(i);
            if (!symbol.contains("/")) {
                if (symbol.length() == 6) {
                    symbol = symbol.substring(0, 3) + '/' + symbol.substring(3);
                }
                else {
                    log.warn("Can't figure out how to convert symbol \"%s\" to new symbology").with(symbol);
                }
            }
            result[i] = symbol;
        }
        return result;
    }

    /**
     * Removes the slash, so "BTC/USD" becomes "BTCUSD". Symbols without a slash are returned
     * unchanged.
     */
    static CharSequence    convertToDeprecatedSymbology(CharSequence symbol) {
        if (CharSequenceUtil.contains(symbol, "/")) {
            String s = CharSequenceUtil.toString(symbol);
            // Only the first slash is removed; any later one stays.
            return  s.substring(0, s.indexOf('/')) + s.substring(s.indexOf('/') + 1);
        }
        else {
            return symbol;
        }
    }

}
