package com.portal.loadpricelist;

import com.portal.pcm.ArrayField;
import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDiscountFlags;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is for the purpose of reading/writing discount validity rules elements.
 *
 */
public class PLRWDiscountValidityData
{

	/**
	 * Attribute texts and their flag codes: full is 1, prorate is 2 and no is 3. Prorate is the
	 * default for unrecognized text and is also written for unrecognized codes.
	 */
	private static final String FULL_DISCOUNT = "full";
	private static final String PRORATE_DISCOUNT = "prorate";
    private static final String NO_DISCOUNT = "no";
    private static final int DISCOUNT_VALIDITY_FLAGS_FULL = 1;
    private static final int DISCOUNT_VALIDITY_FLAGS_PRORATE = 2;
    private static final int DISCOUNT_VALIDITY_FLAGS_NO = 3;
    private static final int DEFAULT_DISCOUNT_VALIDITY_FLAGS = DISCOUNT_VALIDITY_FLAGS_PRORATE;
    /**
     * Set by an overriding init(). It stays null in this class, whose init() sets nothing.
     */
    protected ArrayField mDiscountValidityArray = null;
    protected int mDiscountValidityKey = PLKeyTable.PLIST_KEY_DISCOUNT_USAGE_VALIDITY;
    /**
     * Keys of hashDiscValidityType and indexes of the FList array: 0 for valid-from (attribute
     * 226), 1 for valid-to (227), 2 for partial (228).
     */
    private static final int DISCOUNT_FROM_VALIDITY = 0;
    private static final int DISCOUNT_TO_VALIDITY = 1;
    private static final int DISCOUNT_PARTIAL_VALIDITY = 2;
    /**
     * Maps validity type to flag code, with at most one entry per type. A later value for the same
     * type replaces the earlier one.
     */
    private Hashtable hashDiscValidityType = null;

    /**
     * Default Constructor
     */
    public PLRWDiscountValidityData() 
    {
        hashDiscValidityType = new Hashtable();
        init();
    }
    
    /**
     * Constructor with an FList.
     * @see com.portal.pcm.FList
     * @param inListFlds the FList to be built from.
     */
    public PLRWDiscountValidityData(FList inListFlds)
    {
         hashDiscValidityType = new Hashtable();
        // init() must run before the FList is read, because the overriding init() sets the array
        // field read below.
        init();
        try
        {
			FList tmpFList = null;
            SparseArray discValidityArray = (SparseArray)inListFlds.get(mDiscountValidityArray);
            // Each array index is taken as the validity type and each element's discount flags as
            // its code. An EBufException keeps the entries read so far and records an error
            // message.
            Enumeration enm = discValidityArray.getKeyEnumerator();
            while(enm.hasMoreElements())
            {
                int key = ((Integer)enm.nextElement()).intValue();
                tmpFList = discValidityArray.elementAt(key);
                int validationFlag = ((Integer)tmpFList.get(FldDiscountFlags.getInst())).intValue();
                hashDiscValidityType.put(new Integer(key), new Integer(validationFlag));
            }
           
        }
        catch(EBufException ebe)
        {

            createDiscountValidityRuleErrMessage();
        }
    }

	protected void setDiscountValidityArray(ArrayField aF) {
		mDiscountValidityArray = aF;
	}

	protected void setDiscountValidityKey(int i) {
		mDiscountValidityKey = i;
	}
	
    /**
     * It parses the discount validity element. <BR>
     * It includes reading optional attributes, checking valid input tags. 
	 * Each child node is parsed by parseDiscountValidityNode()
     * @param currNode the node to be parsed.
     * @param level  current level in the XML document.
     * @return the parse status, a value <= 0 on failure.
     */
    int parseDiscountValidityData(Node currNode, int level)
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
        
        // Attributes are read only when the node's tag matches mDiscountValidityKey. Child nodes
        // are parsed in either case, at the same level.
        if (PLKeyTable.findValue(strNodeName) 
                    == mDiscountValidityKey)
        {
            status = parseDiscountValidityAttr(currNode, level);
            if (status <= 0)
            {
                createDiscountValidityRuleErrMessage();
                return status;
            }
        }

