package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldConditions;
import com.portal.pcm.fields.FldDealCode;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDealObj;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldMinimum;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One alternate deal within a best pricing entry: a name, an optional code, an optional minimum
 * and a list of conditions.
 */
class PLRWBestPricingDealData
{
    private String              m_deal_name;
    private String              m_deal_code;
	/**
	 * null means no minimum was given; it is then left out of both the flist and the XML.
	 */
	private BigDecimal			m_minimum;
    private Vector              m_conds;

    PLRWBestPricingDealData()
    {
        init();
    }

    /*
     * Constructor 
     * gets data from a input flist
     */
    PLRWBestPricingDealData(FList inflist)
    {
        init();
        try {
            if (inflist.hasField(FldDealName.getInst()))
                m_deal_name = inflist.get(FldDealName.getInst());
            if (inflist.hasField(FldDealCode.getInst()))
                m_deal_code = inflist.get(FldDealCode.getInst());
            // When the name is missing in batch mode, both name and code come from the lookup.
            // This overwrites any code just read from the flist.
            if (m_deal_name == null && PLUtil.isBatchMode()) {
                Poid deal_poid = inflist.get(FldDealObj.getInst());
                m_deal_name = PLDealBatchHandler.getDealName(deal_poid.getId());
                m_deal_code = PLDealBatchHandler.getDealCode(deal_poid.getId());
            }
            if (inflist.hasField(FldMinimum.getInst()))
                m_minimum = inflist.get(FldMinimum.getInst());
	        FList cond_flist = null;
            if (inflist.hasField(FldConditions.getInst())) {
                SparseArray cond_array = inflist.get(FldConditions.getInst());
                Enumeration cond_entries = cond_array.getKeyEnumerator();
                // Each condition element becomes one PLRWBestPricingConditionData, in key
                // enumeration order.
                while (cond_entries.hasMoreElements()){
                    cond_flist = cond_array.elementAt((Integer)cond_entries.nextElement());
                    PLRWBestPricingConditionData cond = new PLRWBestPricingConditionData(cond_flist);
                    m_conds.addElement(cond);
                }
            }
        } catch (EBufException e) {
            // Reported and not rethrown, so a partly filled object can result.
            LoadPriceList.createErrMessage("bestpricingdeal.err.construct.create.failed");
            appendBestPricingDealName();
        }
    }

     
    private void init()
    {
        m_deal_name = null;
        m_deal_code = null;
		m_minimum = null;
        m_conds = new Vector();
    }

    private void appendBestPricingDealName()
    {
        LoadPriceList.appendErrMessage("bestpricingdeal.string", ": "+m_deal_name);
    }

    /*
     * reads all the bestpricingdeal data into this object from a xml resource.
     * 
     * @return int: 1 if successful in reading the best pricing alternate deal data
     *              or if the input node is not of best pricing alternate deal type. 
     *              0 or less if the node is null, has no name or cannot be read properly.
     * @param bestpricingdealnode_p: xml node which contains best pricing alternate deal data in xml format
     * @param level: current indent level.
     */
    int parseBestPricingDealData(Node bestpricingdealnode_p, int level)
    {
        // Starts at 1 so that a node with another tag counts as success.
        int                 op_status = 1;
        NodeList            plNodeList;

        if (bestpricingdealnode_p == null) 
            return 0; 
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(bestpricingdealnode_p, level);

        String node_name = bestpricingdealnode_p.getNodeName();
        if (node_name == null)
            return 0;

        // 237: best pricing alternate deal tag
        if (PLKeyTable.findValue(node_name) != PLKeyTable.PLIST_KEY_BP_DEALS)
            return op_status; 

        // Only child elements are read here. Attributes on this node are not parsed.
        if (bestpricingdealnode_p.hasChildNodes()) {
            plNodeList = bestpricingdealnode_p.getChildNodes();  
            int plnodecount = plNodeList.getLength();

            // Parse all the child nodes for best pricing alternate deal 
	        for (int p = 0; p < plnodecount; p++) {
                op_status = parseBestPricingDealNode(plNodeList.item(p), level);
                if (op_status <= 0) {
                    appendBestPricingDealName();
                    return op_status;
                }
            } 
        } 

        return op_status;
    }  
 
