package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDiscountModel;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldModelSelector;
import com.portal.pcm.fields.FldSnowballFlag;
import com.portal.pcm.fields.FldUsageMap;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is for the purpose of reading/writing discount usage map elements.
 *
 */
public class PLRWDiscountUsageMapData
{

	/**
	 * The four values of the flags attribute (key 198). Each maps to one combination of bits 1 and
	 * 2 of mFlag, and the writer maps the bits back, so parsing and then writing gives the same
	 * value.
	 */
	private static final String INACTIVE_OR_CANCELLED = "discount_inactivated_cancelled";
	private static final String INACTIVE = "discount_inactivated";
	private static final String CANCELLED = "discount_cancelled";
	private static final String NEVER = "discount_never";
	private String mEventType;
    private String mDiscountModel;
    private int mFlag;
    private int mSnowballFlag;
	private String mModelSelector;
    


    public PLRWDiscountUsageMapData() 
    {
        init();
    }
    /**
     * Constructor with an FList.
     * @see com.portal.pcm.FList
     * @param inListFlds the FList to be built from.
     */
    public PLRWDiscountUsageMapData(FList inListFlds)
    {
        // Fields start at their init() values, so an EBufException part way through leaves the
        // fields not yet read at those defaults.
        init();
        try
        {
            mEventType = (String)inListFlds.get(FldEventType.getInst());
            mDiscountModel = (String)inListFlds.get(FldDiscountModel.getInst());
			mModelSelector = (String)inListFlds.get(FldModelSelector.getInst());
            
            // Both flag fields are optional in the FList. Absent means 0, which is written as
            // discount_inactivated with snowball "no".
            if (inListFlds.hasField(FldFlags.getInst()))
                mFlag = ((Integer)inListFlds.get(FldFlags.getInst())).intValue();
            else
                mFlag = 0;//default is zero
            
            if (inListFlds.hasField(FldSnowballFlag.getInst()))
                mSnowballFlag = ((Integer)inListFlds.get(FldSnowballFlag.getInst())).intValue();
            else
                mSnowballFlag = 0;//default is zero
        }
        catch(EBufException ebe)
        {
            LoadPriceList.createErrMessage("discountusagemap.err.construct.create.fail");
            appendDiscountUsageMapEvent();
        }
    }

