/*
 * Holds one order's routing result: pooled ExecutionPlanEntry objects, at most one per exchange
 * id, plus per-exchange-index arrays of problem bits and unused quantity. Entries come from put or
 * add, are read through getEntry, getQuantity and getEntries, and go back to the shared ObjectPool
 * through remove or clear. Indices are positions in the exchangeIdByExchangeIndex array. The
 * diagnostic methods render the bits as a map, a log entry or a compact string.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for exchanges Ids and orders quantity
 */

public final class ExecutionPlan {
    private final ObjectPool<ExecutionPlanEntry> objectPool;
    private final List<ExecutionPlanEntry>       entries;

    private final long    [] exchangeIdByExchangeIndex;   // exchange index --> exchange id
    /**
     * Holds one bit per ExchangeProblemType ordinal for each exchange index. recordExchangeProblem
     * sets the bits and clear zeroes them.
     */
    private final long    [] diagnosticFlagsByExchangeIndex;
    private final long  [] unusedQuantityByExchangeIndex;

    ExecutionPlan(@Alphanumeric long[] exchangeIdByExchangeIndex, ObjectPool<ExecutionPlanEntry> objectPool) {
        this(exchangeIdByExchangeIndex, objectPool, new ArrayList<>(8));
    }

    public ExecutionPlan(@Alphanumeric long[] exchangeIdByExchangeIndex, ObjectPool<ExecutionPlanEntry> objectPool, List<ExecutionPlanEntry> entries) {
        this.objectPool = objectPool;
        this.entries = entries;
        this.exchangeIdByExchangeIndex = exchangeIdByExchangeIndex;

        // Both per-index arrays are sized to the exchange count, so every exchange index passed to
        // the other methods must be below exchangeIdByExchangeIndex.length.
        this.diagnosticFlagsByExchangeIndex = new long[exchangeIdByExchangeIndex.length];
        this.unusedQuantityByExchangeIndex = new long[exchangeIdByExchangeIndex.length];

        Arrays.fill(this.unusedQuantityByExchangeIndex, Decimal64Utils.ZERO);
    }

    /**
     * Shares the pool and all three per-index arrays with source by reference. Flags and unused
     * quantities recorded on either plan, or reset by either clear, therefore show in both. Only
     * the entry list is separate.
     */
    public ExecutionPlan(ExecutionPlan source, List<ExecutionPlanEntry> entries) {
        this.objectPool = source.objectPool;
        this.entries = entries;
        this.exchangeIdByExchangeIndex = source.exchangeIdByExchangeIndex;
        this.diagnosticFlagsByExchangeIndex = source.diagnosticFlagsByExchangeIndex;
        this.unusedQuantityByExchangeIndex = source.unusedQuantityByExchangeIndex;
    }

    /**
     * Appends a new pooled entry without merging. The caller must make sure no entry exists for
     * exchangeId, which only an assertion checks, and quantity must not be NaN.
     */
    public void put(@Alphanumeric long exchangeId, int exchangeIndex, @Decimal long quantity, CharSequence account, @Alphanumeric long destinationId) {
        assert !containsKey(exchangeId);
        assert !Decimal64Utils.isNaN(quantity);

        ExecutionPlanEntry entry = objectPool.borrow();
        entry.setExchangeId(exchangeId);
        entry.setExchangeIndex(exchangeIndex);
        entry.setQuantity(quantity);
        entry.setAccount(account);
        entry.setDestinationId(destinationId);
        entries.add(entry);
    }

