/*
 * Holds the lite extension schema, plus an instance of the full protobuf schema class when that
 * class can be loaded and constructed by reflection. When it cannot, FULL_SCHEMA is null, so
 * callers must check it.
 */
package unnamed;

public abstract class ExtensionSchemas {
    public static final ExtensionSchema LITE_SCHEMA = ExtensionSchema.LITE;
    public static final ExtensionSchema FULL_SCHEMA;

    static {
        ExtensionSchema schema = null;
        try {
            schema = (ExtensionSchema) Class.forName("com.google.crypto.tink.shaded.protobuf.ExtensionSchemaFull")
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // The full runtime is not available; no full schema.
        }
        FULL_SCHEMA = schema;
    }
}
