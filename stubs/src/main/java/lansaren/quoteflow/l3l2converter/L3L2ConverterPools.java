// Stand-in for the maker's order book library (quoteflow): what L3 converters share (this stand-in's converters share nothing).
package lansaren.quoteflow.l3l2converter;

public class L3L2ConverterPools {
}
