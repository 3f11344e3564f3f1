package android.app.content.utils.ext

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.json.JSONObject

/**
 * Converts objects to and from JSON with a Gson that handles JSONObject fields. The parse helper
 * never throws.
 */
object JsonUtils {
    /** A JSONObject is written and read as its own JSON, not as its inner fields. */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(JSONObject::class.java, object : TypeAdapter<JSONObject>() {
            override fun write(out: JsonWriter, value: JSONObject?) {
                // jsonValue writes the text as raw JSON, so the object nests rather than appearing
                // as a quoted string.
                if (value == null) out.nullValue() else out.jsonValue(value.toString())
            }

            // Whatever JSON element is read is turned back into text and parsed by JSONObject.
            override fun read(reader: JsonReader): JSONObject = JSONObject(JsonParser.parseReader(reader).toString())
        })
        .create()

    fun toJson(any: Any?): String = gson.toJson(any)

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)

    /** An empty or malformed text gives an empty object. */
    fun parse(text: String?): JSONObject {
        if (text.isNullOrBlank()) return JSONObject()
        // JSONObject also throws on a top-level array, so "[1]" falls back to the empty object.
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
    }
}
