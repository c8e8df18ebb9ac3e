/*
 * Collects a firmware file, partition files and a listener through the Builder, and checks each
 * partition file against a partition table. It produces the ordered list of UpdatePart objects and
 * the listener that OtaUpdater reads through the protected getters Lombok generates. When no table
 * is given, build() falls back to a built-in four-part table.
 */
package com.actions.ibluz.ota.update;

import android.util.Log;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlPartParam;
import com.actions.ibluz.ota.data.xml.XmlPartSub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * <pre>
 * desc  : 固件更新请求对象，通过 Builder 构建
 * </pre>
 */
@Getter(AccessLevel.PROTECTED)
public final class UpdateRequest {

    /**
     * Lombok generates protected getters for both fields, reachable by OtaUpdater in the same
     * package.
     */
    private final UpdateCallback listener;

    private final List<UpdatePart> parts;

    private UpdateRequest(UpdateCallback listener, List<UpdatePart> parts) {
        this.listener = listener;
        this.parts = parts;
    }

    /**
     * Returns the name of the first FirmwarePart, or the fixed partition text when the request
     * holds only partition files.
     */
    public String getFirmwareName() {
        for (UpdatePart part : parts) {
            if (part instanceof FirmwarePart) {
                return ((FirmwarePart) part).getName();
            }
        }
        return "普通分区";
    }

    public String getFirmwareVersion() {
        for (UpdatePart part : parts) {
            if (part instanceof FirmwarePart) {
                return ((FirmwarePart) part).getVersion();
            }
        }
        return "普通分区";
    }

    /**
     * Builders can be reused: build() clears and refills tasks, and a default table set by one
     * build stays for later ones.
     */
    public static class Builder {

        //分区资源
        private HashMap<Byte, String> partFiles = new HashMap<>();

        // 固件升级任务
        private List<UpdatePart> tasks = new ArrayList<>();

        //OTA sdk任务
        private List<UpdatePart> extraTasks = new ArrayList<>();

        /**
         * When left null, build() fills in the default table.
         */
        private UpdatePartConfig partConfig;

        // 固件文件路径
        private String firmwarePath;

        private UpdateCallback listener;

        public Builder() {
        }

        /**
         * 添加分区文件
         *
         * @param partId   分区号
         * @param filePath 文件路径
         */
        public Builder addPartFile(byte partId, String filePath) {
            // The file must exist when added; adding the same part id again replaces the earlier
            // path in the map.
            ByteUtils.checkNotNull(filePath, "filePath == null");
            File file = new File(filePath);
            if (file.exists()) {
                partFiles.put(ByteUtils.checkNotNull(Byte.valueOf(partId), "partId == null"), filePath);
            } else {
                throw new IllegalArgumentException("file not exists");
            }
            return this;
        }

