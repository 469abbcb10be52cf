/*
 * Carries routing state for one slicing parent order: four per-exchange flag masks, the linked
 * instrument data, a lazily chosen balancing currency and a filtered copy of the new request's
 * custom attributes. copyCustomAttributes fills the builder that addCustomAttributes later stamps
 * onto outgoing events, and setInstrumentData must precede getCurrencyForBalancingL. clear
 * restores every field's start value, and onDeactivate removes the order from its instrument's
 * active orders.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableOrderEvent;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.Side;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import javax.annotation.Nullable;

public class SOROrder extends SlicingAlgoOrder<SOROrderParameters> {

    /**
     * Long.MIN_VALUE means not computed yet.
     */
    @Alphanumeric
    private long        balancingCurrency = Long.MIN_VALUE;

    private boolean         isProcessed;

    // These are basically flags for bit sets
    // Indexes are exchange indexes
    // These are reset in clear()
    private long            missingExchangeSymbolBitmask = 0;
    private long            incompatibleTimeInForceBitmask = 0;
    private long            exchangeRejectionBitmask = 0;
    private long            presentMarketDataBitmask = 0;

    SOROrder() {
        super(SOROrderParameters::new);
    }

    void setIsProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }

    boolean getIsProcessed() {
        return isProcessed;
    }

    private SORInstrumentData instrumentData;

    void setInstrumentData(SORInstrumentData instrumentData) {
        this.instrumentData = instrumentData;
    }

    SORInstrumentData getInstrumentData() {
        return instrumentData;
    }

    EligibleLPsInfo getEligibleLPs() {
        return getCurrentParameters().getEligibleLPs();
    }

    long getMissingExchangeSymbolBitmask() {
        return missingExchangeSymbolBitmask;
    }

    long getIncompatibleTimeInForceBitmask() {
        return incompatibleTimeInForceBitmask;
    }

    long getExchangeRejectionBitmask() {
        return exchangeRejectionBitmask;
    }

    /**
     * The mask is inverted, so every bit not marked present reads as missing, unused indexes
     * included; on a cleared order, after markPresentMarketData(2) only bit 2 is clear.
     */
    long getNoMarketDataBitmask() {
        return ~presentMarketDataBitmask;
    }

    /**
     * Each index from 0 to 63 owns one bit, and marks accumulate until clear. An index of -1
     * leaves the mask unchanged, in this method and in the three mark methods below.
     */
    void markMissingSymbol(int exchangeIndex) {
        if (exchangeIndex != -1)
            missingExchangeSymbolBitmask |= (1L << exchangeIndex);
    }

    void markIncompatibleTimeInForce(int exchangeIndex) {
        if (exchangeIndex != -1)
            incompatibleTimeInForceBitmask |= (1L << exchangeIndex);
    }

    void markRejectedExchange(int exchangeIndex) {
        if (exchangeIndex != -1)
            exchangeRejectionBitmask |= (1L << exchangeIndex);
    }

    void markPresentMarketData(int exchangeIndex) {
        if (exchangeIndex != -1)
            presentMarketDataBitmask |= (1L << exchangeIndex);
    }

    @Nullable
    private CustomAttributeListBuilder  attributesBuilder;

    /**
     * Keeps the request attributes whose key is listed, in request order: keys {18, 7002} applied
     * to request keys 18, 40, 7002 keep 18 and 7002. The break stops a key repeated in the list
     * from adding one attribute twice. A null or empty key list, or a request without attributes,
     * leaves the builder as it is.
     */
    void copyCustomAttributes(OrderNewRequest request, int[] customAttributeKeysToCopy) {
        if (customAttributeKeysToCopy != null && customAttributeKeysToCopy.length > 0 && request.hasAttributes()) {
            if (attributesBuilder == null)
                attributesBuilder = new CustomAttributeListBuilder();
            else
                attributesBuilder.clear();

            ObjectList<CustomAttribute> attributes = request.getAttributes();
            for (int i = 0; i < attributes.size(); i++) {
                CustomAttribute attribute = attributes.get(i);

                for (int customAttributeKey : customAttributeKeysToCopy) {
                    if (attribute.getKey() == customAttributeKey) {
                        attributesBuilder.add(attribute);
                        break;
                    }
                }
            }
        }
    }

    void addCustomAttributes(MutableOrderEvent event) {
        if (attributesBuilder != null && !attributesBuilder.isEmpty()) {
            if (event.hasAttributes()) {
                // The cast to ObjectArrayList throws ClassCastException for any other list type.
                attributesBuilder.allocatingCopyAll((ObjectArrayList) event.getAttributes());
            }
            else {
                event.setAttributes(attributesBuilder.build());
            }
        }
    }

    /**
     * Buying an FX pair spends term currency and selling spends base currency, so that currency's
     * balance limits the order. For other instrument types the value stays Long.MIN_VALUE and is
     * recomputed on each call, and BalanceProcessor.getBalance returns null for it.
     */
    @Alphanumeric
    public long getCurrencyForBalancingL() {
        if (balancingCurrency == Long.MIN_VALUE) {
            if (instrumentData.getInstrumentType() == InstrumentType.FX) {
                if (getSide() == Side.BUY)
                    balancingCurrency = instrumentData.getTermCurrency();
                else
                    balancingCurrency = instrumentData.getBaseCurrency();
            }
        }

        return balancingCurrency;
    }

    @Override
    public void onDeactivate(OrderEvent finalEvent) {
        super.onDeactivate(finalEvent);

        if (instrumentData != null)
            instrumentData.getActiveOrders().remove(this);
    }

    @Override
    public void clear() {
        super.clear();

        missingExchangeSymbolBitmask = 0;
        incompatibleTimeInForceBitmask = 0;
        exchangeRejectionBitmask = 0;
        presentMarketDataBitmask = 0;

        instrumentData = null;

        balancingCurrency = Long.MIN_VALUE;

        isProcessed = false;

        // The builder is emptied, not dropped, so the next copyCustomAttributes call reuses it.
        if (attributesBuilder != null)
            attributesBuilder.clear();
    }
}
