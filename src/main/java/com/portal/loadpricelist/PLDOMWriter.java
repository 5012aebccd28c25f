package com.portal.loadpricelist;

import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM document as XML text: the declaration, then elements, attributes, text and
 * comments as they stand in the tree, with markup characters escaped. No white space is added;
 * the documents built by PLWriteXML carry their own line breaks as text nodes.
 */
class PLDOMWriter {

    /**
     * In canonical form the XML declaration is left out.
     */
    private boolean canonical;
    private PrintWriter out;

    PLDOMWriter(boolean canonical, PrintWriter out) {
        this.canonical = canonical;
        this.out = out;
    }

    void print(Node node) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                if (!canonical) {
                    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                }
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    print(child);
                }
                out.println();
                break;

            case Node.ELEMENT_NODE:
                out.print("<" + node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr attr = (Attr) attrs.item(i);
                    out.print(" " + attr.getNodeName() + "=\"" + escape(attr.getNodeValue(), true) + "\"");
                }
                if (!node.hasChildNodes()) {
                    out.print("/>");
                    break;
                }
                out.print(">");
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    print(child);
                }
                out.print("</" + node.getNodeName() + ">");
                break;

            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                out.print(escape(node.getNodeValue(), false));
                break;

            case Node.COMMENT_NODE:
                out.print("<!--" + node.getNodeValue() + "-->");
                break;

            default:
                break;
        }
    }

    /**
     * Escapes the markup characters; in attribute values also the quote and the line breaks,
     * which a parser would otherwise turn into spaces.
     */
    private static String escape(String s, boolean inAttribute) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (inAttribute && c == '"') {
                sb.append("&quot;");
            } else if (inAttribute && (c == '\n' || c == '\r' || c == '\t')) {
                sb.append("&#" + (int) c + ";");
            } else if (c == '\r') {
                sb.append("&#13;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
