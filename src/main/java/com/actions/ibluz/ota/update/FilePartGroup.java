/*
 * Reads each data-part file whole into partData. A TreeMap sorts the Byte keys, so parts go in
 * signed id order, and for example -1 comes before 1.
 */
package com.actions.ibluz.ota.update;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * <pre>
 * desc  : 数据分区文件组，按分区号顺序发送。文件已在 UpdateRequest.Builder.build() 中按配置校验
 * </pre>
 */
class FilePartGroup extends UpdatePart {

    FilePartGroup(HashMap<Byte, String> partFiles, UpdatePartConfig partConfig) {
        for (Map.Entry<Byte, String> entry : new TreeMap<>(partFiles).entrySet()) {
            try {
                partData.put(entry.getKey(), readFile(entry.getValue()));
            } catch (Exception e) {
                // Any failure to read a file becomes an IllegalArgumentException that names the
                // part id.
                throw new IllegalArgumentException("file part with id " + entry.getKey() + " can not be read");
            }
        }
    }
}