    /**
     * It parses the discount usage map element. <BR>
     * It includes reading optional attributes, checking valid input tags. 
	 * Each child node is parsed by parseDiscountUsageMapNode()
     * @param currNode the node to be parsed.
     * @param level  current level in the XML document.
     * @return the parse status, a value <= 0 on failure.
     */
    int parseDiscountMapData(Node currNode, int level)
    {
        int status = 1;
        int child_status = 1;
		
        NodeList childNodes = null;
        int numChildren = 0;

        if (currNode == null)
        {
            return 0;
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(currNode, level);
        
       String strNodeName = currNode.getNodeName();
        if (strNodeName == null)
            return 0;
        
        // Attributes are read only when this node is the usage map tag itself (key 191). Child
        // nodes are parsed in either case, at the same level as this node.
        if (PLKeyTable.findValue(strNodeName) == PLKeyTable.PLIST_KEY_DISCOUNT_USAGE_MAP)
        {
            status = parseDiscountUsagemapAttr(currNode, level);
            if (status <= 0)
				{
					appendDiscountUsageMapEvent();
					return status;
				}
        }

        // Attributes are parsed before children, so a child element with the same tag as an
        // attribute overwrites the value the attribute set.
        if (currNode.hasChildNodes())
        {
            childNodes = currNode.getChildNodes();
            numChildren = childNodes.getLength();

            for (int count = 0; count < numChildren; count++)
            {
                child_status = parseDiscountUsageMapNode(childNodes.item(count),
                                                         level);
                // The first failing child stops the loop, and fields set by earlier children keep
                // their values.
                if (child_status <= 0)
				{
					appendDiscountUsageMapEvent();
					return child_status;
				}
            }
        }

        return status;

    }

    /**
     * It adds the discount usage map to an Flist.
     * @param outListFlds the FList to put discount usage map info.
     * @return the validation status, a value <= 0 on failure.
     * @throws EBufException if there is a fatal error.
     */
    int addFlist(FList outListFlds) throws EBufException, IOException
    {
        int status = 1;

        // Only the event type is checked here. A missing or unrecognized one skips this record
        // before anything is added to outListFlds.
        status = validObject(outListFlds);
        // required info not presented for this discount usage map, go to the next record.
        if (status <= 0)
		{
			appendDiscountUsageMapEvent();
            return status;
		}
		
        try
        {
            FList tmpFList = new FList();
            SparseArray array = null;
            int len = 0;
                
            tmpFList.set(FldEventType.getInst(), mEventType);

			// A non-empty model selector takes precedence, so when both are set only the selector
			// goes into the FList. With neither, 0 is returned and the usage map array is left
			// untouched.
			if ((mModelSelector != null) && (mModelSelector.length() > 0)
				)
			{	
            	tmpFList.set(FldModelSelector.getInst(),	mModelSelector);
			}
			else if ((mDiscountModel != null)
				  && (mDiscountModel.length() > 0)
					)
            {
                        tmpFList.set(FldDiscountModel.getInst(), mDiscountModel);
            }
            else
            {
                    LoadPriceList.createErrMessage("discountusagemap.err.require.discount.model");
                    return 0;
            }
            
            tmpFList.set(FldFlags.getInst(), mFlag);
            tmpFList.set(FldSnowballFlag.getInst(), mSnowballFlag);

            // Get usagemap array if it exists, else create a new one.
            if (outListFlds.hasField(FldUsageMap.getInst()))
            {
                array = (SparseArray)outListFlds.get(FldUsageMap.getInst());
                len = array.getSize();
            }
            else
            {
                array = new SparseArray();
                len = 0;
            }
            // The new entry goes at an index equal to the current size; for example, an array
            // holding three entries gets it at index 3.
            array.add(len, tmpFList);
            // Needed so that a newly created array is attached to the output list.
            outListFlds.set(FldUsageMap.getInst(), array);
        }
        catch (EBufException ex)
        {
            LoadPriceList.createErrMessage("discountusagemap.err.create.flist.fail");
            appendDiscountUsageMapEvent();
            DefaultLog.log(2, "Can not create usage map flist" + ex.toString());
            // After the message and log entry the exception is rethrown, so the caller decides
            // whether loading goes on.
            throw ex;
        }
        
        return status;
    }

    /**
     * It adds discount usage map to an XML tree.
     * @param xmlDoc the XML document to put discount usage map info.
     * @param parElem  parent element in the XML tree to put discount usage map info.
     * @return 1 on success, 0 or -1 on error.
     */
    int addToXMLDocument(Document xmlDoc, Element parElem, Element outElemIFW)
    {
        String inTagKey = null;
        Element usageMapElem = null;
        int status = 1;
        String flagValue = null;
        
        inTagKey = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DISCOUNT_USAGE_MAP);
        if (inTagKey == null)
            return 0;

        
        usageMapElem = xmlDoc.createElement(inTagKey);
		// These locals hold the negated checks. mFlag 2 (bit 2 set, bit 1 clear) makes both true
		// and writes discount_inactivated_cancelled, 3 writes discount_cancelled, 0 writes
		// discount_inactivated and 1 writes discount_never.
		boolean invalidWhenInactive = !isValidWhenInactive(mFlag);
		boolean invalidWhenCancelled = !isValidWhenCancelled(mFlag);
        
        if (invalidWhenInactive && !invalidWhenCancelled)
            flagValue = INACTIVE;
        else if (!invalidWhenInactive && invalidWhenCancelled)
            flagValue = CANCELLED;
        else if (!invalidWhenInactive && !invalidWhenCancelled)
            flagValue = NEVER;
        else if (invalidWhenInactive && invalidWhenCancelled)
            flagValue = INACTIVE_OR_CANCELLED;
        
        if (flagValue != null)
        {
            PLWriteXML.addXMLAttribute(usageMapElem, PLKeyTable.PLIST_KEY_DISCOUNT_USAGEMAP_FLAGS, flagValue);
        }
        else
        {
            LoadPriceList.createErrMessage("discountusagemap.err.wrong.flags");
            appendDiscountUsageMapEvent();
            DefaultLog.log(2, LoadPriceList.errMsg + "\n");
        }
        
        // Only the value 1 is written as "yes"; any other value is written as "no".
        if (mSnowballFlag == 1)
            flagValue = "yes";
        else
            flagValue = "no";
        
        PLWriteXML.addXMLAttribute(usageMapElem, PLKeyTable.PLIST_KEY_DISCOUNT_SNOWBALL_FLAGS, flagValue);
        
        // add new line in xml file
        usageMapElem.appendChild(xmlDoc.createTextNode("\n"));

        // The element is attached to the parent before its child elements are added, so it is
        // already in the tree when a later check returns an error.
        parElem.appendChild(usageMapElem); 
        // append new line to make text file readable
        parElem.appendChild(xmlDoc.createTextNode("\n"));
        
            
        if ((mEventType != null)
            && (mEventType.length() != 0))
        {
            PLWriteXML.addXMLElement(usageMapElem, PLKeyTable.PLIST_KEY_EVENT_TYPE,
                                     mEventType);
        }
        else
        {
            LoadPriceList.createErrMessage("discountusagemap.err.require.event.type");
            appendDiscountUsageMapEvent();
            return -1;
        }
        // A selector is written instead of the discount model and returns at once, so no IFW
        // discount model element is added for it.
        if ((mModelSelector != null)
        	 &&
            (mModelSelector.length() > 0)
        )
        {
                PLWriteXML.addXMLElement(usageMapElem, PLKeyTable.PLIST_KEY_MODEL_SELECTOR, mModelSelector);
                return status;
        }
        else if ((mDiscountModel != null)
            && (mDiscountModel.length() != 0)
        )
        {
                PLWriteXML.addXMLElement(usageMapElem, PLKeyTable.PLIST_KEY_DISCOUNT_MODEL, mDiscountModel); 
                // The IFW discount model element is written only when an XML file name is set.
                if (PLDBOperation.xmlFileName != null)   
                    PLWriteXML.addIfwDiscModelElement(outElemIFW, mDiscountModel);   
        }
        else
        {
            LoadPriceList.createErrMessage("discountusagemap.err.require.discount.model");
            return 0;
        }
        
         return status;
    }

    
    /**
     * It initializes member variables.
     */
    private void init()
    {
        mEventType = null;
        mDiscountModel = null;
        mFlag = 0;
        mSnowballFlag = 0;//default no snowballing
		mModelSelector = null;
    }



