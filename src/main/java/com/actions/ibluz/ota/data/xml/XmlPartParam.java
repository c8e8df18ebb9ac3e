/*
 * Maps the param element, with a required type attribute and a size attribute kept as text.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * <pre>
 * desc  : 分区参数，size 为十六进制的最大大小（如 0x10000）
 * </pre>
 */
@Root(name = "param")
public class XmlPartParam {

    @Attribute(name = "type")
    private int type;

    @Attribute(name = "size")
    private String size;

    public XmlPartParam() {
    }

    public XmlPartParam(int type, String size) {
        this.type = type;
        this.size = size;
    }

    /**
     * Integer.decode turns "0x10000" into 65536 and also accepts decimal text. Any other form
     * throws NumberFormatException.
     */
    public int getSize() {
        return Integer.decode(size);
    }
}