    @Decimal
    long add(@Alphanumeric long exchangeId, int exchangeIndex, @Decimal long quantity, CharSequence account, CharSequence destination) {
        assert !Decimal64Utils.isNaN(quantity);

        // A null or empty destination means the order goes to the exchange itself, so the exchange
        // id doubles as the destination id.
        long destinationId = (destination == null || destination.length() == 0)
                ? exchangeId
                : AlphanumericCodec.encode(destination);

        ExecutionPlanEntry entry = getEntry(exchangeId);

        // Merging assumes the same exchange index, account and destination as the first call, and
        // only the quantity changes. Example: an existing entry of 5 plus a quantity of 3 becomes
        // 8.
        if (entry != null) {
            assert entry.getExchangeIndex() == exchangeIndex;
            assert CharSequenceUtil.equals(entry.getAccount(), account);
            assert entry.getDestinationId() == destinationId;
            entry.setQuantity(Decimal64Utils.add(entry.getQuantity(), quantity));
        }
        else {
            put(exchangeId, exchangeIndex, quantity, account, destinationId);
        }
        // Returns the amount just added, not the entry's new total, so in the example above the
        // result is 3.
        return quantity;
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public ExecutionPlanEntry getEntry(@Alphanumeric long exchangeId) {
        for (int i = 0; i < this.entries.size(); i++) {
            ExecutionPlanEntry result = this.entries.get(i);
            if (result.getExchangeId() == exchangeId) {
                return result;
            }
        }
        return null;
    }

    /**
     * Yields Decimal64 NaN when the exchange has no entry, so callers must test the result with
     * isNaN rather than compare it to zero.
     */
    @Decimal
    public long getQuantity(@Alphanumeric long exchangeId) {
        return getQuantity(exchangeId, Decimal64Utils.NaN);
    }

    @Decimal
    public long getQuantity(@Alphanumeric long exchangeId, @Decimal long notFoundValue) {
        ExecutionPlanEntry entry = getEntry(exchangeId);
        return entry != null ? entry.getQuantity() : notFoundValue;
    }

    /**
     * Removes at most one entry, clears it and returns it to the pool, so a caller must stop using
     * any reference it still holds. An unknown id does nothing.
     */
    public void remove(@Alphanumeric long exchangeId) {
        for (int i = 0; i < this.entries.size(); i++) {
            ExecutionPlanEntry entry = this.entries.get(i);

            if (entry.getExchangeId() == exchangeId) {
                this.entries.remove(i);
                entry.clear();
                this.objectPool.release(entry);
                break;
            }
        }
   }

    /**
     * Entries are wiped before the list goes to the pool's releaseAndClean. The flag and unused
     * arrays may be shared with a plan built by the copy constructor, so resetting them here also
     * resets that plan.
     */
    public void clear() {
        for (int i = 0; i < this.entries.size(); i++) {
            this.entries.get(i).clear();
        }
        this.objectPool.releaseAndClean(this.entries);

        Arrays.fill(this.diagnosticFlagsByExchangeIndex, 0);
        Arrays.fill(this.unusedQuantityByExchangeIndex, Decimal64Utils.ZERO);
    }

    public boolean containsKey(@Alphanumeric long exchangeId) {
        return getEntry(exchangeId) != null;
    }

    public List<ExecutionPlanEntry> getEntries() {
        return entries;
    }

    /**
     * Adds to the slot and returns the new running total: adding 2 and then 3 to one index returns
     * 2, then 5.
     */
    @Decimal
    long addUnusedQuantity(int exchangeIndex, @Decimal long amount) {
        long result = Decimal64Utils.add(this.unusedQuantityByExchangeIndex[exchangeIndex], amount);
        this.unusedQuantityByExchangeIndex[exchangeIndex] = result;
        return result;
    }

    /**
     * Returns whatever has built up and resets the slot to zero, so a second call right after
     * returns zero.
     */
    @Decimal
    long clearUnusedQuantity(int exchangeIndex) {
        long result = this.unusedQuantityByExchangeIndex[exchangeIndex];
        this.unusedQuantityByExchangeIndex[exchangeIndex] = Decimal64Utils.ZERO;

        return result;
    }

    /**
     * Sets the bit at the problem's ordinal: StaleMarketData (ordinal 1) sets 2, and
     * NotEnoughBalance (ordinal 6) sets 64. Recording the same problem twice changes nothing.
     */
    void recordExchangeProblem(int exchangeIndex, ExchangeProblemType problem) {
        this.diagnosticFlagsByExchangeIndex[exchangeIndex] |= (1 << problem.ordinal());
    }

    /**
     * exchangeBitmask has one bit per exchange index, as built by
     * LiquidityProviderInfo.getExchangeBitmask, so mask 0b101 flags indices 0 and 2. Bits at or
     * above the exchange count are never checked.
     */
    void recordExchangeProblems(long exchangeBitmask, ExchangeProblemType problem) {
        for (int exchangeIndex = 0; exchangeIndex < this.diagnosticFlagsByExchangeIndex.length; exchangeIndex++) {
            if ((exchangeBitmask & (1L << exchangeIndex)) != 0)
                recordExchangeProblem(exchangeIndex, problem);
        }
    }

    boolean checkExchangeProblem(int exchangeIndex, ExchangeProblemType problem) {
        return 0 != (this.diagnosticFlagsByExchangeIndex[exchangeIndex] & (1 << problem.ordinal()));
    }

    /**
     * Writes one info line such as "[id] Execution Plan: A: 5; B: 3; ". Nothing is written when
     * info logging is off or the plan has no entries.
     */
    public void printExecutionPlan(Log LOGGER, CharSequence orderId) {
        if (LOGGER.isInfoEnabled() && !isEmpty()) {
            LogEntry executionPlanLogEntry = LOGGER.info().append("[").append(orderId).append("] Execution Plan: ");
            for (int i = 0; i < this.entries.size(); i++) {
                ExecutionPlanEntry entry = this.entries.get(i);
                executionPlanLogEntry = executionPlanLogEntry.appendAlphanumeric(entry.getExchangeId())
                        .append(": ")
                        .appendDecimal64(entry.getQuantity())
                        .append("; ");
            }
            executionPlanLogEntry.commit();
        }
    }

    /**
     * Cached because values() returns a new array on each call. Index i here matches bit i in the
     * flag words.
     */
    private static final ExchangeProblemType [] LP_DIAGNOSTIC_REASONS = ExchangeProblemType.values();

    /**
     * Builds a new map from each decoded exchange id to a comma-separated list of problem names.
     * Exchanges with no flags are left out, and a flag word of 5 becomes
     * NoMarketData,ExcludedByUser.
     */
    public Map <String, String> getPerExchangeDiagnostic () {
        Map <String, String> result  = new HashMap<>();
        AsciiStringBuilder   buffer  = new AsciiStringBuilder();
        
        for (int exchangeIndex = 0; exchangeIndex < this.exchangeIdByExchangeIndex.length; exchangeIndex ++) {
            long exchangeId          = this.exchangeIdByExchangeIndex [exchangeIndex];
            long exchangeDiagnostic  = this.diagnosticFlagsByExchangeIndex [exchangeIndex];

            if (exchangeDiagnostic == 0) 
                continue;
            
            buffer.clear();
            
            boolean  needComma  = false;

            for (int i = 0; i < LP_DIAGNOSTIC_REASONS.length; i++)
                if ((exchangeDiagnostic & (1 << i)) != 0) {
                    if (needComma)
                        buffer.append (',');
                    else
                        needComma = true;
                    buffer.append (LP_DIAGNOSTIC_REASONS [i]);
                }
            
            result.put (CharSequenceUtil.toString(AlphanumericCodec.decode(exchangeId)), buffer.toString ());
        }
        
        return result;
    }

    /**
     * Appends text like "A:{NoMarketData} B:{StaleMarketData,ExcludedByUser}" to the given entry,
     * with a space between exchanges. It never commits, so the caller must.
     */
    void logDiagnostic(LogEntry logEntry) {
        boolean  needSepa = false;
        
        for (int exchangeIndex = 0; exchangeIndex < this.exchangeIdByExchangeIndex.length; exchangeIndex ++) {
            long exchangeId          = this.exchangeIdByExchangeIndex [exchangeIndex];
            long exchangeDiagnostic  = this.diagnosticFlagsByExchangeIndex [exchangeIndex];

            if (exchangeDiagnostic == 0)
                continue;

            if (needSepa)
                logEntry = logEntry.append (' ');
            else
                needSepa = true;

            logEntry = logEntry.appendAlphanumeric (exchangeId).append (":{");
            
            
            boolean  needComma = false;
        
            for (int i = 0; i < LP_DIAGNOSTIC_REASONS.length; i++)
                if ((exchangeDiagnostic & (1 << i)) != 0) {
                    if (needComma)
                        logEntry = logEntry.append (',');
                    else
                        needComma = true;
                    logEntry = logEntry.append(LP_DIAGNOSTIC_REASONS [i]);
                }

            logEntry = logEntry.append ('}');
        }
    }
    
    /**
     * Appends the raw numeric flag word for each exchange, for example (A:1,B:6) for NoMarketData
     * on A and StaleMarketData plus ExcludedByUser on B. Nothing is appended when no exchange has
     * flags.
     */
    void appendBriefDiagnostic (AsciiStringBuilder buffer) {
        boolean  needSepa = false;
        
        for (int exchangeIndex = 0; exchangeIndex < this.exchangeIdByExchangeIndex.length; exchangeIndex ++) {
            long exchangeId = this.exchangeIdByExchangeIndex [exchangeIndex];
            long exchangeDiagnostic = this.diagnosticFlagsByExchangeIndex [exchangeIndex];

            if (exchangeDiagnostic == 0)
                continue;

            if (needSepa)
                buffer.append (',');
            else {
                buffer.append ('(');
                needSepa = true;
            }
            
            buffer.appendAlphanumeric (exchangeId).append (":").append(exchangeDiagnostic);
        }

        if (needSepa)
            buffer.append(')');
    }

    /**
     * Joins the entries with a semicolon and newline, then adds the diagnostic map. HashMap
     * iteration means the exchange order in that part is not fixed.
     */
    @Override
    public String toString() {
        final AsciiStringBuilder result = new AsciiStringBuilder(128);
        for (int i = 0; i < this.entries.size(); i++) {
            ExecutionPlanEntry entry = this.entries.get(i);
            if (!result.isEmpty())
                result.append(";\n");

            entry.append(result);
        }

        Map <String, String> diag = getPerExchangeDiagnostic();

        if (!diag.isEmpty()) {
            result.append (" diagnostic: ");
            boolean  needComma = false;
            for (Map.Entry <String, String> d : diag.entrySet()) {
                if (needComma)
                    result.append (", ");
                else
                    needComma = true;

                result.append (d.getKey ());
                result.append (": ");
                result.append (d.getValue ());
            }
        }

        return result.toString();
    }
}
