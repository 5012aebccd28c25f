package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldColumns;
import com.portal.pcm.fields.FldFieldName;
import com.portal.pcm.fields.FldOperator;
import com.portal.pcm.fields.FldSeparator;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One column entry: a field name, an operator and an optional separator. It moves between flist,
 * XML and this object.
 */
class PLRWColumnData
{
    /**
     * 0 is written as "equal" and 1 as "in".
     */
    private int      m_operator;
    private String   m_field_name;
    /**
     * null means no separator; it is then left out of both the flist and the XML.
     */
    private String   m_separator;

    PLRWColumnData()
    {
        init();
    }

    /*
     * Constructor 
     * gets data from a input flist
     */
    PLRWColumnData(FList inflist)
    {
        // Runs init first, so absent fields keep null or 0.
        init();
        try {
            if (inflist.hasField(FldFieldName.getInst()))
                m_field_name = inflist.get(FldFieldName.getInst());

            if (inflist.hasField(FldOperator.getInst()))
                m_operator = inflist.get(FldOperator.getInst());

            if (inflist.hasField(FldSeparator.getInst()))
                m_separator = inflist.get(FldSeparator.getInst());


        } catch (EBufException e) {
            // Reported and not rethrown; fields read before the failure stay set.
            LoadPriceList.createErrMessage("column.err.construct.create.fail");
            appendColumnName();
        }
    }
     
    private void init()
    {
        m_field_name = null;
        m_operator = 0;
        m_separator = null;
    }

    private void appendColumnName()
    {
           LoadPriceList.appendErrMessage("column.string", ": "+m_field_name);
    }

    /*
     * reads all the column data into this object from a xml resource.
     * 
     * @return int: 1 if successful in reading the column data
     *              or if the input node is not of column type. 
     *              0 or less if the node is null, has no name or cannot be read properly.
     * @param colnode_p: xml node which contains column data in xml format
     * @param level: current indent level.
     */
    int parseColumnData(Node colnode_p, int level)
    {
        // Starts at 1 so that a node with another tag counts as success.
        int                 op_status = 1;
        NodeList            plNodeList;

        if (colnode_p == null) 
            return 0; 
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
               PLReadXML.dumpNodeInfo(colnode_p, level);

        String node_name = colnode_p.getNodeName();
        if (node_name == null)
           return 0;

        // 73: column tag
        if (PLKeyTable.findValue(node_name) != PLKeyTable.PLIST_KEY_COLUMNS)
            return op_status; 

        // The operator and separator usually arrive as attributes, so attributes are read before
        // the child elements.
        op_status = parseColumnAttr(colnode_p, level);
        if (op_status <= 0) {
            appendColumnName();
            return op_status;
        }

        if (colnode_p.hasChildNodes()) {
            plNodeList = colnode_p.getChildNodes();  
            int plnodecount = plNodeList.getLength();

            // Parse all the child nodes for column 
	        for (int p = 0; p < plnodecount; p++) {
                op_status = parseColumnNode(plNodeList.item(p), level);
                if (op_status <= 0) {
                    appendColumnName();
                    return op_status;
                }
            } 
        } 

        return op_status;
    }  

    /*
     * reads all the column attribute data into this object from a xml resource.
     *  
     * @return int: 1 if successful in reading the column attributes
     *              or if the node has no attributes. 
     *              0 if an attribute node is null.
     * @param columnNode: xml node which contains column attributes data in xml format
     * @param level: current indent level.
     * precondition: A node of the column tag exists.
     */
    private int parseColumnAttr(Node columnNode, int level)
    {
        int                 op_status = 0;

        op_status = 1;
        NamedNodeMap attrNodeMap = columnNode.getAttributes();
        if (attrNodeMap != null) {
            // get the length of the nodeMap
             int attrCount = attrNodeMap.getLength();
             // Stops at the first attribute that fails and returns its status; none present gives
             // 1.
             for (int i = 0; i < attrCount; i++) {
                op_status = parseColumnNode(attrNodeMap.item(i), level+1);
                if (op_status <= 0)
                   break;
            }
        }
        return op_status;
    }