    /**
     * It reads the attributes of an XML discount usage map tree.
     * @param currNode the usage map node to be parsed.
     * @param level current level in the XML Document.
     * @return the status of the parsing, a value <= 0 on failure.
     */
    private int parseDiscountUsagemapAttr(Node currNode, int level)
    {
        int status = 1;
        NamedNodeMap attrMap = currNode.getAttributes();
        Node tkNode = null;

        // A node without attributes has nothing to read, which counts as success.
        if (attrMap == null)
            return status;
        
        int childCount = attrMap.getLength();
        for (int count = 0; count < childCount; count ++)
        {
            tkNode = attrMap.item(count);
            // Attributes go through the same node parser as child elements, so an attribute and a
            // child with the same tag set the same field.
            status = parseDiscountUsageMapNode(tkNode, level + 1);
            if (status <= 0)
                return status;
        }

        return status;
                
    }
    
    
    /**
     * It parses the discount usage map node of a top level info tag.
     * @param currNode the node to be parsed.
     * @param level  current level in the XML document.
     * @return the parse status.
     */
    private int parseDiscountUsageMapNode(Node currNode, int level)
    {
        int status = 1;
        int tkValue;
        
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(currNode, level);
        
        String strNodeName = currNode.getNodeName();
        // A node without a name is ignored and still counts as success.
        if (strNodeName == null)
            return status;
        
        tkValue = PLKeyTable.findValue(strNodeName);

        switch (tkValue)
        {
        case PLKeyTable.PLIST_KEY_EVENT_TYPE:
            mEventType = PLReadXML.getPriceListNodeValue(currNode);
            break;
        case PLKeyTable.PLIST_KEY_DISCOUNT_MODEL:
                mDiscountModel = PLReadXML.getPriceListNodeValue(currNode);
                break;
        case PLKeyTable.PLIST_KEY_MODEL_SELECTOR:
                mModelSelector = PLReadXML.getPriceListNodeValue(currNode);
                break;
        case PLKeyTable.PLIST_KEY_DISCOUNT_USAGEMAP_FLAGS:
            // Only these four values change mFlag, and any other text leaves it as it was. Each
            // branch sets both bits, so the result does not depend on the earlier value.
            String tmpFlag = PLReadXML.getPriceListNodeValue(currNode);
            // bit 1 set: valid when inactive; bit 2 set: invalid when cancelled
            if (tmpFlag.equals(INACTIVE_OR_CANCELLED))
            {
                mFlag = mFlag | 2;
                mFlag = mFlag & ~1;
            }
            else if (tmpFlag.equals(CANCELLED))
            {
                mFlag = mFlag | 2;
                mFlag = mFlag | 1;
            }
            else if (tmpFlag.equals(INACTIVE))
            {
                mFlag = mFlag & ~1;
                mFlag = mFlag & ~2;
            }
            else if (tmpFlag.equals(NEVER))
            {
                mFlag = mFlag & ~2;
                mFlag = mFlag | 1;
            }
            break;
        case PLKeyTable.PLIST_KEY_DISCOUNT_SNOWBALL_FLAGS:/* optional, zero by default */
            String tmpSnowballFlag = PLReadXML.getPriceListNodeValue(currNode);
            // Only the text "yes" turns snowballing on; a missing or different value turns
            // it off.
            if (tmpSnowballFlag != null)
            {
                if (tmpSnowballFlag.equals("yes"))
                    mSnowballFlag = 1;
                else
                    mSnowballFlag = 0;
            }
            else
            {
                mSnowballFlag = 0;
            }
            break;
            
        // Key 1000 is skipped without logging.
        case PLKeyTable.PLIST_KEY_XMLTEXT:
            break;
        // Unknown tags are not an error, and parsing goes on.
        default:                /* Skip unknown tag */
        {
			// Log message only if debug level is maximum.
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				PLReadXML.dumpUnknownTagNode(currNode);
        }
        break;
        }

        return status;
    }



