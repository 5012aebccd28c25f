package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldApplyMode;
import com.portal.pcm.fields.FldBestPricing;
import com.portal.pcm.fields.FldDealCode;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDealObj;
import com.portal.pcm.fields.FldDeals;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One best pricing entry: a deal name, an optional deal code, an apply mode and a list of
 * alternate deals. It is filled from an flist or from XML, and written back to either form.
 */
class PLRWBestPricingData
{
    private String              m_deal_name;
    private String              m_deal_code;
	/**
	 * 0 is written to XML as "rerate"; any other value is written as "adjustment".
	 */
	private int					m_apply_mode;
    /**
     * Holds PLRWBestPricingDealData entries in the order they were read. The entries are written
     * out in that same order.
     */
    private Vector              m_deals;

    PLRWBestPricingData()
    {
        init();
    }

    /*
     * Constructor 
     * gets data from a input flist
     */
    PLRWBestPricingData(FList inflist)
    {
        // Runs init first, so a field missing from the flist keeps its default: null, 0 or an
        // empty vector.
        init();
        try {
            if (inflist.hasField(FldDealName.getInst()))
                m_deal_name = inflist.get(FldDealName.getInst());
            // In batch mode a missing name is looked up by the id of the deal object poid. The
            // code below is looked up on its own, so a present name does not stop a code lookup.
            if (m_deal_name == null && PLUtil.isBatchMode())
                m_deal_name = PLDealBatchHandler.getDealName(inflist.get(FldDealObj.getInst()).getId());
            if (inflist.hasField(FldDealCode.getInst()))
                m_deal_code = inflist.get(FldDealCode.getInst());
            if (m_deal_code == null && PLUtil.isBatchMode())
                m_deal_code = PLDealBatchHandler.getDealCode(inflist.get(FldDealObj.getInst()).getId());
            if (inflist.hasField(FldApplyMode.getInst()))
                m_apply_mode = inflist.get(FldApplyMode.getInst());
            // Each element of the deals array becomes one alternate deal, in the order of the
            // array's key enumeration.
            if (inflist.hasField(FldDeals.getInst())) {
                FList deal_flist = null;
                SparseArray deal_array = inflist.get(FldDeals.getInst());
                Enumeration deal_entries = deal_array.getKeyEnumerator();
                while (deal_entries.hasMoreElements()){
                    deal_flist = deal_array.elementAt((Integer)deal_entries.nextElement());
                    PLRWBestPricingDealData deal = new PLRWBestPricingDealData(deal_flist);
                    m_deals.addElement(deal);
                }
            }
        } catch (EBufException e) {
            // The error is reported and not rethrown. Fields read before the failure stay set, so
            // the object may be only partly filled.
            LoadPriceList.createErrMessage("bestpricing.err.construct.create.failed");
            appendBestPricingName();
        }
    }

     
    private void init()
    {
        m_deal_name = null;
        m_deal_code = null;
		m_apply_mode = 0;
        m_deals = new Vector();
    }

    private void appendBestPricingName()
    {
        LoadPriceList.appendErrMessage("bestpricing.string", ": "+m_deal_name);
    }

    /*
     * reads all the bestpricing data into this object from a xml resource.
     * 
     * @return int: 1 if successful in reading the best pricing data or if the
     *              input node is not of best pricing type. 
     *              0 or less if the node is null, has no name or cannot be read properly.
     * @param bestpricingnode_p: xml node which contains best pricing data in xml format
     * @param level: current indent level.
     */
    int parseBestPricingData(Node bestpricingnode_p, int level)
    {
        // Starts at 1 so that a node with a different tag is skipped and still counts as success.
        int                 op_status = 1;
        NodeList            plNodeList;

        if (bestpricingnode_p == null) 
            return 0; 
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(bestpricingnode_p, level);

        String node_name = bestpricingnode_p.getNodeName();
        if (node_name == null)
            return 0;

        // 235: best pricing tag
        if (PLKeyTable.findValue(node_name) != PLKeyTable.PLIST_KEY_BEST_PRICINGS)
            return op_status; 

        // Attributes, such as the apply mode, are read before the child elements. On a failure
        // here the name has not been read from the children yet.
        op_status = parseBestPricingAttr(bestpricingnode_p, level);
        if (op_status <= 0) {
            appendBestPricingName();
            return op_status;
        }

        if (bestpricingnode_p.hasChildNodes()) {
            plNodeList = bestpricingnode_p.getChildNodes();  
            int plnodecount = plNodeList.getLength();

            // Parse all the child nodes for best pricing
	        for (int p = 0; p < plnodecount; p++) {
                // Children are parsed at the same level as this node; attributes are parsed at
                // level+1. The first child that fails stops the loop, and values set by earlier
                // children are kept.
                op_status = parseBestPricingNode(plNodeList.item(p), level);
                if (op_status <= 0) {
                    appendBestPricingName();
                    return op_status;
                }
            } 
        } 

        return op_status;
    }  

