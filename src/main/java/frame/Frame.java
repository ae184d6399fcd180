/*
 * Holds one parameter record: the raw two-byte index and length fields as received, the decoded
 * index, and the payload. asString reads the payload as UTF-8 up to the first zero byte, so {0x41,
 * 0x42, 0x00, 0x43} yields "AB". A null payload gives an empty string.
 */
package frame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Frame {
    public byte[] indexBytes;
    /**
     * 索引
     */
    public int index;
    public byte[] lengthBytes;
    /**
     * 数据
     */
    public byte[] payload;

    public Frame(byte[] indexBytes, int index, byte[] lengthBytes, byte[] payload) {
        this.indexBytes = indexBytes;
        this.index = index;
        this.lengthBytes = lengthBytes;
        this.payload = payload;
    }

    public Frame() {
    }

    /**
     * 获取字符串
     */
    public String asString () {
        if (payload != null) {
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            for (byte b : payload) {
                if (b == 0) break; // 遇到结束符停止
                builder.write(b);
            }
            return new String(builder.toByteArray(), StandardCharsets.UTF_8);
        }
        return "";
    }
}