        public Builder setListener(UpdateCallback listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPartConfig(UpdatePartConfig updatePartConfig) {
            ByteUtils.checkNotNull(updatePartConfig, "updatePartConfig == null");
            this.partConfig = updatePartConfig;
            return this;
        }

        /**
         * Existence is checked right away; a missing file throws IllegalArgumentException and
         * keeps any earlier path.
         */
        public Builder setFirmwarePath(String firmwarePath) {
            ByteUtils.checkNotNull(firmwarePath, "firmwarePath ==null");
            if (new File(firmwarePath).exists()) {
                this.firmwarePath = firmwarePath;
            } else {
                throw new IllegalArgumentException("firmware not exists");
            }
            return this;
        }


        public UpdateRequest build() {
            // At least one of firmware, part files or extra tasks must be present, else a
            // NullPointerException with this message is thrown.
            if (firmwarePath == null && partFiles.isEmpty() && extraTasks.isEmpty()) {
                throw new NullPointerException("Nothing to update.");
            }

            // Default table: ids 1 and 2 with sizes 0x10000 and 0x200000, and data ids 0x10 and
            // 0x11 of 0x100000 each with one sub file name apiece. Since hasPart rejects ids 1 to
            // 15, part files can use only 0x10 or 0x11 with it.
            if (partConfig == null) {
                List<XmlPartConfig> xmlPartConfigs = new ArrayList<>();
                XmlPartParam xmlPartParam10 = new XmlPartParam(1, "0x10000");
                XmlPartConfig xmlPartConfig = new XmlPartConfig("brec是第一分区，允许最大大小64KB", 1, xmlPartParam10, null);

                XmlPartParam xmlPartParam20 = new XmlPartParam(1, "0x200000");
                XmlPartConfig xmlPartConfig2 = new XmlPartConfig("lfi是第二个分区，允许最大大小2M", 2, xmlPartParam20, null);

                XmlPartParam xmlPartParamData1 = new XmlPartParam(1, "0x100000");
                XmlPartSub xmlPartSub = new XmlPartSub("alarm1.mp3");
                List<XmlPartSub> listDate1 = new ArrayList<>();
                listDate1.add(xmlPartSub);
                XmlPartConfig xmlPartConfigData1 = new XmlPartConfig("第一个数据分区，允许最大大小1M", 0x10, xmlPartParamData1, listDate1);

                XmlPartParam xmlPartParamData2 = new XmlPartParam(1, "0x100000");
                XmlPartSub xmlPartSub2 = new XmlPartSub("alarm2.mp3");
                List<XmlPartSub> listDate2 = new ArrayList<>();
                listDate2.add(xmlPartSub2);
                XmlPartConfig xmlPartConfigData2 = new XmlPartConfig("第二个数据分区，允许最大大小1M", 0x11, xmlPartParamData2, listDate2);

                xmlPartConfigs.add(xmlPartConfig);
                xmlPartConfigs.add(xmlPartConfig2);
                xmlPartConfigs.add(xmlPartConfigData1);
                xmlPartConfigs.add(xmlPartConfigData2);

                try {
                    partConfig = new UpdatePartConfig(xmlPartConfigs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Validate the configuration..
            if (partFiles != null) {
                // Every part file is checked before any part is built: an id missing from the
                // table, or a length not below the part's size, throws IllegalArgumentException.
                for (Map.Entry entry : partFiles.entrySet()) {
                    File file = new File((String) entry.getValue());
                    if (!this.partConfig.hasPart(((Byte) entry.getKey()).byteValue())) {
                        throw new IllegalArgumentException("file part id " + entry.getKey() + " not valid");
                    } else if (!this.partConfig.isWithinMaxSize(((Byte) entry.getKey()).byteValue(), (int) file.length())) {
                        throw new IllegalArgumentException("file part with id " + entry.getKey() + " has a max size limit " + this.partConfig.getMaxSize(((Byte) entry.getKey()).byteValue()) + " , your file is too large");
                    }
                }
            }

            // Clearing first keeps repeated builds from piling up parts.
            tasks.clear();
            if (firmwarePath != null) {
                try {
                    // Any construction failure, including an invalid file, becomes the same
                    // IllegalArgumentException.
                    FirmwarePart firmwarePart = new FirmwarePart(firmwarePath, partConfig);
                    tasks.add(firmwarePart);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Init firmware fail, invalid firmware file.");
                }
            }
            //后增加的初始化在后
            if (partFiles != null && partFiles.size() > 0) {
                // All part files go into one FilePartGroup, placed after the firmware part.
                FilePartGroup filePartGroup = new FilePartGroup(partFiles, partConfig);
                tasks.add(filePartGroup);
            }
            if (extraTasks != null && extraTasks.size() > 0) {
                tasks.addAll(extraTasks);
            }

            // Copying separates the request's list from tasks, which the next build() clears.
            List<UpdatePart> cloneTasks = new ArrayList<>(tasks);
            Log.d("Update", "build: " + cloneTasks.size());
            return new UpdateRequest(listener, cloneTasks);
        }
    }
}
