/*
 * Parses and holds a comma-separated list of eligible LPs, each written as
 * exchange[:connector[:accountSource:accountName]]. setEligibleLPs validates every entry, records
 * each exchange name encoded by AlphanumericCodec in exchangeIds, and only then keeps the text;
 * later lookups reparse that stored text. A single EligibleLPIterator and a single EligibleLP are
 * reused by parse, iterator and getEligibleLP. So an entry returned earlier is overwritten by the
 * next step, and two iterations cannot run at once on one instance.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.util.collections.CharSubSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EligibleLPsInfo implements Iterable<EligibleLPsInfo.EligibleLP> {
    /**
     * This field is public and not final, so reassigning it changes how every instance splits
     * entries.
     */
    public static char FIELD_SEPARATOR = ':';
    private AsciiStringBuilder eligibleLPs = new AsciiStringBuilder();
    /**
     * Holds one id per entry in list order; duplicates are kept.
     */
    private List<Long> exchangeIds = new ArrayList<>();        
    private EligibleLPIterator iterator = new EligibleLPIterator();
    
    public void setEligibleLPs(CharSequence eligibleLPs) {
        clear();
        
        parse(eligibleLPs);
                
        // The text is appended only after parse succeeds, so on rejected input the stored text
        // stays empty.
        this.eligibleLPs.append(eligibleLPs);        
    }
    
    public boolean isEmpty() {
        return eligibleLPs.isEmpty();
    }
    
    public List<Long> getExchangeIds() {
        // Returns the live list, so changes made by the caller alter this instance.
        return exchangeIds;
    }
    
    private void parse(CharSequence eligibleLPs) {
        if (CharSequenceUtil.indexOf(eligibleLPs, ' ') >= 0)
            throw new IllegalArgumentException("Eligible exchanges attribute for tag 7002 cannot have spaces");
        
        iterator.reset(eligibleLPs);
        while (iterator.hasNext()) {
            EligibleLP nextLP = iterator.next();
            
            if (nextLP.getExchangeName().length() == 0)
                throw new IllegalArgumentException("Exchange names must be specified in eligible exchanges attribute");
            
            // Account source and name must come as a pair: "LP1:C1:S1" throws, while "LP1" or
            // "LP1:C1" pass.
            if ((nextLP.getAccountSource().length() == 0) != (nextLP.getAccountName().length() == 0))
                throw new IllegalArgumentException("Both account source and name must be specified for eligible exchange " +
                    nextLP.getExchangeName());
            
            exchangeIds.add(AlphanumericCodec.encode(nextLP.getExchangeName()));
        }
    }
    
    public CharSequence asString() {
        return eligibleLPs;
    }

    @Override
    public String toString() {
        return asString().toString();
    }
    
    public void clear() {
        iterator.clear();
        exchangeIds.clear();
        eligibleLPs.clear();
    }
    
    public void copyFrom(EligibleLPsInfo eligibleLPs) {
        clear();
        // Copies the text and ids as they are, without validating them again.
        this.eligibleLPs.append(eligibleLPs.asString());
        this.exchangeIds.addAll(eligibleLPs.getExchangeIds());
    }
    
    public EligibleLP getEligibleLP(CharSequence exchangeName) {
        // Uses the shared iterator, so the returned entry stays valid only until the next
        // iteration or lookup on this instance; returns null when no entry has the name.
        Iterator<EligibleLP> iterator = iterator();
        while(iterator.hasNext()) {
            EligibleLP nextLP = iterator.next();
            if (CharSequenceUtil.equals(nextLP.getExchangeName(), exchangeName))
                return nextLP;
        }        
        return null;
    }
    
    public Iterator<EligibleLP> iterator() {
        // Resetting to the stored text restarts from the first entry each time this is called.
        iterator.reset(eligibleLPs);
        
        return iterator;
    }
        
    private static class EligibleLPIterator implements Iterator<EligibleLP> {
                        
        private CommaSeparatedStringListIterator listIterator = new CommaSeparatedStringListIterator();        
        private EligibleLP eligibleLP = new EligibleLP();
        
        @Override
        public boolean hasNext() {
            return listIterator.hasNext();
        }

        @Override
        public EligibleLP next() {
            // Splits the next list item into the shared EligibleLP and returns that same object.
            return eligibleLP.parse(listIterator.next());
        }
        
        private void clear() {
            eligibleLP.clear();
            listIterator.reset(null);
        }
        
        private void reset(CharSequence eligibleLPs) {
            eligibleLP.clear();
            listIterator.reset(eligibleLPs);
        }
    }
    
    public static class EligibleLP {
        private CharSubSequence exchangeName = new CharSubSequence();
        private CharSubSequence connectorName = new CharSubSequence();
        private CharSubSequence accountSource = new CharSubSequence();
        private CharSubSequence accountName = new CharSubSequence();
        
        /**
         * Fields absent from the input stay cleared. For example, "LP1:C1:S1:A1" fills all four
         * fields, "LP1:C1" fills only exchange and connector, and a fourth separator, as in
         * "LP1:C1:S1:A1:X", throws.
         */
        private EligibleLP parse(CharSequence eligibleLP) {
            clear();
            
            int endIndex = CharSequenceUtil.indexOf(eligibleLP, FIELD_SEPARATOR);
            if (endIndex < 0)
                endIndex = eligibleLP.length();
             
            exchangeName.set(eligibleLP, 0, endIndex);
            int startIndex = endIndex + 1;
            
            // An empty field between separators is allowed: "LP1::" gives an empty connector.
            if (startIndex < eligibleLP.length()) {
                endIndex = CharSequenceUtil.indexOf(eligibleLP, startIndex, FIELD_SEPARATOR);
                if (endIndex < 0)
                    endIndex = eligibleLP.length();

                connectorName.set(eligibleLP, startIndex, endIndex);
                startIndex = endIndex + 1;
                
                if (startIndex < eligibleLP.length()) {
                    endIndex = CharSequenceUtil.indexOf(eligibleLP, startIndex, FIELD_SEPARATOR);
                    if (endIndex < 0)
                        endIndex = eligibleLP.length();

                    accountSource.set(eligibleLP, startIndex, endIndex);
                    startIndex = endIndex + 1;
                    
                    if (startIndex < eligibleLP.length()) {
                        if (CharSequenceUtil.indexOf(eligibleLP, startIndex, FIELD_SEPARATOR) >= 0)
                            throw new IllegalArgumentException("Unexpected eligible LP string format: " + eligibleLP);
                            
                        accountName.set(eligibleLP, startIndex, eligibleLP.length());
                    }
                }
            }
            
            return this;
        }
        
        private void clear() {
            exchangeName.set(null, -1, -1);
            connectorName.set(null, -1, -1);
            accountSource.set(null, -1, -1);
            accountName.set(null, -1, -1);
        }
        
        public CharSequence getExchangeName() {
            return exchangeName;
        }
        
        public CharSequence getConnectorName() {
            return connectorName;
        }
        
        public CharSequence getAccountSource() {
            return accountSource;
        }
        
        public CharSequence getAccountName() {
            return accountName;
        }
        
        public void getAccountID(AsciiStringBuilder buffer) {
            // Writes "source:name" into the caller's buffer when either part is present, and
            // nothing otherwise. For entries accepted by setEligibleLPs, both parts are present
            // together.
            if (accountSource.length() > 0 || accountName.length() > 0)
                buffer.append(accountSource).append(FIELD_SEPARATOR).append(accountName);
        }
    }
}