        if (currNode.hasChildNodes())
        {
            childNodes = currNode.getChildNodes();
            numChildren = childNodes.getLength();

            for (int count = 0; count < numChildren; count++)
            {
                child_status = parseDiscountValidityNode(childNodes.item(count),
                                                         level);
                if (child_status <= 0)
				{
					createDiscountValidityRuleErrMessage();
					return child_status;
				}
            }
        }

        return status;

    }

    /**
     * It adds the discount validity rules to an Flist.
     * @param outListFlds the FList to put discount validity rules info.
     * @return the validation status, or 0 on failure.
     */
    int addFlist(FList outListFlds) throws IOException
    {
        int status = 1;

        int val = validObject(outListFlds);
        // required info not presented for this discount validity rules, go to the next record.
        if (val <= 0)
		{
			createDiscountValidityRuleErrMessage();
            return val;
		}
		
        try
        {
            // Hashtable order is unspecified, so entries are added in no fixed order, each under
            // its type as array index. An empty table still sets an empty array.
            Enumeration enm = hashDiscValidityType.keys();
            FList tmpFlist = null;
            int validationFlag = 0;
            SparseArray discValidityArray = new SparseArray();
            
            while(enm.hasMoreElements())
            {
                tmpFlist = new FList();
                int key = ((Integer)enm.nextElement()).intValue();
                validationFlag = ((Integer)hashDiscValidityType.get(new Integer(key))).intValue();
                tmpFlist.set(FldDiscountFlags.getInst(), validationFlag);
                discValidityArray.add(key, tmpFlist);
            }
            // Replaces any array already under this field on outListFlds.
            outListFlds.set(mDiscountValidityArray, discValidityArray);
        }
        catch (Exception ex)
        {
            LoadPriceList.createErrMessage("discountvalidityrules.err.create.flist.fail");
            DefaultLog.log(2, 
                    "Can not create discount validity flist" + ex.toString());
            return 0;
        }
        
        return status;
    }

    /**
     * It adds discount validity rules to an XML tree.
     * @param xmlDoc the XML document to put discount validity rules info.
     * @param parElem  parent element in the XML tree to put discount validity rules info.
     * @return 1 on success, 0 on error.
     */
    int addToXMLDocument(Document xmlDoc, Element parElem)
    {
        String inTagKey = null;
        Element validityElement = null;
        int status = 1;
        
        inTagKey = PLKeyTable.findKey(mDiscountValidityKey);
        if (inTagKey == null)
            return 0;

        validityElement = xmlDoc.createElement(inTagKey);
        
        int validationType;
        String validationName = null;
        // Each stored type becomes one attribute on the element. A type with no entry gets no
        // attribute.
        Enumeration enm = hashDiscValidityType.keys();
        while(enm.hasMoreElements())
        {
            validationType = ((Integer)enm.nextElement()).intValue();
            int validationFlag = ((Integer)hashDiscValidityType.get(new Integer(validationType))).intValue();

            if (validationFlag == DISCOUNT_VALIDITY_FLAGS_FULL)
            {
                validationName = FULL_DISCOUNT;
            }
            else if (validationFlag == DISCOUNT_VALIDITY_FLAGS_PRORATE)
            {
                validationName = PRORATE_DISCOUNT;
            }
            else if (validationFlag == DISCOUNT_VALIDITY_FLAGS_NO)
            {
                validationName = NO_DISCOUNT;
            }
            else
            {
                validationName = PRORATE_DISCOUNT;
            }

            if(validationType == DISCOUNT_FROM_VALIDITY)
                PLWriteXML.addXMLAttribute(validityElement, 
                                       PLKeyTable.PLIST_KEY_DISCOUNT_FROM_VALIDITY_FLAGS, validationName);
            else if(validationType == DISCOUNT_TO_VALIDITY)
                PLWriteXML.addXMLAttribute(validityElement, 
                                       PLKeyTable.PLIST_KEY_DISCOUNT_TO_VALIDITY_FLAGS, validationName);
            else if(validationType == DISCOUNT_PARTIAL_VALIDITY)
                PLWriteXML.addXMLAttribute(validityElement, 
                                       PLKeyTable.PLIST_KEY_DISCOUNT_PARTIAL_VALIDITY_FLAGS, validationName);
            else
            {
               createDiscountValidityRuleErrMessage();
               return 0;
            }
        }
        
        parElem.appendChild(validityElement); 
        // append new line to make text file readable
        parElem.appendChild(xmlDoc.createTextNode("\n"));
        
        return status;
    }


    
    /**
     * It initializes member variables.
     */
    protected void init()
    {
   
    }



    /**
     * It reads the attributes of an XML discount validity rules tree.
     * @param currNode the validity rules node to be parsed.
     * @param level current level in the XML Document.
     * @return the status of the parsing, a value <= 0 on failure.
     */
    private int parseDiscountValidityAttr(Node currNode, int level)
    {
        int status = 1;
        NamedNodeMap attrMap = currNode.getAttributes();
        Node tkNode = null;

        if (attrMap == null)
            return status;
        
        int childCount = attrMap.getLength();
        for (int count = 0; count < childCount; count ++)
        {
            tkNode = attrMap.item(count);
            status = parseDiscountValidityNode(tkNode, level + 1);
            if (status <= 0)
                return status;
        }

        return status;
                
    }
    
    
    /**
     * It parses the discount validity node of a top level info tag.
     * @param currNode the node to be parsed.
     * @param level  current level in the XML document.
     * @return the parse status.
     */
    private int parseDiscountValidityNode(Node currNode, int level)
    {
        int status = 1;
        int tkValue;
        
       
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo(currNode, level);
        
        String strNodeName = currNode.getNodeName();
        if (strNodeName == null)
            return status;
        
        tkValue = PLKeyTable.findValue(strNodeName);

        // unrecognized values keep the default flag
        int validationFlag = DEFAULT_DISCOUNT_VALIDITY_FLAGS;
        switch (tkValue)
        {
        // Key 1000 is skipped without logging.
        case PLKeyTable.PLIST_KEY_XMLTEXT:
            break;
        case PLKeyTable.PLIST_KEY_DISCOUNT_FROM_VALIDITY_FLAGS:
            // A null value and any text other than full, prorate or no both store prorate (2).
            String validFromFlag = currNode.getNodeValue();
            if (validFromFlag != null)
            {
                if (validFromFlag.equals(FULL_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_FULL;
                }
                else if (validFromFlag.equals(PRORATE_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_PRORATE;
                }
                else if (validFromFlag.equals(NO_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_NO;
                } 
            }
            else
            {
                validationFlag = DEFAULT_DISCOUNT_VALIDITY_FLAGS;
            }
            
            // Stored under type 0. If the same tag appears as an attribute and as a child, the
            // child's value is kept because children are parsed later.
            hashDiscValidityType.put(new Integer(DISCOUNT_FROM_VALIDITY), 
                        new Integer(validationFlag));

            break;
        case PLKeyTable.PLIST_KEY_DISCOUNT_TO_VALIDITY_FLAGS:
            String validToFlag = currNode.getNodeValue();
            if (validToFlag != null)
            {
                if (validToFlag.equals(FULL_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_FULL;
                }
                else if (validToFlag.equals(PRORATE_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_PRORATE;
                }
                else if (validToFlag.equals(NO_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_NO;
                } 
            }
            else
            {
                validationFlag = DEFAULT_DISCOUNT_VALIDITY_FLAGS;
            }
            
            hashDiscValidityType.put(new Integer(DISCOUNT_TO_VALIDITY), 
                        new Integer(validationFlag));            
            break;
        case PLKeyTable.PLIST_KEY_DISCOUNT_PARTIAL_VALIDITY_FLAGS:
            String partialFlag = currNode.getNodeValue();
            if (partialFlag != null)
            {
                if (partialFlag.equals(FULL_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_FULL;
                }
                else if (partialFlag.equals(PRORATE_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_PRORATE;
                }
                else if (partialFlag.equals(NO_DISCOUNT))
                {
                    validationFlag = DISCOUNT_VALIDITY_FLAGS_NO;
                } 
            }
            else
                validationFlag = DEFAULT_DISCOUNT_VALIDITY_FLAGS;
            
            hashDiscValidityType.put(new Integer(DISCOUNT_PARTIAL_VALIDITY), 
                        new Integer(validationFlag));              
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
     * Validate the discount validity rules object to see if required info is populated. <BR>
     * @param inListFlds the FList to be checked.
     * @return always 1.
     */
    private int validObject(FList inListFlds)
    {
        int status = 1;

        return status;
    }

    /**
     * It creates the error message for discount validity rule
     */
    private void createDiscountValidityRuleErrMessage()
    {
        LoadPriceList.createErrMessage("discount.err.invalid.validity.type");
    }

}
