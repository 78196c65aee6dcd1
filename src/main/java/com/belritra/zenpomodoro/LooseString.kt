/*
 * Reads a nullable string leniently. From JSON it takes the content of any primitive, so 42
 * becomes "42" and true becomes "true", and it returns null for JSON null, arrays and objects.
 * From other formats it decodes a plain string.
 */
package com.belritra.zenpomodoro

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// 文字列の席に数値などのトークンが届いても落とさず、JSON の原始値なら中身を文字列として読む。
// null は null のまま、原始値でないものも null。JSON 以外からの読み込みは普通に文字列として読む。
object LooseString : KSerializer<String?> {
    /**
     * The descriptor declares a string primitive, so schemas treat the field as a string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LooseString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String? {
        // Decoders that are not JSON decoders get a plain decodeString.
        val jd = decoder as? JsonDecoder ?: return decoder.decodeString()
        val el = jd.decodeJsonElement()
        if (el is JsonNull) return null
        return (el as? JsonPrimitive)?.content
    }
}
