package com.brarilin.gbookmark.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A list of DOM nodes. Made from XML text it holds the parsed document. Tag names are matched
 * with their prefix, e.g. "smh:bkmk_id".
 */
public class XmlItemList {
    private final List<Node> items;

    public XmlItemList(String xml) throws ParserConfigurationException, SAXException, IOException {
        this(Collections.singletonList(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new InputSource(new StringReader(xml)))));
    }

    private XmlItemList(List<Node> items) {
        this.items = items;
    }

    /**
     * Every element with that tag name under the nodes of this list, in document order.
     */
    public XmlItemList getElementsByTagName(String tagName) {
        List<Node> found = new ArrayList<>();
        for (Node item : items) {
            NodeList list;
            if (item.getNodeType() == Node.DOCUMENT_NODE) {
                list = ((Document) item).getElementsByTagName(tagName);
            } else if (item.getNodeType() == Node.ELEMENT_NODE) {
                list = ((Element) item).getElementsByTagName(tagName);
            } else {
                continue;
            }
            for (int i = 0; i < list.getLength(); i++) {
                found.add(list.item(i));
            }
        }
        return new XmlItemList(found);
    }

    public int getItemLength() {
        return items.size();
    }

    public Node getItem(int index) {
        return items.get(index);
    }
}
