/*
 * Job queued by exchangeInfo; holds the symbol whose per-exchange constraints complete its future.
 */
package lansaren.ember.algorithm.pack.sor.preview;

class ExchangeInfoJob extends SORPreviewJob<SORPreviewLPInfo[]> {
    final String symbol;

    ExchangeInfoJob(String symbol) {
        this.symbol = symbol;
    }
}
