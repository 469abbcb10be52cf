/*
 * Builds a market order book for each instrument from incoming market messages so a mid-market
 * price can be read. The book is created once in the constructor from the symbol and the
 * configured midpoint parameters.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;

import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.service.algorithm.md.AbstractInstrumentData;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.MarketMessageInfo;

public class AuctionInstrumentData extends AbstractInstrumentData {

    private MarketOrderBook orderBook;

    public AuctionInstrumentData(
        CharSequence symbol,
        InstrumentType instrumentType,
        AuctionSettings settings,
        Log logger)
    {
        super(symbol, instrumentType);
        orderBook = new MarketOrderBook(getSymbol(), settings.getMidpointParameters(), logger);
    }

    public void onMarketMessage(InstrumentMessage message) {
        // Messages of any other type are ignored and leave the book unchanged.
        if (message instanceof MarketMessageInfo)
            orderBook.update((MarketMessageInfo) message);
    }

    @Decimal
    public long getMidMarketPrice() {
        return orderBook.getMidMarketPrice();
    }
}
