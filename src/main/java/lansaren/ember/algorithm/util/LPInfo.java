/*
 * Keeps one liquidity provider's session state and per-symbol trading parameters. Connection
 * status changes through updateStatus, and each status update resets the reject counter.
 * Per-symbol limits live in TickerLPInfo objects that getOrCreateTickerLPInfo creates on first
 * use. Most per-symbol getters and setters go through it, so reading a value for an unseen symbol
 * adds an entry with its defaults. Exchange-wide facts are delegated to the wrapped ExchangeInfo.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.dfp.Decimal;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatus;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.gflog.Log;
import lansaren.timebase.api.messages.service.ExchangeStatusChangeMessage;
import lansaren.util.collections.CharSequenceToObjectMapQuick;

import javax.annotation.Nullable;

@SuppressWarnings({"rawtypes", "unchecked", "SameParameterValue"})
public class LPInfo {
    private final Log logger;

    private final ExchangeInfo exchangeInfo;

    // Starts disconnected until the first status update.
    private SessionStatus status = SessionStatus.DISCONNECTED;
    // Holds the latest exchange status message per symbol, stored as clones.
    private final CharSequenceToObjectMapQuick<ExchangeStatusChangeMessage> symbolsStatus = new CharSequenceToObjectMapQuick<>();
    private final CharSequenceToObjectMapQuick<TickerLPInfo> tickerInfos = new CharSequenceToObjectMapQuick<>();
    private long rejectsCounter = 0;

    public LPInfo(final ExchangeInfo exchangeInfo, final Log logger) {
        this.exchangeInfo = exchangeInfo;
        this.logger = logger;
    }

    public boolean isConnected() {
        return status == SessionStatus.CONNECTED;
    }

    // Called for each session status event, even when the status is unchanged, so each call logs a
    // connect or disconnect and zeroes the reject counter.
    protected void updateStatus(final SessionStatus status) {
        // Checked only when assertions are enabled; otherwise a null status is stored and logged
        // as a disconnect.
        assert(status != null);
        if (this.status != status) {
            this.status = status;
        }

        if (isConnected()) {
            logger.info().append ("Connected to exchange ").append(exchangeInfo.getExchangeName()).commit();
        } else {
            logger.warn().append ("Disconnected from exchange ").append(exchangeInfo.getExchangeName()).commit();
        }

        resetRejectsCounter();
    }

    public long getRejectsCounter() {
        return rejectsCounter;
    }

    // Returns the count after incrementing, e.g. 0 becomes 1 and 1 is returned.
    public long incrementRejectsCounter() {
        return ++rejectsCounter;
    }

    public void resetRejectsCounter() {
        rejectsCounter = 0L;
    }

    public TickerLPInfo getOrCreateTickerLPInfo(final CharSequence symbol) {
        // Lookup accepts any CharSequence; only on a miss is it turned into a String used as the
        // stored key, so later changes to a caller's mutable buffer cannot alter the key.
        TickerLPInfo tickerLPInfo = tickerInfos.get(symbol, null);
        if (tickerLPInfo == null) {
            String key = CharSequenceUtil.toString(symbol);
            tickerLPInfo = new TickerLPInfo(key, getExchangeId());
            tickerInfos.put(key, tickerLPInfo);
        }

        return tickerLPInfo;
    }


    public boolean acceptsQuoteId() {
        return exchangeInfo.isAcceptsQuoteId();
    }
    public boolean isLocal() {
        return exchangeInfo.isLocal();
    }

    // Unlike the other symbol accessors, this never creates an entry and returns null for an
    // unknown symbol.
    @Nullable TickerLPInfo getTickerLPInfo(final CharSequence symbol) { return tickerInfos.get(symbol, null); }

    public long getExchangeId() {
        return exchangeInfo.getExchangeId();
    }

    // Goes through getOrCreateTickerLPInfo, so an unknown symbol is added and its default value is
    // returned.
    @Decimal public long getTakerCommission(final CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getTakerCommission();
    }

    @Decimal public long getOrderSizePrecision(final CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getOrderSizePrecision();
    }

    // The int precision is passed to TickerLPInfo, which does the conversion.
    public void setOrderSizePrecision(final CharSequence symbol, final int orderSizePrecision) {
        getOrCreateTickerLPInfo(symbol).setOrderSizePrecisionFromInt(orderSizePrecision);
    }

    @Decimal public long getOrderPricePrecision(final CharSequence symbol){
        return getOrCreateTickerLPInfo(symbol).getOrderPricePrecision();
    }

    public void setOrderPricePrecision(final CharSequence symbol, final int orderPricePrecision) {
        getOrCreateTickerLPInfo(symbol).setOrderPricePrecisionFromInt(orderPricePrecision);
    }

    @Decimal public long getMinOrderQty(final CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getMinOrderSize();
    }

    @Decimal public long getTickSize(final CharSequence symbol) {
        return getOrCreateTickerLPInfo(symbol).getTickSize();
    }

    public void setMinOrderQty(final CharSequence symbol, @Decimal final long minOrderQty) {
        getOrCreateTickerLPInfo(symbol).setMinOrderSize(minOrderQty);
    }

    public void setTakerCommission(final CharSequence symbol, @Decimal final long commission) {
        getOrCreateTickerLPInfo(symbol).setTakerCommission(commission);
    }

    public void setExchangeStatus(final ExchangeStatusChangeMessage exchangeStatusChangeMessage) {
        // A clone is stored so the map's content does not depend on the caller's message object; a
        // newer message for the same symbol replaces the older one.
        ExchangeStatusChangeMessage clone = exchangeStatusChangeMessage.clone();
        symbolsStatus.put(clone.getSymbol(), clone);
    }

    public String getExchangeName() {
        return exchangeInfo.getExchangeName();
    }

    public String getLansarenVendorId() {
        return exchangeInfo.getLansarenVendorId();
    }

    public boolean isOrderSupported(final OrderType orderType, final TimeInForce timeInForce) {
        return exchangeInfo.isOrderSupported(orderType, timeInForce);
    }

    public boolean isSupportForExecution(final OrderType orderType, final TimeInForce timeInForce) {
        return exchangeInfo.isSupportForExecution(orderType, timeInForce);
    }

    public ExchangeInfo getExchangeInfo() {
        return exchangeInfo;
    }

    @Override
    public String toString() {
        return  getExchangeName();
    }
}
