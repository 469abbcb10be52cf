/*
 * Job queued by listExchanges; needs no input and completes with exchange IDs.
 */
package lansaren.ember.algorithm.pack.sor.preview;

class ListExchangesJob extends SORPreviewJob<long[]> {}
