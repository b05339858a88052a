/*
 * Reads a nullable string from JSON that may hold a quoted string or a bare primitive such as a
 * number, keeping its text, and writes it back as a string or null.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object FlexibleLongStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleLongString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        val jsonDecoder = decoder as? JsonDecoder
        if (jsonDecoder != null) {
            // A bare 42 decodes to "42", while JsonNull, objects and arrays become null.
            return when (val element = jsonDecoder.decodeJsonElement()) {
                is JsonNull -> null
                is JsonPrimitive -> element.contentOrNull
                else -> null
            }
        }
        // Non-JSON decoders fall back to decodeString, and any failure there becomes null instead
        // of an exception.
        return runCatching { decoder.decodeString() }.getOrNull()
    }

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}
