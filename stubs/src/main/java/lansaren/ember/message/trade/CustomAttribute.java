// Stand-in for the execution server's trade message API: a custom (FIX tag) attribute.
package lansaren.ember.message.trade;

public interface CustomAttribute {

    int getKey();

    CharSequence getValue();
}