    /*
     * reads a best pricing alternate deal child node into this object from a xml resource.
     * 
     * @return int: 1 if the node was handled. 
     *              0 or less if the node is null, the minimum is not a number or a condition
     *              cannot be read.
     * @param node_p: xml node which contains best pricing alternate deal data in xml format
     * @param level: current indent level.
     */
    private int parseBestPricingDealNode(Node node_p, int level)
    {
        int op_status = 1;

        if (node_p == null)
            return 0;

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(node_p, level);

        if (node_p == null || node_p.getNodeName() == null)
            return op_status;

        // Tags handled here are 10 name, 18 code, 238 minimum and 239 condition. Any other tag
        // returns 1.
        switch (PLKeyTable.findValue(node_p.getNodeName())) {

        case PLKeyTable.PLIST_KEY_DEAL_NAME:
            m_deal_name = PLReadXML.getPriceListNodeValue(node_p);
            break;

        case PLKeyTable.PLIST_KEY_DEAL_CODE:
            m_deal_code = PLReadXML.getPriceListNodeValue(node_p);
            break;

        case PLKeyTable.PLIST_KEY_MINIMUM:
            // Text such as "10.50" becomes 10.50 with scale 2. Non-numeric text is reported and
            // returns 0.
            try {
                m_minimum = new BigDecimal(PLReadXML.getPriceListNodeValue(node_p));
            } catch (NumberFormatException e) {
                LoadPriceList.createErrMessage("readxml.err.invalid.number", PLReadXML.getPriceListNodeValue(node_p));
                return 0;
            }
            break;

        case PLKeyTable.PLIST_KEY_BP_CONDITIONS:
            PLRWBestPricingConditionData bestpricingcondob = new PLRWBestPricingConditionData();
            op_status = bestpricingcondob.parseBestPricingConditionData(node_p, level+1);
            if (op_status <= 0)
                return op_status;
            m_conds.addElement(bestpricingcondob);
            break;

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
     * @return int: 1 if the best pricing alternate deal has a name. 
     *             -1 otherwise.
     * @param flist_p: contains the best pricing alternate deals and its attributes, flist_p is not used 
     */
    private int validObject(FList flist_p)
    {
        // The name is the only required value; parflist_p is not read.
        if (m_deal_name == null || m_deal_name.length() == 0) {
            LoadPriceList.createErrMessage("bestpricingdeal.err.require.name");
            return -1;
        }
        return 1;  
    }

    /* 
     * populates the input flist with the data held by this object. 
     * @return int op_status: 1 for successful 
     *              or  -1 if object is not well formed  
     * @param parflist_p: contains the flist to be populated
     */
    int addFlist(FList parflist_p) throws EBufException, IOException
    {
        int         op_status = 1;
        FList       bestpricingdealflist = null;
    
        op_status = validObject(parflist_p);
        if (op_status <= 0) {
            appendBestPricingDealName();
            return op_status;
        }
        try {  
            bestpricingdealflist = new FList();
            bestpricingdealflist.set(FldDealName.getInst(), m_deal_name);
            // An empty code is left out of the flist.
            if (m_deal_code != null && m_deal_code.length() > 0)
                bestpricingdealflist.set(FldDealCode.getInst(), m_deal_code);
            if (m_minimum != null)
                bestpricingdealflist.set(FldMinimum.getInst(), m_minimum);

            Enumeration m_conds_enum = m_conds.elements();  
            while (m_conds_enum.hasMoreElements()) {
                PLRWBestPricingConditionData cond = (PLRWBestPricingConditionData)m_conds_enum.nextElement();
                // Each condition appends itself to this deal's flist. On the first failure, this
                // deal is never added to the parent.
                op_status = cond.addFlist(bestpricingdealflist);
                if (op_status <= 0) {
                    appendBestPricingDealName();
                    return op_status;
                }
            }

            // The new element's index is the current element count. For example, one existing deal
            // means this one goes in at index 1.
            int count = 0;
            SparseArray dealsArray;
            if (parflist_p.hasField(FldDeals.getInst())) {
                dealsArray = parflist_p.get(FldDeals.getInst());
                count = dealsArray.getSize();
            } else {
                dealsArray = new SparseArray();
            }
            dealsArray.add(count, bestpricingdealflist);
            parflist_p.set(FldDeals.getInst(), dealsArray);
        } catch (EBufException e) {
            LoadPriceList.createErrMessage("bestpricingdeal.err.create.flist.fail");
            appendBestPricingDealName();
            DefaultLog.log(2, "Can not create bestpricing alternate deal flist" + m_deal_name + e.toString());
            // Rethrown after it is reported.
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
        Element     bestpricingdealElement = null;
       
        chld_name = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_BP_DEALS);

        if (chld_name == null) {
            return 0;
        }
         
        bestpricingdealElement = doc_p.createElement(chld_name);
        // The element is attached before the name is checked. A missing name leaves an empty
        // element in the document and returns -1.
        bestpricingdealElement.appendChild(doc_p.createTextNode("\n"));
        parElement.appendChild(bestpricingdealElement);
        parElement.appendChild(doc_p.createTextNode("\n"));

        // fill in data from this bestpricingdeal object into the
        // created xml bestpricingdeal element
        
        if (m_deal_name != null && m_deal_name.length() != 0) {
            PLWriteXML.addXMLElement(bestpricingdealElement, 
                                     PLKeyTable.PLIST_KEY_DEAL_NAME, 
                                     m_deal_name);
            if (m_deal_code != null && m_deal_code.length() > 0) {
                PLWriteXML.addXMLElement(bestpricingdealElement, 
                                     PLKeyTable.PLIST_KEY_DEAL_CODE, 
                                     m_deal_code);
            }
			if (m_minimum != null) {
                // Converted to double for output, so a minimum with more significant digits than a
                // double holds is rounded in the XML.
                PLWriteXML.addXMLDoubleElement(bestpricingdealElement, 
                                            PLKeyTable.PLIST_KEY_MINIMUM, 
                                            m_minimum.doubleValue());
            }
        } else { 
            LoadPriceList.createErrMessage("bestpricing.err.require.name");
            appendBestPricingDealName();
            return -1;
        } 

        Enumeration m_conds_enum = m_conds.elements();  
        while (m_conds_enum.hasMoreElements()) {
            PLRWBestPricingConditionData cond = (PLRWBestPricingConditionData)m_conds_enum.nextElement();
            // Conditions are written as child elements after the name, code and minimum.
            op_status = cond.addToXMLDocument(doc_p, bestpricingdealElement);
            if (op_status <= 0) {
                appendBestPricingDealName();
                return op_status;
            }
        }
        return op_status;
    }
}
