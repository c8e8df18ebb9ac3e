/*
 * Splits a firmware image into its parts using the header table. Each part's size is checked
 * against the config's maximum and against the file's end. The parts are stored in table order.
 */
package com.actions.ibluz.ota.update;

import java.io.IOException;
import java.util.Arrays;

/**
 * <pre>
 * desc  : 固件文件。文件头：名称（16 字节）、版本（16 字节）、分区数 n（1 字节），
 *         再是 n 个分区项（分区号 1 字节、大小 4 字节小端），其后依次是各分区数据
 * </pre>
 */
class FirmwarePart extends UpdatePart {

    /**
     * 16 bytes of name plus 16 bytes of version plus 1 count byte.
     */
    private static final int TABLE_OFFSET = 33;
    /**
     * 1 byte of part id plus 4 bytes of size.
     */
    private static final int ENTRY_LENGTH = 5;

    private final String name;
    private final String version;

    FirmwarePart(String path, UpdatePartConfig partConfig) throws IOException {
        byte[] file = readFile(path);
        name = String.valueOf(ByteUtils.Unpacker.readChars(file, 0, 16)).trim();
        version = String.valueOf(ByteUtils.Unpacker.readChars(file, 16, 16)).trim();
        int count = file[32] & 0xFF;
        // Part data starts right after the table, so with 2 parts it begins at byte 43.
        int dataOffset = TABLE_OFFSET + count * ENTRY_LENGTH;
        for (int i = 0; i < count; i++) {
            int entry = TABLE_OFFSET + i * ENTRY_LENGTH;
            byte partId = file[entry];
            int size = ByteUtils.Reader.readInt(file, entry + 1);
            // For example, with a 1000-byte file, offset 43 and size 960, the end would be 1003,
            // so this throws.
            if (!partConfig.isWithinMaxSize(partId, size) || dataOffset + size > file.length) {
                throw new IOException("part " + partId + " of size " + size + " does not fit");
            }
            partData.put(partId, Arrays.copyOfRange(file, dataOffset, dataOffset + size));
            dataOffset += size;
        }
    }

    String getName() {
        return name;
    }

    String getVersion() {
        return version;
    }
}
