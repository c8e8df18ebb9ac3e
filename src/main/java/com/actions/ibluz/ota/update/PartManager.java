package com.actions.ibluz.ota.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <pre>
 * desc  : 分区管理：把各升级任务的分区按顺序排好，分成编号的数据包，并生成握手数据
 * </pre>
 */
class PartManager {

    /**
     * Bytes of part data in one package.
     */
    static final int PACKAGE_SIZE = 256;

    private final LinkedHashMap<Byte, byte[]> parts = new LinkedHashMap<>();
    private final List<Byte> partIds = new ArrayList<>();

    PartManager(List<UpdatePart> updateParts) {
        for (UpdatePart updatePart : updateParts) {
            parts.putAll(updatePart.partData);
        }
        partIds.addAll(parts.keySet());
    }

    /**
     * Shake payload: part id, 0, package count (2), part size (4), package size (2), all little
     * endian.
     */
    byte[] getShakeData(byte partId) {
        byte[] shake = new byte[10];
        shake[0] = partId;
        ByteUtils.Reader.writeShort(shake, 2, getPackageCount(partId));
        ByteUtils.Reader.writeInt(shake, 4, parts.get(partId).length);
        ByteUtils.Reader.writeShort(shake, 8, PACKAGE_SIZE);
        return shake;
    }

    byte getFirstPartId() {
        return partIds.get(0);
    }

    int getPackageCount(byte partId) {
        return (parts.get(partId).length + PACKAGE_SIZE - 1) / PACKAGE_SIZE;
    }

    /**
     * Package payload: package number (2, little endian), part id, 0, then up to PACKAGE_SIZE
     * bytes of the part.
     */
    byte[] getPackageData(byte partId, short pkgNo) {
        byte[] data = parts.get(partId);
        int from = pkgNo * PACKAGE_SIZE;
        byte[] chunk = Arrays.copyOfRange(data, from, Math.min(from + PACKAGE_SIZE, data.length));
        byte[] pkg = new byte[4 + chunk.length];
        ByteUtils.Reader.writeShort(pkg, 0, pkgNo);
        pkg[2] = partId;
        System.arraycopy(chunk, 0, pkg, 4, chunk.length);
        return pkg;
    }

    boolean isLastPart(byte partId) {
        return partIds.indexOf(partId) == partIds.size() - 1;
    }

    byte getNextPartId(byte partId) {
        return partIds.get(partIds.indexOf(partId) + 1);
    }

    void reset() {
        parts.clear();
        partIds.clear();
    }
}