    /*
     * reads the column data into this object from a xml resource.
     * 
     * @return int: 1 if the node was handled. 
     *              0 if the node is null.
     * @param node_p: xml node which contains column data in xml format
     * @param level: current indent level.
     */
    private int parseColumnNode(Node node_p, int level)
    {
        int op_status = 1;

        if (node_p == null)
            return 0;

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(node_p, level);

        if (node_p == null || node_p.getNodeName() == null)
            return op_status;

        // Tags handled here are 74 field name, 75 operator and 231 separator. All others are
        // ignored silently, with no debug dump.
        switch (PLKeyTable.findValue(node_p.getNodeName())) {

        case PLKeyTable.PLIST_KEY_FIELD_NAME:
            m_field_name = PLReadXML.getPriceListNodeValue(node_p);
            break;

        case PLKeyTable.PLIST_KEY_OPERATOR:
			// Only the text "in" gives 1. Anything else, "equal" included, gives 0.
			if (PLReadXML.getPriceListNodeValue(node_p).equals("in"))
                 m_operator = 1;
            else m_operator = 0 ;  // which is the default
            break;
            
		case PLKeyTable.PLIST_KEY_SEPARATOR:
			// Takes the raw node value, which for an attribute node is the attribute's text.
			m_separator = node_p.getNodeValue();
			break;

        default:
             break;
        }
        return op_status; 
    }

    /* 
     * populates the input flist with the data held by this object. 
     * @return int op_status: 1 for successful 
     *              or  -1 if object is not well formed  
     * @param flist_p: contains the flist to be populated
     */
    int addFlist(FList flist_p) throws EBufException, IOException
    {
        int                 op_status = 1;
        FList               columnFlist = null;
    
        try {  
            columnFlist = new FList();

            // The field name is required. Without it, -1 is returned before anything is added to
            // flist_p, and no exception is thrown.
            if (m_field_name != null && m_field_name.length() != 0) {
                columnFlist.set(FldFieldName.getInst(), m_field_name);

                // The operator is always set, so an unread operator goes out as 0.
                columnFlist.set(FldOperator.getInst(), m_operator);

                // Only null is left out; an empty separator is still stored.
                if (m_separator != null) 
                    columnFlist.set(FldSeparator.getInst(), m_separator);

            } else { 
                LoadPriceList.createErrMessage("column.err.require.name");
                appendColumnName();
                return -1;
            } 

            // The new element's index is the current element count. For example, three existing
            // columns put this one at index 3.
            int count = 0;
            SparseArray columnsArray;
            if (flist_p.hasField(FldColumns.getInst())) {
                columnsArray = flist_p.get(FldColumns.getInst());
                count = columnsArray.getSize();
            } else {
                columnsArray = new SparseArray();
            }
            columnsArray.add(count, columnFlist);
            flist_p.set(FldColumns.getInst(), columnsArray);
        } catch (EBufException e) {
            LoadPriceList.createErrMessage("column.err.create.flist.fail");
            appendColumnName();
            DefaultLog.log(2, "Can not create column flist" + e.toString());
            throw e; 
        }

    
        return op_status;
    }

    /*
     * populates the input xml document with the data held by this object. 
     * 
     * @param doc_p: the document to be populated 
     * @param parElement: the parent element to which the data from this object
     *                is to be populated within the document.
     */
    int addToXMLDocument(Document doc_p, Element parElement)
    {
        int     op_status = 1;
        Element columnElement = null;
        String  chld_name;
       
        chld_name = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_COLUMNS);

        if (chld_name == null)
            return 0;

        columnElement = doc_p.createElement(chld_name);

        // The operator attribute is always written; any nonzero value goes out as "in".
        if (0 == m_operator) {
            PLWriteXML.addXMLAttribute(columnElement, 
                                       PLKeyTable.PLIST_KEY_OPERATOR, 
                                       "equal");
        } else {
            PLWriteXML.addXMLAttribute(columnElement, 
                                       PLKeyTable.PLIST_KEY_OPERATOR, 
                                       "in");
        } 

		if (m_separator != null) {
            PLWriteXML.addXMLAttribute(columnElement, 
                                       PLKeyTable.PLIST_KEY_SEPARATOR, 
                                       m_separator);
        }

        // The element is attached before the field name is checked. A missing name leaves it in
        // the document with only its attributes and returns -1.
        columnElement.appendChild(doc_p.createTextNode("\n"));
        parElement.appendChild(columnElement);
        parElement.appendChild(doc_p.createTextNode("\n"));

        if (m_field_name != null && m_field_name.length() != 0) {
            PLWriteXML.addXMLElement(columnElement, 
                                     PLKeyTable.PLIST_KEY_FIELD_NAME, 
                                     m_field_name);
        } else { 
            LoadPriceList.createErrMessage("column.err.require.name");
            appendColumnName();
            return -1;
        } 

        return op_status; 
    }
}
