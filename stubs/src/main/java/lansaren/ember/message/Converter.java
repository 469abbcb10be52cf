// Stand-in for the execution server's message API: converts one message form into another.
package lansaren.ember.message;

@FunctionalInterface
public interface Converter<A, B> {
    B convert(A from);
}
