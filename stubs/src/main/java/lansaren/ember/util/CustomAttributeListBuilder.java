// Stand-in for the execution server's utilities: builds a custom attribute list for a message.
package lansaren.ember.util;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableCustomAttribute;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

/** build() returns a new list each time, so a message keeps its attributes after the builder is reused. */
public class CustomAttributeListBuilder {
    private final ObjectArrayList<CustomAttribute> attributes;

    public CustomAttributeListBuilder() {
        this(8);
    }

    public CustomAttributeListBuilder(int capacity) {
        attributes = new ObjectArrayList<>(capacity);
    }

    public CustomAttributeListBuilder clear() {
        attributes.clear();
        return this;
    }

    public CustomAttributeListBuilder begin() {
        return clear();
    }

    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    public CustomAttributeListBuilder add(CustomAttribute attribute) {
        return addText(attribute.getKey(), attribute.getValue());
    }

    public CustomAttributeListBuilder addText(int key, CharSequence value) {
        MutableCustomAttribute attribute = new MutableCustomAttribute();
        attribute.setKey(key);
        attribute.setValue(value);
        attributes.add(attribute);
        return this;
    }

    public CustomAttributeListBuilder addChar(int key, char value) {
        return addText(key, String.valueOf(value));
    }

    public CustomAttributeListBuilder addInteger(int key, int value) {
        return addText(key, Integer.toString(value));
    }

    public CustomAttributeListBuilder addAlphanumeric(int key, long value) {
        return addText(key, AlphanumericCodec.decode(value));
    }

    /** Adds a copy of each attribute of the list. */
    public CustomAttributeListBuilder allocatingCopyAll(ObjectList<CustomAttribute> list) {
        for (int i = 0; i < list.size(); i++)
            add(list.get(i));
        return this;
    }

    public ObjectList<CustomAttribute> build() {
        ObjectArrayList<CustomAttribute> list = new ObjectArrayList<>(attributes.size());
        list.addAll(attributes);
        return list;
    }
}
