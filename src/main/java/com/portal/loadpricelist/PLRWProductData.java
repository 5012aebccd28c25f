/*
 * Holds one product of a price list and moves it between three forms: an FList read back from the
 * system, an XML DOM element, and a new /product FList for loading. Data enters either through the
 * FList constructor or through the no-argument constructor followed by parseProductData. It leaves
 * either through addFlist, which validates and then appends to the caller's PRODUCTS array, or
 * through addToXMLDocument. Child event rating maps, RUM maps and rollovers are kept in their own
 * lists and handled by their classes in each direction. Methods return 1 for success and 0 or a
 * negative value for failure, after recording an error message followed by the product name.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOwnMax;
import com.portal.pcm.fields.FldOwnMin;
import com.portal.pcm.fields.FldPartial;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldPriority;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldProvisioningTag;
import com.portal.pcm.fields.FldPurchaseMax;
import com.portal.pcm.fields.FldPurchaseMin;
import com.portal.pcm.fields.FldRatePlans;
import com.portal.pcm.fields.FldRollovers;
import com.portal.pcm.fields.FldRumMap;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldSupplierName;
import com.portal.pcm.fields.FldType;
import com.portal.pcm.fields.FldUsageMap;
import com.portal.pcm.fields.FldZonemapName;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance per product; every field below is shared by the FList constructor, the XML parser
 * and both writers.
 */
class PLRWProductData {
	private String	    m_name;
	private String	    m_code;
        private String	    m_descr;
        /**
         * A start or end time equal to Date(0) means "not given": validObject and addToXMLDocument
         * test getTime() != 0 before using the value.
         */
        private Date	    m_start_t;
        private Date	    m_end_t;
        /**
         * Product type code: 601 for "item", 603 for "system" and 602 otherwise, as mapped in
         * parseProductNode and reversed in addToXMLDocument.
         */
        private int	    m_type;
        private int	    m_partial;
        /**
         * Only set by XML parsing; when it equals LoadPriceList.PLIST_PARTIAL_UPDATE, addFlist
         * writes FldFlags and leaves out the dates, limits, partial flag, type and priority.
         */
        private int	    m_partial_update;
        /**
         * The four limits and the priority stay null when not supplied; null limits are skipped by
         * validObject and written as valueless fields by addFlist.
         */
        private BigDecimal  m_own_max;
        private BigDecimal  m_own_min;
        private BigDecimal  m_purchase_max;
        private BigDecimal  m_purchase_min;
        private BigDecimal  m_priority;
        private String	    m_permitted;
	private String	    m_provisioning;
	private String      m_taxsupplier;
	private String      m_zonemapname;
        /**
         * Holds PLRWEventRatingMapData objects in parse or read order, and they are written out in
         * that same order.
         */
        private Vector 	    m_eventRatingMaps;
	private ArrayList      m_rumMaps;
	private ArrayList      m_rollovers;
     
        /**
         * Used by the XML path; the fields keep init defaults until parseProductData fills them.
         */
        PLRWProductData()
	{
		init();
        }

