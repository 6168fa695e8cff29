// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: the encoding of a data track's schema, as FfiConverterTypeDataTrackSchemaId reads and writes it.
package schema

/** Tags 1 to 8 are the built-in encodings, which carry nothing; tag 9 is a custom one named by [CustomSchemaEncoding.value]. */
sealed class SchemaEncoding

object SchemaEncodingVariant1 : SchemaEncoding()

object SchemaEncodingVariant2 : SchemaEncoding()

object SchemaEncodingVariant3 : SchemaEncoding()

object SchemaEncodingVariant4 : SchemaEncoding()

object SchemaEncodingVariant5 : SchemaEncoding()

object SchemaEncodingVariant6 : SchemaEncoding()

object SchemaEncodingVariant7 : SchemaEncoding()

object SchemaEncodingVariant8 : SchemaEncoding()

class CustomSchemaEncoding(val value: String) : SchemaEncoding()