    /**
     * Validate the discount usage map object to see if required info is populated. <BR>
     * @param inListFlds the FList to be checked.
     * @return 1 if valid, 0 otherwise.
     */
    private int validObject(FList inListFlds)
    {
        int status = 1;
        // mandatory field
        if ((mEventType != null)
            && (mEventType.length() != 0))
        {
            if(!PLReadXML.isValidEventType(mEventType))
            {
            	return 0;
            }
        }
        else
        {
            LoadPriceList.createErrMessage("eventratingmap.err.require.event.type");
            return 0;
        }

        return status;
    }

    /**
     * It appends the event info to the error message.
     */
    private void appendDiscountUsageMapEvent()
    {
        
        // mEventType may still be null here, in which case the text "null" is appended.
        LoadPriceList.appendErrMessage("discountusagemap.string", ": " + mEventType);

    }
    
    /**
     * It checks if a discount is valid or not when contract cancelled.
     */
    private boolean isValidWhenCancelled(int flag)
    {
        boolean retValue = true;
        // True when bit 2 is clear.
        if ((flag & 2) > 0)
            retValue = false;
        else
            retValue = true;
        return retValue;
    }
    
    /**
     * It checks if a discount is valid or not when contract inactive
     */
    private boolean isValidWhenInactive(int flag)
    {
        boolean retValue = true;
        // True when bit 1 is set.
        if ((flag & 1) != 0)
        {
            retValue = true;
        }
        else
            retValue = false;
        return retValue;
    }
    
}
