/*
 * Maps the config root element as a plain list of part elements.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * <pre>
 * desc  : 分区配置文件（ota_cig.xml）的根节点
 * </pre>
 */
@Root(name = "config")
public class XmlRoot {

    /**
     * Simple XML treats ElementList as required by default, so a config without any part elements
     * fails to parse.
     */
    @ElementList(inline = true, entry = "part")
    private List<XmlPartConfig> xmlPartConfigs;

    public XmlRoot() {
    }

    public XmlRoot(List<XmlPartConfig> xmlPartConfigs) {
        this.xmlPartConfigs = xmlPartConfigs;
    }

    public List<XmlPartConfig> getXmlPartConfigs() {
        return xmlPartConfigs;
    }
}
