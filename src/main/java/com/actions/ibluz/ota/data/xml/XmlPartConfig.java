/*
 * Maps one part element of the partition config XML with Simple XML. It holds an optional desc
 * attribute, a required id attribute, a required param child and any number of sub children. Only
 * id and param have getters.
 */
package com.actions.ibluz.ota.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * <pre>
 * desc  : 一个分区：编号、参数和其中的文件
 * </pre>
 */
@Root(name = "part")
public class XmlPartConfig {

    @Attribute(name = "desc", required = false)
    private String desc;

    @Attribute(name = "id")
    private int id;

    @Element(name = "param")
    private XmlPartParam xmlPartParam;

    /**
     * Inline means the sub elements sit directly under part with no wrapper element. When there
     * are none, the list stays null.
     */
    @ElementList(inline = true, entry = "sub", required = false)
    private List<XmlPartSub> xmlPartSubs;

    /**
     * The serializer needs this no-argument constructor to build the object.
     */
    public XmlPartConfig() {
    }

    public XmlPartConfig(String desc, int id, XmlPartParam xmlPartParam, List<XmlPartSub> xmlPartSubs) {
        this.desc = desc;
        this.id = id;
        this.xmlPartParam = xmlPartParam;
        this.xmlPartSubs = xmlPartSubs;
    }

    public int getId() {
        return id;
    }

    public XmlPartParam getXmlPartParam() {
        return xmlPartParam;
    }
}
