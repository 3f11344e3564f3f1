// Stand-in for the channel reader of the packaging tool (not served here). It reads what that tool
// writes: a JSON object in the APK's signing block under the id 0x71777777.
package walle

import android.content.Context
import org.json.JSONObject
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WalleHelper {
    private const val CHANNEL_BLOCK_ID = 0x71777777

    fun getAgentId(context: Context): String = getWalleData(context, "agentId")

    fun getReferId(context: Context): String = getWalleData(context, "referId")

    fun getWalleData(context: Context, key: String): String = read(context.applicationInfo.sourceDir)?.optString(key).orEmpty()

    /** The channel JSON of the APK, or null when it has none. */
    private fun read(apkPath: String?): JSONObject? {
        apkPath ?: return null
        return try {
            RandomAccessFile(apkPath, "r").use { apk -> readChannel(apk) }
        } catch (e: Exception) {
            null
        }
    }

    private fun readChannel(apk: RandomAccessFile): JSONObject? {
        // end of central directory: signature, then the central directory's offset at +16
        val tail = ByteArray(minOf(apk.length(), 65557L).toInt())
        apk.seek(apk.length() - tail.size)
        apk.readFully(tail)
        val eocd = (tail.size - 22 downTo 0).first { ByteBuffer.wrap(tail, it, 4).order(ByteOrder.LITTLE_ENDIAN).int == 0x06054b50 }
        val cdOffset = ByteBuffer.wrap(tail, eocd + 16, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        // the signing block ends before it: size (8 bytes) and "APK Sig Block 42"
        val footer = ByteArray(24)
        apk.seek(cdOffset - 24)
        apk.readFully(footer)
        if (String(footer, 8, 16) != "APK Sig Block 42") return null
        val size = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).long
        val block = ByteArray((size - 24).toInt())
        apk.seek(cdOffset - size)
        apk.readFully(block)
        val pairs = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        while (pairs.remaining() >= 12) {
            val length = pairs.long.toInt()
            val id = pairs.int
            if (id == CHANNEL_BLOCK_ID) {
                val value = ByteArray(length - 4)
                pairs.get(value)
                return JSONObject(String(value))
            }
            pairs.position(pairs.position() + length - 4)
        }
        return null
    }
}