	/**
	 * Copies each field that is present in the FList; absent fields keep their init defaults. An
	 * EBufException is not passed on: it records an error, and fields read before the failure stay
	 * set.
	 */
	PLRWProductData (FList flist)
	{
		init();

		try {
			if( flist.hasField(FldName.getInst())){
				m_name = (String)flist.get(FldName.getInst());
			}

			if( flist.hasField(FldCode.getInst())){
				m_code = (String)flist.get(FldCode.getInst());
			}

			if( flist.hasField(FldDescr.getInst())){
				m_descr = (String)flist.get(FldDescr.getInst());
			}

			if( flist.hasField(FldStartT.getInst())){
				m_start_t = (Date)flist.get(FldStartT.getInst());
			}

			if( flist.hasField(FldEndT.getInst())){
				m_end_t = (Date)flist.get(FldEndT.getInst());
			}

			if( flist.hasField(FldOwnMax.getInst())){
				m_own_max = (BigDecimal)flist.get(FldOwnMax.getInst());
			}

			if( flist.hasField(FldOwnMin.getInst())){
				m_own_min = (BigDecimal)flist.get(FldOwnMin.getInst());
			}

			if( flist.hasField(FldPurchaseMax.getInst())){
				m_purchase_max = (BigDecimal)flist.get(FldPurchaseMax.getInst());
			}

			if( flist.hasField(FldPurchaseMin.getInst())){
				m_purchase_min = (BigDecimal)flist.get(FldPurchaseMin.getInst());
			}

			if( flist.hasField(FldType.getInst())){
				// FldType and FldPartial come back as Integer objects and are unboxed into the int
				// fields.
				m_type = ((Integer)flist.get(FldType.getInst())).intValue();
			}

			if( flist.hasField(FldPartial.getInst())){
				m_partial = ((Integer)flist.get(FldPartial.getInst())).intValue();
			}

			if( flist.hasField(FldPriority.getInst())){
				m_priority = (BigDecimal)flist.get(FldPriority.getInst());
			}

			if( flist.hasField(FldPermitted.getInst())){
				m_permitted = (String)flist.get(FldPermitted.getInst());
			}

			if( flist.hasField(FldProvisioningTag.getInst())){
				m_provisioning = (String)flist.get(FldProvisioningTag.getInst());
			}

			if( flist.hasField(FldSupplierName.getInst())){
				m_taxsupplier = (String)flist.get(FldSupplierName.getInst());
			}

			if( flist.hasField(FldZonemapName.getInst())){
				m_zonemapname = (String)flist.get(FldZonemapName.getInst());
			}

			// One SparseArray variable is reused in turn for the usage map, RUM map and rollover
			// arrays.
			SparseArray  infoHolder = null;
			FList eventRatingMapFlist;
			
			if( flist.hasField(FldUsageMap.getInst())){
				infoHolder = (SparseArray)flist.get(FldUsageMap.getInst());
				Enumeration enumeration = infoHolder.getKeyEnumerator();
				Integer key;
				SparseArray  ratePlansFlistSparseArray = null;

				// The whole rate plans array, or null if the FList has none, goes to every event
				// rating map built below.
				if( flist.hasField(FldRatePlans.getInst())){
					ratePlansFlistSparseArray = (SparseArray)flist.get(FldRatePlans.getInst());
				}

				// Walks the sparse array by its keys, so gaps in the indexes are skipped and each
				// key picks its element.
				while (enumeration.hasMoreElements()) {
					key = (Integer)enumeration.nextElement();
					eventRatingMapFlist = infoHolder.elementAt(key.intValue());
					PLRWEventRatingMapData eventRatingMap =new PLRWEventRatingMapData(eventRatingMapFlist, ratePlansFlistSparseArray);
					m_eventRatingMaps.addElement(eventRatingMap);
				}
			}

			FList rumMapFlist;
			if( flist.hasField(FldRumMap.getInst())){
				infoHolder = (SparseArray)flist.get(FldRumMap.getInst());
				Enumeration enumeration = infoHolder.getKeyEnumerator();
				Integer key;

				while (enumeration.hasMoreElements()) {
					key = (Integer)enumeration.nextElement();
					rumMapFlist = infoHolder.elementAt(key.intValue());
					PLRWRumMapData rum = new PLRWRumMapData(rumMapFlist);
					m_rumMaps.add(rum);
				}
			}

			FList rolloverFlist;
			if( flist.hasField(FldRollovers.getInst())){
				infoHolder = (SparseArray)flist.get(FldRollovers.getInst());
				Enumeration enumeration = infoHolder.getKeyEnumerator();
				Integer key;

				while (enumeration.hasMoreElements()) {
					key = (Integer)enumeration.nextElement();
					rolloverFlist = infoHolder.elementAt(key.intValue());
					PLRWRolloverData rollover = new PLRWRolloverData(rolloverFlist);
					m_rollovers.add(rollover);
				}
			}
		}catch (EBufException ex){
			// Only the error message is recorded here; any child lists built before the failure
			// are kept.
			LoadPriceList.createErrMessage("product.err.construct.create.fail");
			appendProductName();
		}
	}

