/*
 * Marks a protobuf extension schema as lite or not; LITE is the one shared lite instance.
 */
package unnamed;

/** A protobuf extension schema: lite messages hold their extensions in a field set of their own. */
public class ExtensionSchema {
    public static final ExtensionSchema LITE = new ExtensionSchema(true);
    public final boolean lite;

    public ExtensionSchema(boolean lite) { this.lite = lite; }
}
