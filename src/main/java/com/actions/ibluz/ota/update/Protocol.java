package com.actions.ibluz.ota.update;

/**
 * <pre>
 * desc  : OTA帧格式（与 iBluz 消息相同，小端）。16 字节帧头：head@0、target@2、key@4、
 *         总长度（含帧头）@6、offset@8、帧类型@12，数据从 16 开始
 * </pre>
 */
class Protocol {

    static final short HEAD = (short) 0xAA55;
    static final int HEADER_LENGTH = 16;

    /**
     * The key holds the frame type (3 query, 4 command, 5 answer) in its high byte and the
     * command code in its low byte.
     */
    static int buildKey(int type, int code) {
        return (type << 8) | code;
    }

    static boolean isValidHead(short head) {
        return head == HEAD;
    }

    static boolean isValidKey(short key) {
        int type = key >> 8;
        return type >= 3 && type <= 5;
    }

    static byte[] buildFrame(int key, int offset, int frameType, byte[] payload) {
        int payloadLength = payload == null ? 0 : payload.length;
        byte[] frame = new byte[HEADER_LENGTH + payloadLength];
        ByteUtils.Reader.writeShort(frame, 0, HEAD);
        ByteUtils.Reader.writeShort(frame, 4, key);
        ByteUtils.Reader.writeShort(frame, 6, frame.length);
        ByteUtils.Reader.writeShort(frame, 8, offset);
        ByteUtils.Reader.writeShort(frame, 12, frameType);
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, HEADER_LENGTH, payloadLength);
        }
        return frame;
    }
}
