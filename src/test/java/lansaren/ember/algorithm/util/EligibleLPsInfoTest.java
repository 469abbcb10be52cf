/*
 * Tests EligibleLPsInfo's parsing of comma-separated exchange entries, each optionally followed by
 * a connector and an account, and LPUtils' conversion between slashed and unslashed symbols.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.codec.AlphanumericCodec;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EligibleLPsInfoTest {

    @Test
    void parsesExchangesConnectorsAndAccounts() {
        EligibleLPsInfo info = new EligibleLPsInfo();
        // EX1 has no connector. EX2 has connector C2, and the two fields after it, SRC and ACC,
        // together form the account "SRC:ACC".
        info.setEligibleLPs("EX1,EX2:C2:SRC:ACC");

        assertEquals("EX1,EX2:C2:SRC:ACC", info.asString().toString());
        // Exchange ids are returned in list order, each encoded through AlphanumericCodec.
        assertEquals(List.of(AlphanumericCodec.encode("EX1"), AlphanumericCodec.encode("EX2")), info.getExchangeIds());

        EligibleLPsInfo.EligibleLP lp = info.getEligibleLP("EX2");
        assertEquals("C2", lp.getConnectorName().toString());
        AsciiStringBuilder account = new AsciiStringBuilder();
        lp.getAccountID(account);
        assertEquals("SRC:ACC", account.toString());

        // An entry without a connector gives an empty connector name, while an exchange not in the
        // list gives null.
        assertEquals("", info.getEligibleLP("EX1").getConnectorName().toString());
        assertNull(info.getEligibleLP("EX3"));
    }

    @Test
    void rejectsMalformedLists() {
        EligibleLPsInfo info = new EligibleLPsInfo();
        // The bad lists are: a space after the comma, an empty entry, a source without an account,
        // an empty source, and too many fields. Each one throws and leaves info empty.
        for (String bad : new String[] {"EX1, EX2", "EX1,,EX2", "EX1:C1:SRC", "EX1:C1::ACC", "EX1:C:S:A:E"}) {
            assertThrows(IllegalArgumentException.class, () -> info.setEligibleLPs(bad), bad);
            assertTrue(info.isEmpty(), bad);
        }
    }

    @Test
    void convertsDeprecatedSymbology() {
        // ETHUSD gains a slash, BTC/USD passes through unchanged, and XAUUSDT is also left as it
        // is.
        assertArrayEquals(new String[] {"ETH/USD", "BTC/USD", "XAUUSDT"},
            LPUtils.convertFromDeprecatedSymbology(List.of("ETHUSD", "BTC/USD", "XAUUSDT"), lansaren.gflog.LogFactory.getLog(LPUtils.class)));
        // Going back removes the slash, also for a four-letter base such as DOGE.
        assertEquals("BTCUSD", LPUtils.convertToDeprecatedSymbology("BTC/USD").toString());
        assertEquals("DOGEUSD", LPUtils.convertToDeprecatedSymbology("DOGE/USD").toString());
    }
}
