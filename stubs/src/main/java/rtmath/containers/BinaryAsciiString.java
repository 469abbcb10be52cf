// Stand-in for the maker's rtmath library: a reusable ASCII string (isEmpty, clear, assign as MutableString).
package rtmath.containers;

public class BinaryAsciiString extends MutableString {
}
