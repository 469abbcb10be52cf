/*
 * Holds the runtime state of one liquidity provider around its ExchangeInfo: session status, a
 * reject counter, and per-symbol TickerLPInfo records created on first use. Most per-symbol
 * getters and setters go through getOrCreateTickerLPInfo, so even a read adds an entry for an
 * unseen symbol; only getTickerLPInfo looks up without creating one. Exchange-level queries such
 * as name, id and order support are passed on to the ExchangeInfo.
 */
package lansaren.ember.algorithm.pack.xor.lp;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.dfp.Decimal;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatus;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.gflog.Log;
import lansaren.timebase.api.messages.service.ExchangeStatusChangeMessage;
import lansaren.util.collections.CharSequenceToObjectMapQuick;

import javax.annotation.Nullable;

public class LiquidityProviderInfo {

    private final Log                               logger;
    private final ExchangeInfo                      exchangeInfo;

    /**
     * Starts disconnected, so isConnected is false until a CONNECTED status arrives.
     */
    private SessionStatus status = SessionStatus.DISCONNECTED;

    /**
     * Keyed by symbol; holds private copies of the latest status message for each symbol.
     */
    private CharSequenceToObjectMapQuick<ExchangeStatusChangeMessage>   symbolsStatus = new CharSequenceToObjectMapQuick<>();
    private CharSequenceToObjectMapQuick<TickerLPInfo> tickerInfos = new CharSequenceToObjectMapQuick<>();
    /**
     * Set back to zero on every status update, whether connected or not.
     */
    private long                                    rejectsCounter = 0;

    public LiquidityProviderInfo(ExchangeInfo exchangeInfo, Log logger) {
        this.exchangeInfo = exchangeInfo;
        this.logger = logger;
    }

    public boolean      isConnected() {
        return status == SessionStatus.CONNECTED;
    }

    protected void      updateStatus(SessionStatus status) {
        assert status != null;
        if (this.status != status) {
            this.status = status;
        }
        // Logs on every call, even when the status is unchanged, and the counter reset below
        // happens either way.
        if (isConnected()) {
            logger.info().append("Connected to exchange ").append(exchangeInfo.getExchangeName()).commit();
        }
        else {
            logger.warn().append("Disconnected from exchange ").append(exchangeInfo.getExchangeName()).commit();
        }
        resetRejectsCounter();
    }

    public long         getRejectsCounter() {
        return rejectsCounter;
    }

    public long         incrementRejectsCounter() {
        return ++rejectsCounter;
    }

    public void         resetRejectsCounter() {
        this.rejectsCounter = 0;
    }

    public TickerLPInfo getOrCreateTickerLPInfo(CharSequence symbol) {
        // Looks up with the caller's CharSequence; on a miss the key is copied into a String, so
        // the stored key does not depend on the caller's object.
        TickerLPInfo tickerLPInfo = tickerInfos.get(symbol, null);
        if (tickerLPInfo == null) {
            String key = CharSequenceUtil.toString(symbol);
            // The ticker takes this provider's exchange id when it is created.
            tickerLPInfo = new TickerLPInfo(key, getExchangeId());
            tickerInfos.put(key, tickerLPInfo);
        }
        return tickerLPInfo;
    }

    public boolean      acceptsQuoteId() {
        return exchangeInfo.isAcceptsQuoteId();
    }

    public boolean      isLocal() {
        return exchangeInfo.isLocal();
    }

    /**
     * Returns null for an unseen symbol instead of creating an entry.
     */
    @Nullable
    TickerLPInfo   getTickerLPInfo(CharSequence symbol) {
        return tickerInfos.get(symbol, null);
    }

    public long getExchangeId() {
        return exchangeInfo.getExchangeId();
    }

    @Decimal
    public long getTakerCommission(CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getTakerCommission();
    }

    @Decimal
    public long getOrderSizePrecision(CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getOrderSizePrecision();
    }

    public void setOrderSizePrecision(CharSequence symbol, int orderSizePrecision) {
        getOrCreateTickerLPInfo(symbol).setOrderSizePrecisionFromInt(orderSizePrecision);
    }

    @Decimal
    public long getOrderPricePrecision(CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getOrderPricePrecision();
    }

    public void setOrderPricePrecision(CharSequence symbol, int orderPricePrecision) {
        getOrCreateTickerLPInfo(symbol).setOrderPricePrecisionFromInt(orderPricePrecision);
    }

    @Decimal
    public long getMinOrderQty(CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getMinOrderSize();
    }

    @Decimal
    public long getTickSize(CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getTickSize();
    }

    public void setMinOrderQty(CharSequence symbol, @Decimal long minOrderQty) {
        getOrCreateTickerLPInfo(symbol).setMinOrderSize(minOrderQty);
    }

    public void setTakerCommission(CharSequence symbol, @Decimal long commission) {
        getOrCreateTickerLPInfo(symbol).setTakerCommission(commission);
    }

    public void         setExchangeStatus(ExchangeStatusChangeMessage exchangeStatusChangeMessage) {
        // Cloned so the stored entry stays the same if the caller reuses its message; a later
        // message for the same symbol replaces the earlier one.
        ExchangeStatusChangeMessage clone = exchangeStatusChangeMessage.clone();
        symbolsStatus.put(clone.getSymbol(), clone);
    }

    public String       getExchangeName() {
        return exchangeInfo.getExchangeName();
    }

    public String getLansarenVendorId() {
        return exchangeInfo.getLansarenVendorId();
    }

    public boolean isOrderSupported(OrderType orderType, TimeInForce tif) {
        return exchangeInfo.isOrderSupported(orderType, tif);
    }

    /**
     * @param orderType
     * @param tif   User specified TIF for order type
     * @return  true if the TIF can be converted to inner representation of this LP for given Order Type, false otherwise.
     */
    public boolean      isSupportForExecution(OrderType orderType, TimeInForce tif) {
        return exchangeInfo.isSupportForExecution(orderType, tif);
    }

    public ExchangeInfo getExchangeInfo() {
        return exchangeInfo;
    }

    @Override
    public String toString() {
        return getExchangeName();
    }
}
