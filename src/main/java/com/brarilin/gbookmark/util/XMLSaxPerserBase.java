package com.brarilin.gbookmark.util;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * SAX parsing of item lists.
 */
public class XMLSaxPerserBase {

    /**
     * Parses the XML with the builder as handler and returns that builder.
     */
    public SimpleDataBuilder parse(SimpleDataBuilder builder, Reader reader)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), builder);
        return builder;
    }

    /**
     * Collects the text of the elements inside each itemTag element into a map keyed by tag name.
     * The text of an element without child elements is delivered once, whole, through setData
     * when the element ends (SAX may split it over several characters calls); an element without
     * text delivers nothing. At the end of each itemTag element its values go to commitData.
     */
    public static abstract class SimpleDataBuilder extends DefaultHandler {
        private final String itemTag;
        private final HashMap<String, String> data = new HashMap<>();
        private final StringBuilder text = new StringBuilder();
        private boolean inLeaf = false;

        /** name of the element whose text is being delivered */
        protected String lastTag;

        public SimpleDataBuilder(String itemTag) {
            this.itemTag = itemTag;
        }

        /**
         * Called at the end of each itemTag element with that item's values; the map is cleared
         * afterwards.
         */
        public abstract void commitData(HashMap<String, String> data);

        /**
         * Stores the text under lastTag.
         */
        public void setData(String text) {
            data.put(lastTag, text);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (itemTag.equals(qName)) {
                data.clear();
            }
            lastTag = qName;
            text.setLength(0);
            inLeaf = true;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (inLeaf && text.length() > 0) {
                setData(text.toString());
            }
            inLeaf = false;
            text.setLength(0);

            if (itemTag.equals(qName)) {
                commitData(data);
                data.clear();
            }
        }
    }
}
