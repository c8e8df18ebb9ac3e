/*
 * Maps a sub element, which holds only its required file attribute.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * <pre>
 * desc  : 数据分区中的一个文件
 * </pre>
 */
@Root(name = "sub")
public class XmlPartSub {

    @Attribute(name = "file")
    private String fileName;

    public XmlPartSub() {
    }

    public XmlPartSub(String fileName) {
        this.fileName = fileName;
    }
}
