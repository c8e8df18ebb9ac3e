/*
 * Base class for an update task. Subclasses fill partData in the order the parts are sent.
 */
package com.actions.ibluz.ota.update;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;

/**
 * <pre>
 * desc  : 一个升级任务：按发送顺序排列的分区号和分区数据
 * </pre>
 */
abstract class UpdatePart {

    /**
     * Part id mapped to that part's bytes. Insertion order is the send order.
     */
    final LinkedHashMap<Byte, byte[]> partData = new LinkedHashMap<>();

    /**
     * Reads the whole file into memory. Its length is cast to an int.
     */
    static byte[] readFile(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(path), "r")) {
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        }
    }
}
