// Stand-in for the maker's decimal library (lansaren name): the same static members as com.epam.deltix.dfp.Decimal64Utils.
package lansaren.dfp;

public class Decimal64Utils extends com.epam.deltix.dfp.Decimal64Utils {
}
