package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Field;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDeletedFlag;
import com.portal.pcm.fields.FldDependeeCode;
import com.portal.pcm.fields.FldDependeeName;
import com.portal.pcm.fields.FldDependeeObj;
import com.portal.pcm.fields.FldDependencies;
import com.portal.pcm.fields.FldDependentCode;
import com.portal.pcm.fields.FldDependentName;
import com.portal.pcm.fields.FldDependentObj;
import com.portal.pcm.fields.FldType;

import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWDependencyData {

    private String         m_dependent;
    private String         m_dependee;
	private String         m_dependent_code;
    private String         m_dependee_code;
    private String         m_dependentType;
    private String         m_dependeeType;
    /**
     * -1 marks the type as unset, and isValid rejects any negative type, so a dependency with no
     * type attribute or FldType is never added.
     */
    private int            m_type = -1;
    private boolean        m_delete = false;


    PLRWDependencyData() {

    }

    /**
     * Builds the dependency from an existing flist: names and codes come from their fields, and
     * types come from the object poids.
     */
    PLRWDependencyData(FList fl)   throws EBufException {

        m_dependentType = getDependentType(fl);
        m_dependeeType  = getDependeeType(fl);
        m_dependent = getDependentName(fl);
        m_dependent_code = getDependentCode(fl);
	    // Only in batch mode, and only when the name field is absent but the poid is present, is
	    // the name looked up by poid. The code is filled from the cache only if it is still null.
	    if ((m_dependent == null) && (PLUtil.isBatchMode()) &&
	        (fl.hasField(FldDependentObj.getInst()))) {
	        // try to get the name from the cache if we didnt
	        // find one as yet
	        Poid p = (Poid)fl.get(FldDependentObj.getInst());
	        m_dependent = PLUtil.getNameFromCache(p);
	        // try to set the dependent code from cache
	        if (m_dependent_code == null)
	            m_dependent_code = PLUtil.getCodeFromCache(p);
        }
        m_dependee = getDependeeName(fl);
        m_dependee_code = getDependeeCode(fl);
	    if ((m_dependee == null) && (PLUtil.isBatchMode()) &&
	        (fl.hasField(FldDependeeObj.getInst()))) {
	        // try to get the name from the cache if we didnt
	        // find one as yet
	        Poid p = (Poid)fl.get(FldDependeeObj.getInst());
	        m_dependee = PLUtil.getNameFromCache(p);
	        // try to set the dependee code from cache
	        if (m_dependee_code == null)
	            m_dependee_code = PLUtil.getCodeFromCache(p);
        }
        m_type = getType(fl);
    }

    public String toString() {
        return ( "m_dependent=" + m_dependent +
                 ", m_dependee=" + m_dependee +
                 "m_dependentType=" + m_dependentType +
                 ", m_dependeeType=" + m_dependeeType +
                 "m_type=" + m_type );

    }

    /**
     * Returns 0 for a null node or a null node name. For the dependency tag, it returns the first
     * non-positive child result, or 1.
     */
    int parseData(Node node, int level) {

        int ret = 1;

        if (node == null)
            return 0;

        // check to see if we are debugging
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(node,level);
        }

        String key = node.getNodeName();
        // check to see that there is a valid key
        if (key == null)
            return 0;

        // process the node sitting in the current pointer
        switch (PLKeyTable.findValue(key)) {

            // dependency tag
            case PLKeyTable.PLIST_KEY_DEPENDENCY :
                // A missing or non-numeric type leaves -1, which addFlist rejects as not valid.
                try {
                    m_type = Integer.parseInt(getTypeAttr(node));
                } catch (NumberFormatException e) {  }

                // Process the child nodes
                if (node.hasChildNodes()) {
                    NodeList nl = node.getChildNodes();
                    int n = nl.getLength();
                    for (int j =0; j<n; j++) {
                        // Reuses the node parameter for each child, so the original node is not
                        // used after this point.
                        node = nl.item(j);
                        ret = parseDependencyNode(node,level);

                        // bailout if we have an error !
                        if (ret<= 0)
                            return ret;
                    }
                }
                break;
        }
        return ret;
    }

    /**
     * Appends this dependency to the FldDependencies array of main_fl. Returns -1 and records an
     * error if it is invalid or already present, and 1 otherwise.
     */
    int addFlist(FList main_fl) {

        // check to see that it is not a bogus node.
        if (!isValid()) {
            setErrorMessage("dependency.err.not.valid");
            return -1;
        }

        if (!isUnique(main_fl)) {
            setErrorMessage("dependency.err.duplicate");
            return -1;
        }

        FList fl = new FList();
        long poid_db = LoadPriceList.getDB();

        // Marks the entry as deleted. The flag is set to 1 and only set when the delete tag was
        // parsed.
        if (m_delete)
            fl.set(FldDeletedFlag.getInst(), 1);

        fl.set(FldDependentName.getInst(), m_dependent);
        // Codes are optional, so empty or null codes are left out of the flist.
        if ((m_dependent_code != null) && (m_dependent_code.length() > 0))
            fl.set(FldDependentCode.getInst(), m_dependent_code);
	    // Only the type in this poid matters here. The id is -1 and the object itself is
	    // identified by name.
	    fl.set(FldDependentObj.getInst(), new Poid( poid_db,
                                                    -1L,
                                                    m_dependentType ));

        fl.set(FldDependeeName.getInst(), m_dependee);
        if ((m_dependee_code != null) && (m_dependee_code.length() > 0))
            fl.set(FldDependeeCode.getInst(), m_dependee_code);
	    fl.set(FldDependeeObj.getInst(), new Poid( poid_db,
                                                    -1L,
                                                    m_dependeeType ));

        fl.set(FldType.getInst(), m_type);

        SparseArray sa = getDependencies(main_fl);


        int key;
        if (sa == null) {
            sa = new SparseArray();
            main_fl.set(FldDependencies.getInst(),sa);
            key = 0;
        } else {
            // The new entry goes at index size, which follows the last entry if the entries are
            // keyed 0..n-1. With three entries keyed 0, 1 and 2, it is added at key 3.
            key = sa.getSize();
        }

        sa.add( key, fl);
        return 1;
    }

    /**
     * Returns 1 on success. Any exception is printed and 0 is returned.
     */
    int addToXMLDocument(Document document, Element element) {

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
            LoadPriceList.printMessage("dependency.write.element", this.toString());

        try {
            Element el;
            // dependency tag
            el = addElement(document, element,
                PLKeyTable.PLIST_KEY_DEPENDENCY, null,
                Integer.toString(m_type));

            // add each dependency entry to the document tree
            // (161/170: dependent name and code, 162/171: dependee name and code)
            addElement(document, el, PLKeyTable.PLIST_KEY_DEPENDENT,
                     m_dependent, m_dependentType);

            // Elements are written in this order: dependent name, dependent code, dependee name,
            // dependee code. Code elements are written only when non-empty.
            if ((m_dependent_code != null) && (m_dependent_code.length() > 0))
                PLWriteXML.addXMLElement(el,
                                        PLKeyTable.PLIST_KEY_DEPENDENT_CODE,
                                        m_dependent_code);

            addElement(document, el, PLKeyTable.PLIST_KEY_DEPENDEE,
                     m_dependee, m_dependeeType);

            if ((m_dependee_code != null) && (m_dependee_code.length() > 0))
                PLWriteXML.addXMLElement(el,
                                        PLKeyTable.PLIST_KEY_DEPENDEE_CODE,
                                        m_dependee_code);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    static SparseArray getDependencies(FList fl) {
        return (SparseArray)getField(fl, FldDependencies.getInst());
    }

    private static String getDependentName(FList fl) {
        return (String)getField(fl, FldDependentName.getInst());
    }

    private static String getDependentCode(FList fl) {
        return (String)getField(fl, FldDependentCode.getInst());
    }

    private static String getDependeeName(FList fl) {
        return (String)getField(fl, FldDependeeName.getInst());
    }

    private static String getDependeeCode(FList fl) {
        return (String)getField(fl, FldDependeeCode.getInst());
    }

    private static String getDependentType(FList fl) {
        Poid p =  (Poid)getField(fl, FldDependentObj.getInst());
        if (p != null)
            return p.getType();
        return null;
    }

    private static String getDependeeType(FList fl) {
        Poid p =  (Poid)getField(fl, FldDependeeObj.getInst());
        if (p != null)
            return p.getType();
        return null;
    }

    /**
     * A missing FldType gives -1, which isValid then rejects.
     */
    private static int getType(FList fl) {
        Integer i = (Integer)getField(fl, FldType.getInst());
        if (i != null)
            return i.intValue();
        return -1;
    }

    /**
     * Returns null when the field is absent, and also when reading it throws EBufException.
     */
    private static Object getField(FList fl, Field field) {

        Object ret = null;

        try {
            if (fl.hasField(field))
                ret = fl.getField(field);
        } catch(EBufException e) {  }
        return ret;
    }

    /**
     * Only names and types are compared, not codes, m_type or the delete flag. Called after
     * isValid, so this object's fields are non-null.
     */
    private boolean equalsFList(FList fl) {

        // check to see if the dependent matches
        if (!m_dependent.equals(getDependentName(fl)))
            return false;
        // check to see if the dependee matched
        if (!m_dependee.equals(getDependeeName(fl)))
            return false;
        // check to see if the dependent type matched
        if (!m_dependentType.equals(getDependentType(fl)))
            return false;
        // check to see if the dependee type matched
        if (!m_dependeeType.equals(getDependeeType(fl)))
            return false;

        // everything matched.
        return true;
    }

    /**
     * All four names and types must be non-empty, and the type must be 0 or more.
     */
    private boolean isValid() {

        // check if there is a valid dependent.
        if ( (m_dependent == null) || (m_dependent.length() == 0))
            return false;

        // check if there is a valid dependee.
        if ( (m_dependee == null) || (m_dependee.length() == 0))
            return false;

        // check if there is a valid dependent type.
        if ( (m_dependentType == null) || (m_dependentType.length() == 0))
            return false;

        // check if there is a valid dependee type.
        if ( (m_dependeeType == null) || (m_dependeeType.length() == 0))
            return false;

        // check if there is a valid type.
        if (m_type < 0)
            return false;

        return true;
    }

    /**
     * Reads the attribute whose name is table key 20. Returns null if the node has no attributes
     * or lacks this one.
     */
    private String getTypeAttr(Node node) {

        NamedNodeMap nnm = node.getAttributes();
        if (nnm == null)
            return null;

        // type attribute key
        String attrKey = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_TYPE);
        Node n = nnm.getNamedItem(attrKey);
        if (n == null)
            return null;

        return n.getNodeValue();
    }

    /**
     * A null node gives 0. A node with no name and any unknown tag are skipped and give 1.
     */
    private int parseDependencyNode(Node node, int level) {

        int ret = 1;

        if (node == null)
            return 0;

        // check to see if we are debugging
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(node,level);
        }

        String key = node.getNodeName();
       // check to see that there is a valid key
        if (key == null)
            return ret;

        // process the node sitting in the current pointer
        switch (PLKeyTable.findValue(key)) {

            // dependent name
            case PLKeyTable.PLIST_KEY_DEPENDENT :
                m_dependent = PLReadXML.getPriceListNodeValue(node);
                m_dependentType = getTypeAttr(node);
                break;

            // dependent code
            case PLKeyTable.PLIST_KEY_DEPENDENT_CODE :
                m_dependent_code = PLReadXML.getPriceListNodeValue(node);
                break;

            // dependee name
            case PLKeyTable.PLIST_KEY_DEPENDEE :
                m_dependee = PLReadXML.getPriceListNodeValue(node);
                m_dependeeType = getTypeAttr(node);
                break;

            // dependee code
            case PLKeyTable.PLIST_KEY_DEPENDEE_CODE :
                m_dependee_code = PLReadXML.getPriceListNodeValue(node);
                break;

            // deleted flag
            case PLKeyTable.PLIST_KEY_DELETE :
                // The tag's presence alone sets the flag, and its content is ignored.
                m_delete = true;
                break;

            default:
                if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                    PLReadXML.dumpUnknownTagNode(node);
                }
        }
        return ret;
    }

    /**
     * Linear scan over the existing dependencies. An absent array means nothing can clash.
     */
    private boolean isUnique(FList fl) {

        SparseArray sa = getDependencies(fl);
        // check to see if there is an array to compare against
        if (sa != null) {
            // walk through each element and see if there is a match.
            Enumeration values = sa.getValueEnumerator();
            while (values.hasMoreElements()) {
                // if it equals then we have a match.
                if (equalsFList((FList)values.nextElement()))
                    return false;
            }
        }
        return true;
    }

    /**
     * Starts a new error message, then appends the fields that identify this dependency.
     */
    private void setErrorMessage(String errMsg) {
        LoadPriceList.createErrMessage(errMsg);
        LoadPriceList.appendErrMessage("dependency.dependent.label", m_dependent);
        LoadPriceList.appendErrMessage("dependency.dependent.type.label", m_dependentType);
        LoadPriceList.appendErrMessage("dependency.dependee.label", m_dependee);
        LoadPriceList.appendErrMessage("dependency.dependee.type.label", m_dependeeType);
        LoadPriceList.appendErrMessage("dependency.type.label", Integer.toString(m_type) );
    }

    private static Element addElement(Document document, Element parentNode,
                                       int key, String value ) {

        // Returns null when the key has no tag name in the table.
        String strKey = PLKeyTable.findKey(key);
        if (strKey == null)
            return null;

        Element el = document.createElement(strKey);
        // A null value gets a newline text node, so the element is written with both a start tag
        // and an end tag.
        if (value == null)
            // we include a dummy value for value so that the call will not end
            // up being a null (ie gets a start tag and a end tag)
            el.appendChild(document.createTextNode("\n"));
        else
            el.appendChild(document.createTextNode(value));
        parentNode.appendChild(el);
        // add a new line after the element
        parentNode.appendChild(document.createTextNode("\n"));
        return el;
    }

    private static Element addElement(Document document, Element parentNode,
                                      int key, String value, String type) {
        Element el = addElement(document, parentNode, key, value);
        PLWriteXML.addXMLAttribute(el, PLKeyTable.PLIST_KEY_TYPE, type);
        return el;
    }
}