	/**
	 * Called by both constructors so both paths start from the same defaults.
	 */
	private void init()
        {
                m_name 			= null;
                m_code 			= null;
                m_descr 		= null;
                // Epoch zero is the "unset" marker tested later, not a real time.
                m_start_t 		= new Date(0);
                m_end_t 		= new Date(0);
                m_own_max 		= null;
                m_own_min 		= null;
                m_purchase_max 		= null;
                m_purchase_min 		= null;
       		// With no type in the input, the product is written as "subscription".
       		m_type 			= 602;	// subscription
                m_partial		= 0;
	        m_partial_update	= 0;
                m_priority 		= null;
                m_permitted 		= null;
                m_provisioning 		= null;
                m_taxsupplier  		= null;
                m_zonemapname  		= null;
		m_eventRatingMaps	= new Vector();
		m_rumMaps		= new ArrayList();
		m_rollovers		= new ArrayList();
        }

        /**
         * Adds the product name to the error message just created; a null name is printed as
         * "null" by string concatenation.
         */
        private void appendProductName()
        {
                LoadPriceList.appendErrMessage("product.string", ": "+m_name);
        }

        /**
         * Returns 0 for a null node or tag name. A node whose tag is not the product key is
         * ignored and returns 1. For a product node, attributes are parsed first and then every
         * child; the first result <= 0 stops parsing and is returned with the product name added
         * to the error.
         */
        int parseProductData( Node node, int indent )
        {
                int rc = 1;

                if( node == null ) {
                        return 0;
                }

                if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                        PLReadXML.dumpNodeInfo(node, indent);
                }

                String tag = node.getNodeName();
                if( tag == null ) {
                        return 0;
                }

                // 6: product tag
                if( PLKeyTable.findValue(tag) == PLKeyTable.PLIST_KEY_PRODUCTS) {

                        // Attributes come before children, so a partial-update attribute is
                        // already set when child event rating maps are built.
                        rc = parseProductAttr( node, indent );
                        if( rc <= 0 ) {
                                appendProductName();
                                return rc;
                        }

                        // All child nodes, whitespace text included, go through parseProductNode;
                        // a tag it does not know keeps rc at 1, so it does not stop the loop.
                        if( node.hasChildNodes() ) {
                                NodeList nlist = node.getChildNodes();
                                int size = nlist.getLength();
                                for(int i = 0; i < size; i++) {
                                        rc = parseProductNode(nlist.item(i), indent);
                                        if( rc <= 0 ) {
                                                appendProductName();
                                                return rc;
                                        }
                                }
                        }
                }

