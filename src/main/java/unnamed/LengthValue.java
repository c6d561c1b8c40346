package unnamed;

/** A length handed in from the JavaScript side. */
public class LengthValue {
    /** The length's number. */
    public double value;
}