    /*
     * reads all the best pricing attributes data into this object from a xml resource.
     *  
     * @return int: 1 if successful in reading the best pricing attributes
     *              or if the node has no attributes. 
     *              0 if an attribute node is null.
     * @param bestpricingnode_p: xml node which contains best pricing attributes data in xml format
     * @param level: current indent level.
     * precondition: A node of the best pricing tag exists.
     */
    private int parseBestPricingAttr(Node bestpricingnode_p, int level)
    {
        int                 op_status = 0;

        // With no attributes, or a map of length 0, the result stays 1.
        op_status = 1;
        NamedNodeMap attrNodeMap = bestpricingnode_p.getAttributes();
        if (attrNodeMap != null) {
            // get the length of the nodeMap
             int attrCount = attrNodeMap.getLength();
             for (int i = 0; i < attrCount; i++) {
                // Stops at the first attribute that fails and returns that attribute's status.
                op_status = parseBestPricingNode(attrNodeMap.item(i), level+1);
                if (op_status <= 0)
                   break;
            }
        }
        return op_status;
    }

    /*
     * reads a best pricing child or attribute node into this object from a xml resource.
     * 
     * @return int: 1 if the node was handled. 
     *              0 if the node is null.
     * @param node_p: xml node which contains best pricing data in xml format
     * @param level: current indent level.
     */
    private int parseBestPricingNode(Node node_p, int level)
    {
        int op_status = 1;

        if (node_p == null)
            return 0;

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(node_p, level);

        if (node_p == null || node_p.getNodeName() == null)
            return op_status;

        // Tags handled here are 10 name, 18 code, 236 apply mode and 237 alternate deal. Any other
        // tag still returns 1, so unknown tags are never an error.
        switch (PLKeyTable.findValue(node_p.getNodeName())) {

        case PLKeyTable.PLIST_KEY_DEAL_NAME:
            m_deal_name = PLReadXML.getPriceListNodeValue(node_p);
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
                LoadPriceList.printMessage("bestpricing.read.bestpricing", m_deal_name);
            }
            break;

        case PLKeyTable.PLIST_KEY_DEAL_CODE:
            m_deal_code = PLReadXML.getPriceListNodeValue(node_p);
            break;

		case PLKeyTable.PLIST_KEY_APPLY_MODE:
            // Only the exact, case-sensitive text "rerate" gives 0. Every other value, including
            // "adjustment", gives 1.
            if (node_p.getNodeValue().equals("rerate")) {
                m_apply_mode = 0;
			} else {
                m_apply_mode = 1; 
			}
            break;
            
        case PLKeyTable.PLIST_KEY_BP_DEALS:
            PLRWBestPricingDealData bestpricingdealob = new PLRWBestPricingDealData();
            op_status = bestpricingdealob.parseBestPricingDealData(node_p, level+1);
            if (op_status <= 0)
                return op_status;
            m_deals.addElement(bestpricingdealob);
            break;

        // Tag 1000 is accepted silently, without the unknown-tag dump.
        case PLKeyTable.PLIST_KEY_XMLTEXT: 
            break;  

        default:
             if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
                 PLReadXML.dumpUnknownTagNode(node_p);
             break;
        }
        return op_status; 
    }

    /*
     * determines if the object is well formed  
     * @return int: 1 if the best pricing has a name. 
     *             -1 otherwise.
     * @param flist_p: contains the best pricing and its attributes, flist_p is not used 
     */
    private int validObject(FList flist_p)
    {
        // The name is the only required value; flist_p is not read.
        if (m_deal_name == null || m_deal_name.length() == 0)
        {
            LoadPriceList.createErrMessage("bestpricing.err.require.name");
            return -1;
        }
        return 1;  
    }

    /* 
     * populates the input flist with the data held by this object. 
     * @return int op_status: 1 for successful 
     *              or  -1 if object is not well formed  
     * @param flist_p: contains the flist to be populated
     */
    int addFlist(FList flist_p) throws EBufException, IOException
    {
        int         op_status = 1;
        FList       bestpricingflist = null;
    
        op_status = validObject(flist_p);
        if (op_status <= 0) {
            appendBestPricingName();
            return op_status;
        }
        try {  
            bestpricingflist = new FList();
            bestpricingflist.set(FldDealName.getInst(), m_deal_name);
            // An empty code is left out of the flist rather than stored as an empty string.
            if (m_deal_code != null && m_deal_code.length() > 0)
                bestpricingflist.set(FldDealCode.getInst(), m_deal_code);
            // The apply mode is always set, so an unread mode goes out as 0.
            bestpricingflist.set(FldApplyMode.getInst(), m_apply_mode);
            Enumeration m_deals_enum = m_deals.elements();  
            while (m_deals_enum.hasMoreElements()) {
                PLRWBestPricingDealData deal = (PLRWBestPricingDealData)m_deals_enum.nextElement();
                // Each deal appends itself to this entry's deals array. On the first failure, this
                // entry is never added to flist_p.
                op_status = deal.addFlist(bestpricingflist);
                if (op_status <= 0) {
                    appendBestPricingName();
                    return op_status;
                }
            }
            // The new element's index is the current element count. For example, an array holding
            // two entries receives the new one at index 2.
            int count = 0;
            SparseArray bestPricingArray;
            if (flist_p.hasField(FldBestPricing.getInst())) {
                bestPricingArray = flist_p.get(FldBestPricing.getInst());
                count = bestPricingArray.getSize();
            } else {
                bestPricingArray = new SparseArray();
            }
            bestPricingArray.add(count, bestpricingflist);
            // Setting the array back stores it on flist_p when it was newly created.
            flist_p.set(FldBestPricing.getInst(), bestPricingArray);
        } catch (EBufException e) {
                LoadPriceList.createErrMessage("bestpricing.err.create.flist.fail");
                appendBestPricingName();
                DefaultLog.log(2, "Can not create bestpricing flist" + m_deal_name + e.toString());
                // Rethrown after it is reported, unlike the constructor, which swallows the same
                // exception.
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
        int         op_status = 1;
        String      chld_name;
        Element     bestpricingElement = null;
       
        chld_name = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_BEST_PRICINGS);

        if (chld_name == null) {
            // Returns before anything is added to the document.
            return 0;
        }
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
            LoadPriceList.printMessage("bestpricing.write.bestpricing", m_deal_name);
        }
         
        bestpricingElement = doc_p.createElement(chld_name);
        if (0 == m_apply_mode) {
            PLWriteXML.addXMLAttribute(bestpricingElement, 
                                       PLKeyTable.PLIST_KEY_APPLY_MODE, 
                                       "rerate");
        } else {
            PLWriteXML.addXMLAttribute(bestpricingElement, 
                                       PLKeyTable.PLIST_KEY_APPLY_MODE, 
                                       "adjustment");
        }
        // The text nodes put a line break inside and after the element. The element is attached to
        // the parent before the name is checked, so a missing name leaves it in the document with
        // only its apply mode attribute.
        bestpricingElement.appendChild(doc_p.createTextNode("\n"));
        parElement.appendChild(bestpricingElement);
        parElement.appendChild(doc_p.createTextNode("\n"));

        // fill in data from this bestpricing object into the
        // created xml bestpricing element
        
        if (m_deal_name != null && m_deal_name.length() != 0) {
            PLWriteXML.addXMLElement(bestpricingElement, 
                                     PLKeyTable.PLIST_KEY_DEAL_NAME, 
                                     m_deal_name);
            if (m_deal_code != null && m_deal_code.length() > 0) {
                PLWriteXML.addXMLElement(bestpricingElement, 
                                     PLKeyTable.PLIST_KEY_DEAL_CODE, 
                                     m_deal_code);
            }
        } else { 
            LoadPriceList.createErrMessage("bestpricing.err.require.name");
            appendBestPricingName();
            return -1;
        } 

        Enumeration m_deals_enum = m_deals.elements();  
        while (m_deals_enum.hasMoreElements()) {
            PLRWBestPricingDealData deal = (PLRWBestPricingDealData)m_deals_enum.nextElement();
            // Alternate deals are written as child elements after the name and code.
            op_status = deal.addToXMLDocument(doc_p, bestpricingElement);
            if (op_status <= 0) {
                appendBestPricingName();
                return op_status;
            }
        }
        return op_status;
    }
}
