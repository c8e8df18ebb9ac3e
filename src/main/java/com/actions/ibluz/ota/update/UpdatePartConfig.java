/*
 * Holds the partition table, read from an XML stream by the Simple XML Persister or built from a
 * given list. It answers per-part id and size checks for UpdateRequest.Builder's validation.
 */
package com.actions.ibluz.ota.update;

import com.actions.ibluz.ota.data.xml.XmlPartConfig;
import com.actions.ibluz.ota.data.xml.XmlRoot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <pre>
 * desc  : 分区配置
 * </pre>
 */
public class UpdatePartConfig {

    /**
     * Every lookup scans this root's part list in order.
     */
    private XmlRoot root;

    public UpdatePartConfig(InputStream inputStream) throws
            IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        Persister persister = new Persister();
        root = persister.read(XmlRoot.class, inputStream);
    }

    public UpdatePartConfig(List<XmlPartConfig> xmlPartConfigs) {
        root = new XmlRoot(xmlPartConfigs);
    }

    /**
     * Returns the first config with a matching id, or null.
     */
    private XmlPartConfig findPart(int partId) {
        for (XmlPartConfig partConfig : root.getXmlPartConfigs()) {
            if (partConfig.getId() == partId) {
                return partConfig;
            }
        }
        return null;
    }

    /**
     * Ids 1 through 15 are rejected even when listed, so with the builder's default table 0x10
     * passes and 1 fails.
     */
    public boolean hasPart(int partId) {
        if (partId > 0 && partId < 0x10) {
            return false;
        }
        for (XmlPartConfig partConfig : root.getXmlPartConfigs()) {
            if (partConfig.getId() == partId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strictly greater: for a part whose configured size is S, a file of exactly S bytes fails,
     * and an unknown id also fails.
     */
    public boolean isWithinMaxSize(int partId, int size) {
        return findPart(partId) != null && findPart(partId).getXmlPartParam().getSize() > size;
    }

    /**
     * Returns 0 for an unknown id; build() uses it in the too-large message.
     */
    public int getMaxSize(int partId) {
        return findPart(partId) != null ? findPart(partId).getXmlPartParam().getSize() : 0;
    }

}
