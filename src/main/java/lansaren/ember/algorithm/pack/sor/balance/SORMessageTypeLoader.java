/*
 * Resolves the stored descriptor named BALANCE_RCD_NAME to the local BalanceMessage class, so
 * stream records decode into the type BalanceProcessor.accept checks for; any other descriptor
 * goes to the parent loader.
 */
package lansaren.ember.algorithm.pack.sor.balance;

import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.util.lang.ExceptionHandler;

class SORMessageTypeLoader extends ParentIgnoringTypeLoader {

    private static final String         BALANCE_RCD_NAME = "lansaren.samples.uhf.balance.BalanceMessage";

    @Override
    public Class<?> load(ClassDescriptor cd, ExceptionHandler handler) throws ClassNotFoundException {
        String javaClassName = cd.getName();

        if (BALANCE_RCD_NAME.equals(javaClassName))
            return BalanceMessage.class;

        return super.load(cd, handler);
    }
}
