/*
 * Defines a TimeBase message type, extending InstrumentMessage, that carries an optional list of
 * RoutingRule objects next to the inherited instrument fields. The schema annotations on the class
 * and getter describe how the list is stored. A null list means the field is absent, and hasRules,
 * nullify, reset and copyFrom all keep to that. copyFrom deep-copies each rule through clone.
 * equals and hashCode take the rules into account, and toString(StringBuilder) writes JSON-like
 * text.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.SchemaArrayType;
import lansaren.timebase.api.SchemaElement;
import lansaren.util.collections.generated.ObjectArrayList;

@SchemaElement (
  name = "lansaren.ember.algorithm.pack.nor.RoutingRulesMessage",
  title = "Routing Message"
)
public class RoutingRulesMessage extends InstrumentMessage {
  public static final String              CLASS_NAME = RoutingRulesMessage.class.getName();

  // Null means "no rules" and is reported by hasRules; an empty list is a different, present
  // value.
  protected ObjectArrayList<RoutingRule>  rules = null;

  public RoutingRulesMessage () {
    super ();
  }

  @SchemaElement (
    title = "Routing Rules"
  )
  @SchemaArrayType(
    isNullable = false,
    isElementNullable = false,
    elementTypes = RoutingRule.class
  )
  public ObjectArrayList<RoutingRule> getRules () {
    return (rules);
  }

  public void setRules (ObjectArrayList<RoutingRule> rules) {
    this.rules = rules;
  }

  public boolean hasRules () {
    return (rules != null);
  }

  public void nullifyRules () {
    rules = null;
  }

  @Override
  protected RoutingRulesMessage createInstance () {
    return new RoutingRulesMessage();
  }

  @Override
  public RoutingRulesMessage nullify () {
    super.nullify ();
    nullifyRules ();
    return (this);
  }

  @Override
  public RoutingRulesMessage reset () {
    super.reset ();
    rules = null;
    return (this);
  }

  @Override
  public RoutingRulesMessage clone () {
    RoutingRulesMessage t = createInstance ();
    t.copyFrom (this);
    return (t);
  }

  @Override
  public boolean equals (Object obj) {
    if (this == obj)
      return (true);
    // The inherited fields are compared before the type check; the instanceof test then guards the
    // cast below.
    final boolean superEquals = super.equals (obj);
    if (!superEquals)
      return false;
    if (!(obj instanceof RoutingRulesMessage))
      return false;
    RoutingRulesMessage other = (RoutingRulesMessage) obj;
    // Presence must match, then size, then each index in turn: a null element equals only a null
    // element at the same position.
    if (hasRules () != other.hasRules ())
      return false;
    if (hasRules ()) {
      if (getRules ().size() != other.getRules ().size ())
        return false;
      for (int j = 0; j < getRules ().size(); j++) {
        if (((getRules ().get(j) != null)? 1 : 0) != ((other.getRules ().get (j) != null)? 1 : 0))
          return false;
        if (getRules ().get(j) != null && !(getRules ().get (j).equals (other.getRules ().get (j))))
          return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode () {
    // XOR-ing each rule's hash ignores order, so [a, b] and [b, a] hash the same; equal messages
    // still always get equal hashes.
    int hash = super.hashCode ();

    if (hasRules ()) {
      for (int j = 0; j < getRules ().size(); j++) {
        hash ^= getRules ().get (j).hashCode ();
      }
    }
    return hash;
  }
  
  @Override
  public RoutingRulesMessage copyFrom (RecordInfo template) {
    super.copyFrom(template);
    if (template instanceof RoutingRulesMessage) {
      RoutingRulesMessage t = (RoutingRulesMessage) template;
      if (t.hasRules()) {
        if (!hasRules())
          setRules(new ObjectArrayList<RoutingRule>(t.getRules().size()));
        else
          getRules().clear();
        for (int i = 0; i < t.getRules().size(); ++i)
          getRules().add(t.getRules().get(i).clone());
      } else
        nullifyRules();
    }
    return this;
  }

  // Appends to the caller's builder and returns the same builder. Rules come first, then
  // timestamp, instrument type and symbol, each only when present. The first element is written
  // without a leading comma, and each later one is preceded by ", ".
  public StringBuilder toString (StringBuilder str) {
    str.append ("{ \"$type\":  \"RoutingRulesMessage\"");

    if (hasRules ()) {
      str.append (", \"rules\": [");
      if (getRules ().size() > 0) {
        if (getRules ().get (0) == null)
          str.append ("null");
        else
          getRules ().get (0).toString(str);
      }
      for (int i = 1; i < getRules ().size(); i++) {
        str.append (", ");
        if (getRules ().get(i) == null)
          str.append ("null");
        else
          getRules ().get (i).toString (str);
      }
      str.append ("]");
    }
    if (hasTimeStampMs ()) {
      str.append (", \"timestamp\": \"").append (formatNanos (getTimeStampMs (), (int) getNanoTime ())).append ("\"");
    }

    if (hasInstrumentType ()) {
      str.append (", \"instrumentType\": \"").append (getInstrumentType ()).append ("\"");
    }

    if (hasSymbol ()) {
      str.append (", \"symbol\": \"").append (getSymbol ()).append ("\"");
    }

    str.append ("}");
    return (str);
  }

}