                return rc;
        }

        /**
         * Sends each attribute node through the same dispatcher as child elements, so a field can
         * be given either way; indent only affects debug dumps.
         */
        private int parseProductAttr( Node node, int indent )
        {
                int rc = 1;
                NamedNodeMap nnodes = node.getAttributes();

                if (nnodes != null) {
                        int size = nnodes.getLength();

                        for(int i = 0; i < size; i++) {
                                rc = parseProductNode( nnodes.item(i), (indent+1) );
                                if( rc <= 0 )
                                        return rc;
                        }
                }

                return rc;
        }

        /**
         * Maps one attribute or element to a field by its key value. It returns 0 for a null node,
         * 1 for a null tag, -1 for an unreadable date, and the child's result for nested maps;
         * otherwise 1.
         */
        private int parseProductNode( Node node, int indent )
        {
                int rc = 1;

                if(node == null)
                {
                        return 0;
                }

                if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                        PLReadXML.dumpNodeInfo(node, indent   );
                }

                String tag = node.getNodeName();
                if( tag == null ) {
                        return 1;
                }

                int keyVal = PLKeyTable.findValue(tag);
                switch(keyVal)
                {
                        case PLKeyTable.PLIST_KEY_PRODUCT_NAME:	// name
                                m_name = PLReadXML.getPriceListNodeValue(node);

                                if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
                                LoadPriceList.printMessage ("product.read.product",m_name);
                                }
                                break;

                        case PLKeyTable.PLIST_KEY_PRODUCT_CODE:	// code
                                m_code = PLReadXML.getPriceListNodeValue(node);
                                break;

                        case PLKeyTable.PLIST_KEY_TYPE:	// product type
                                // Read with getNodeValue, which is the attribute's text for an
                                // attribute node. The match is case-sensitive: "item" gives 601,
                                // "system" gives 603, and anything else, such as "Item", gives
                                // 602.
                                tag = node.getNodeValue();
                                if( tag.equals("item") ) {
                       			m_type = 601;
 				} else if( tag.equals("system") ) {
                                        m_type = 603;
                                } else {
 					m_type = 602;
                                }
                                break;

                        case PLKeyTable.PLIST_KEY_DESCRIPTION:	// description
                                m_descr = PLReadXML.getPriceListNodeValue(node);
                                break;

                        case PLKeyTable.PLIST_KEY_START_TIME:	// start time
                                m_start_t = PLReadXML.getPriceListDateTimeValue(node);
                                // -1 makes every caller stop at once; the field is left null
                                // rather than at Date(0).
                                if( m_start_t == null) {
                                        return -1;
                                }
                                break;

                        case PLKeyTable.PLIST_KEY_END_TIME:	// end time
                                m_end_t = PLReadXML.getPriceListDateTimeValue(node);
                                if( m_end_t == null) {
                                        return -1;
                                }
                                break;

                        case PLKeyTable.PLIST_KEY_PERMITTED:	// permitted type
                                m_permitted = PLReadXML.getPriceListNodeValue(node);
                                break;

                        case PLKeyTable.PLIST_KEY_PARTIAL:	// partial
                                // Only the exact text "yes" sets the flag to 1; "Yes", "no" or any
                                // other value gives 0.
                                String s = node.getNodeValue();

                                if (s.equals("yes"))
                                {
                                    m_partial = 1;
                                }
                                else
                                {
                                    m_partial = 0;
                                }
                                break;

                        case PLKeyTable.PLIST_KEY_PRIORITY:	// priority
                                // Text that is not a decimal number throws NumberFormatException
                                // from the BigDecimal constructor, and nothing in this method
                                // catches it.
                                m_priority = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
                                break;

                        case PLKeyTable.PLIST_KEY_PURCH_MIN:	// purchase min
                                m_purchase_min = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
                                break;

                        case PLKeyTable.PLIST_KEY_PURCH_MAX:	// purchase max
                                m_purchase_max = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
                                break;

                        case PLKeyTable.PLIST_KEY_OWN_MAX:	// own max
                                m_own_max = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
                                break;

                        case PLKeyTable.PLIST_KEY_OWN_MIN:	// own min
                                m_own_min = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
                                break;

                        case PLKeyTable.PLIST_KEY_PROVISIONING_TAG:	// provisioning tag
                                m_provisioning = PLReadXML.getPriceListNodeValue(node);
                                break;

			case PLKeyTable.PLIST_KEY_TAX_SUPPLIER:	// tax supplier name
				m_taxsupplier = PLReadXML.getPriceListNodeValue(node);
				break;

			case PLKeyTable.PLIST_KEY_ZONEMAP_NAME:	// zone map name
				m_zonemapname = PLReadXML.getPriceListNodeValue(node);
				break;

			case PLKeyTable.PLIST_KEY_PARTIAL_UPDATE:	// partial update
				// As with partial, only "yes" turns partial update on; anything else clears it to
				// 0.
				String us = PLReadXML.getPriceListNodeValue(node);

				if (us.equals("yes"))
				{
				    m_partial_update = LoadPriceList.PLIST_PARTIAL_UPDATE;
				}
				else
				{
				    m_partial_update = 0;
				}
				break;

                        case PLKeyTable.PLIST_KEY_EVENT_RATING_MAPS:	// event rating map
                                // The map takes the partial-update value in force at this moment.
                                // A partial-update element that comes after this map in the XML
                                // does not reach it.
                                PLRWEventRatingMapData eventRatingMap = new PLRWEventRatingMapData(m_partial_update);
                                rc = eventRatingMap.parseEventRatingMapData(node, indent+1);
                                // A failed map is not added to the list, and its result ends the
                                // product parse.
                                if( rc <= 0 ) {
                                        return rc;
                                }

                                m_eventRatingMaps.addElement(eventRatingMap);
                                break;

			case PLKeyTable.PLIST_KEY_ROLLOVERS:	// rollover
				PLRWRolloverData rollover = new PLRWRolloverData();
				rc = rollover.parseRolloverData(node, indent+1);
				if( rc <= 0 ) {
					return rc;
				}

				m_rollovers.add(rollover);
				break;

			case PLKeyTable.PLIST_KEY_RUM_MAPS:	// RUM map
				PLRWRumMapData rum_map = new PLRWRumMapData();
				rc = rum_map.parseRumMapData(node, indent+1);
				if( rc <= 0 ) {
					return rc;
				}

				m_rumMaps.add(rum_map);
				break;
			case PLKeyTable.PLIST_KEY_XMLTEXT:	// comment

				break;

                        // Unknown tags are only dumped at the highest debug level and are
                        // otherwise ignored with rc still 1.
                        default:
                                if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                                        PLReadXML.dumpUnknownTagNode(node);
                                }
                                break;
                }

                return rc;
    }

        /**
         * Returns -1 when the name or code is missing or empty, 0 for any other rule broken, and 1
         * when all checks pass. Limits are compared as doubles. For example, own min 3 with
         * purchase min 2 fails because the purchase range must sit inside the own range.
         */
        private int validObject(FList flist)
	{
		if (m_name == null || m_name.length() == 0)
		{
			LoadPriceList.createErrMessage("product.err.require.name");
			return -1;
		}
		else if (m_code == null || m_code.length() == 0)
		{
			LoadPriceList.createErrMessage("product.err.require.code");
			return -1;
		}

               if( (m_permitted != null) && m_permitted.length() > 0 )
                {                
			if (!PLReadXML.isValidPermittedType(m_permitted))
				return 0;
                }

               if( (m_provisioning != null) && m_provisioning.length() > 0 )
                {
                        // The provisioning tag is checked together with the permitted type, which
                        // may be null here.
                        if (!PLReadXML.isValidProdProvisioning(m_permitted, m_provisioning))
                                return 0;
                }

 		if( (m_zonemapname != null) && m_zonemapname.length() > 0 )
                {
                        if (!PLReadXML.isValidZonemapName(m_zonemapname))
                                return 0;
		}

               // An end time of zero means open-ended, so the order check only runs when an end is
               // set; for example, start 1000 with end 500 fails.
               if ((m_end_t.getTime() != 0) && (m_start_t.getTime() > m_end_t.getTime()))
                {
                        LoadPriceList.createErrMessage("product.err.start.end.time");
                        return 0;
                }

		// Each limit on its own must not be negative; a null limit skips its check.
		if (m_purchase_max != null && m_purchase_max.doubleValue() < 0)
                {
                        LoadPriceList.createErrMessage("product.err.invalid.purchase.max");
                        return 0;
                }

		if (m_purchase_min != null && m_purchase_min.doubleValue() < 0)
                {
                        LoadPriceList.createErrMessage("product.err.invalid.purchase.min");
                        return 0;
                }

		if (m_own_max != null && m_own_max.doubleValue() < 0)
                {
                        LoadPriceList.createErrMessage("product.err.invalid.own.max");
                        return 0;
                }

		if (m_own_min != null && m_own_min.doubleValue() < 0)
                {
                        LoadPriceList.createErrMessage("product.err.invalid.own.min");
                        return 0;
                }

		// Min and max are compared only when both are given; for example, purchase min 5 with max
		// 3 fails.
		if ((m_purchase_min != null) && (m_purchase_max != null) 
			&& (m_purchase_max.doubleValue() < m_purchase_min.doubleValue()))
		{
                        LoadPriceList.createErrMessage("product.err.invalid.purchase.min.max");
                        return 0;
                }

		if ((m_own_min != null) && (m_own_max != null) 
			&& (m_own_max.doubleValue() < m_own_min.doubleValue()))
		{
                        LoadPriceList.createErrMessage("product.err.invalid.own.min.max");
                        return 0;
                }
		
		// purchase limits must lie within the own limits
		if ((m_own_min != null) && (m_purchase_min != null)
			&& (m_own_min.doubleValue() > m_purchase_min.doubleValue()))
                {
                        LoadPriceList.createErrMessage("product.err.invalid.purchase.own.min");
                        return 0;
                }

                if ((m_own_max != null) && (m_purchase_max != null)
                        && (m_purchase_max.doubleValue() > m_own_max.doubleValue()))
                {
                        LoadPriceList.createErrMessage("product.err.invalid.purchase.own.max");
                        return 0;
                }

		return 1;
	}

        /**
         * Validates, builds a new /product FList, lets each child add its fields to it, and only
         * then appends it to the caller's PRODUCTS array. If a child fails, the result is returned
         * before that append, so the caller's FList gets no partial product. EBufException is
         * logged and rethrown.
         */
        int addFlist( FList  flist ) throws EBufException, IOException

	{
		int rc = 1;
		int   size;
		
		rc = validObject(flist);
		if (rc <= 0)
		{
                        appendProductName();                        
			return rc;
		}

		try {
			FList newFlist = new FList();
			SparseArray sa;
		
			long db = LoadPriceList.getDB();
			// The id -1 together with the database number from LoadPriceList makes a /product poid
			// that has no object id yet.
			Poid pid = new Poid(db, -1,  "/product");

			newFlist.set(FldPoid.getInst(), pid);
			newFlist.set(FldName.getInst(), m_name);
			newFlist.set(FldCode.getInst(), m_code);
			if( (m_descr != null) && m_descr.length() > 0 ) {
				newFlist.set(FldDescr.getInst(), m_descr);
			}
			//flags
			if (m_partial_update == LoadPriceList.PLIST_PARTIAL_UPDATE)
			{
			newFlist.set(FldFlags.getInst(), m_partial_update);
			}
			
			// In full mode every core field is written. A null limit uses the one-argument set
			// call, so the field goes in with no value.
			if (m_partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE)
                        {
			newFlist.set(FldStartT.getInst(), m_start_t);
			newFlist.set(FldEndT.getInst(), m_end_t);

			if (m_purchase_max == null)
			{
				newFlist.set(FldPurchaseMax.getInst());
			}
			else
			{
				newFlist.set(FldPurchaseMax.getInst(), m_purchase_max);
			}
								
			if (m_purchase_min == null)
			{
				newFlist.set(FldPurchaseMin.getInst());
			}
			else
			{
				newFlist.set(FldPurchaseMin.getInst(), m_purchase_min);
			}

			if (m_own_max == null)
			{
				newFlist.set(FldOwnMax.getInst());
			}
			else
			{
				newFlist.set(FldOwnMax.getInst(), m_own_max);
			}

			if (m_own_min == null)
			{
				newFlist.set(FldOwnMin.getInst());
			}
			else
			{
				newFlist.set(FldOwnMin.getInst(), m_own_min);
			}

			newFlist.set(FldPartial.getInst(), m_partial);

			newFlist.set(FldType.getInst(), m_type);

			if (m_priority != null)
			{
				newFlist.set(FldPriority.getInst(), m_priority);
			}
			else
			{
				// A missing priority is sent as 0.0, which matches the 0.0 written by
				// addToXMLDocument.
				newFlist.set(FldPriority.getInst(), new BigDecimal("0.0"));
			}

			}
                        // These optional strings are written in both modes, but only when they are
                        // non-empty.
                        if( (m_permitted != null) && m_permitted.length() > 0 ) {
                                newFlist.set(FldPermitted.getInst(), m_permitted);
                        }                           

                        if( (m_provisioning != null) && m_provisioning.length() > 0 ) {
                                newFlist.set(FldProvisioningTag.getInst(), m_provisioning);
                        }                           

                        if( (m_taxsupplier != null) && m_taxsupplier.length() > 0 )
                        {
                                newFlist.set(FldSupplierName.getInst(), m_taxsupplier);
                        }

                        if( (m_zonemapname != null) && m_zonemapname.length() > 0 )
                        {
                                newFlist.set(FldZonemapName.getInst(), m_zonemapname);
                        }
			

			// Children are added in a fixed order (event rating maps, rollovers, RUM maps), and
			// the first result <= 0 is returned with the product name added.
			Enumeration en = m_eventRatingMaps.elements();
			while(en.hasMoreElements() ) {
				PLRWEventRatingMapData eventRatingMap =(PLRWEventRatingMapData) en.nextElement();
				rc = eventRatingMap.addFlist(newFlist);
				if( rc <= 0) {
                                appendProductName();                        
				return rc;
				}
			}

			size = m_rollovers.size();
			for ( int i=0; i < size; i++)
			{
				rc = ((PLRWRolloverData)m_rollovers.get(i)).addFlist(newFlist);
				if( rc <= 0) {
				appendProductName();
				return rc;
				}
			}

			size = m_rumMaps.size();
			for ( int i=0; i < size; i++)
			{
				rc = ((PLRWRumMapData)m_rumMaps.get(i)).addFlist(newFlist);
				if( rc <= 0) {
				appendProductName();
				return rc;
				}
			}

			// The new product goes at index getSize() of the existing array; for example, an array
			// of size 2 gets the product at index 2. With no array yet, it starts a new one at
			// index 0.
			if( flist.hasField(FldProducts.getInst())) {
				sa = (SparseArray) flist.get(FldProducts.getInst());
				size = sa.getSize();
			}
			else {
				sa = new SparseArray();
				size = 0;
			}

			sa.add(size, newFlist);

			// Needed when a new SparseArray was just made, and harmless when the existing one was
			// extended.
			flist.set(FldProducts.getInst(), sa);

		} catch (EBufException ex) {
			LoadPriceList.createErrMessage("product.err.create.flist.fail");
			appendProductName();
			DefaultLog.log(2, "Can not create product flist"+m_name+ex.toString());
			// The error message is recorded first and the exception then still goes to the caller.
			throw ex;
		}

		return rc;
	}

        /**
         * Writes this product as a child element of parent, with type and partial as attributes
         * and the other fields as child elements, followed by its children. parentPlan goes only
         * to the event rating maps. The element is attached to parent before name and code are
         * checked, so on a -1 result an incomplete element stays in the document.
         */
        int addToXMLDocument( Document doc, Element parent, Element parentPlan)
        {
                // 6: product tag
                String tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_PRODUCTS);
                if( tag == null ) {
                        return 0;
                }

                int rc = 1;
                if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON) {
                        LoadPriceList.printMessage("product.write.product",m_name);
                }
		
                Element  elem = doc.createElement(tag);
                // Reverses the parse mapping; any code other than 601 or 603 is written as
                // "subscription".
                if( m_type == 601 ) {
                        PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_TYPE, "item");
                } else if( m_type == 603 ) {
                        PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_TYPE, "system");
                } else {
                        PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_TYPE, "subscription");
                }
                                                              
                // Only the value 1 is written as "yes"; every other value is written as "no".
                if( m_partial == 1 ) {
                                        PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_PARTIAL, "yes");
                } else {
                                        PLWriteXML.addXMLAttribute(elem, PLKeyTable.PLIST_KEY_PARTIAL, "no");
                }

                // The newline text nodes keep the written XML split across lines.
                elem.appendChild(doc.createTextNode("\n"));
                parent.appendChild(elem);
                parent.appendChild(doc.createTextNode("\n"));

                if(m_name == null || m_name.length() == 0 ) {
                        LoadPriceList.createErrMessage("product.err.require.name");
                        appendProductName();
                        return -1;
                }

               	if(m_code == null || m_code.length() == 0 ) {
                        LoadPriceList.createErrMessage("product.err.require.code");
                        return -1;
               	}

                PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_PRODUCT_NAME, m_name);
                PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_PRODUCT_CODE, m_code);

                // Priority is always written, as 0.0 when none was set, so reading the file back
                // gives a non-null priority.
                if (m_priority != null) {
                		PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_PRIORITY, m_priority.doubleValue());
                }
                else {
                		PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_PRIORITY, 0.0);
                }

                if((m_descr != null) && (m_descr.length() > 0) )
                        PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_DESCRIPTION, m_descr);


		// Times still at the Date(0) default are left out, so reading the file back keeps them at
		// the default.
		if( m_start_t.getTime() != 0 ){
                        PLWriteXML.addXMLDateTimeElement(elem, PLKeyTable.PLIST_KEY_START_TIME, m_start_t);
                }

                if( m_end_t.getTime() != 0 ) {
                        PLWriteXML.addXMLDateTimeElement(elem, PLKeyTable.PLIST_KEY_END_TIME, m_end_t);
                }
		
		// Limits are written as doubles, so very long BigDecimal values can lose precision on the
		// way out.
		if (m_purchase_max != null) {
			PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_PURCH_MAX, m_purchase_max.doubleValue());
		}

		if (m_purchase_min != null) {
			PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_PURCH_MIN, m_purchase_min.doubleValue());
		}

		if (m_own_max != null) {
			PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_OWN_MAX, m_own_max.doubleValue());
		}

		if (m_own_min != null) {
			PLWriteXML.addXMLDoubleElement(elem, PLKeyTable.PLIST_KEY_OWN_MIN, m_own_min.doubleValue());
		}

                if( (m_permitted != null) && m_permitted.length() > 0 ) {
                        PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_PERMITTED, m_permitted);
		}                           

                if( (m_provisioning != null) && m_provisioning.length() > 0 ) {
                        PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_PROVISIONING_TAG, m_provisioning);
		}

                if( (m_taxsupplier != null) && m_taxsupplier.length() > 0 ) {
                        PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_TAX_SUPPLIER, m_taxsupplier);
		}

                if( (m_zonemapname != null) && m_zonemapname.length() > 0 ) {
                        PLWriteXML.addXMLElement(elem, PLKeyTable.PLIST_KEY_ZONEMAP_NAME, m_zonemapname);
		}

		Enumeration en = m_eventRatingMaps.elements();
		// The rc > 0 test is extra protection; a failure already returns from inside the loop.
		while(en.hasMoreElements() && rc > 0) {
				PLRWEventRatingMapData eventRatingMap =(PLRWEventRatingMapData) en.nextElement();
                                rc = eventRatingMap.addToXMLDocument(doc, elem, parentPlan);
                                if( rc <= 0) {
                                        appendProductName();
                                        return rc;
                                }
                        }

		// Rollovers and then RUM maps follow the event rating maps, the same order addFlist uses.
		int size = m_rollovers.size();
		for ( int i=0; i < size; i++)
		{
			rc = ((PLRWRolloverData)m_rollovers.get(i)).addToXMLDocument(doc, elem);
			if( rc <= 0) {
				appendProductName();
				return rc;
			}
		}

		size = m_rumMaps.size();
		for ( int i=0; i < size; i++)
		{
			rc = ((PLRWRumMapData)m_rumMaps.get(i)).addToXMLDocument(doc, elem);
			if( rc <= 0) {
				appendProductName();
				return rc;
			}
		}
				
		return rc;
	}
}
