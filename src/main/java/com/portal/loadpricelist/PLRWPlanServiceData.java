/*
 * Holds one service entry of a plan (service type, optional service id, either a single deal name
 * or a map of deal names, and balance-info and subscription indexes) and moves it between FLists
 * and price-list XML. Data comes in through the FList constructor or through parsePlanServiceData
 * on a DOM node. It goes out through addFlist, which appends it to a plan's services array, or
 * through addToXMLDocument, which writes it under a parent element. Deal kinds are kept as
 * Booleans, FALSE for optional and TRUE for required, and turned back into 0/1 integers or
 * "optional"/"required" strings on output.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalInfoIndex;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDealObj;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldServiceId;
import com.portal.pcm.fields.FldServiceObj;
import com.portal.pcm.fields.FldServices;
import com.portal.pcm.fields.FldSubscriptionIndex;
import com.portal.pcm.fields.FldType;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWPlanServiceData {
    private String m_service;
    private String m_dealname;
    /**
     * Both indexes default to 0 and are copied unchanged to FLists and XML; mSubscriptionIndex
     * also picks the array offset used by addFlist.
     */
    private int    mBalInfoIndex;
    private int    mSubscriptionIndex;
    private String m_serviceId;

    /**
     * Stays null unless deals arrive as an array; once set it takes precedence over m_dealname on
     * both output paths. Values are Boolean.FALSE for optional deals and Boolean.TRUE otherwise,
     * and a repeated name keeps only the last value.
     */
    private Map m_deals; // deal name as key and 'type' as value

    /**
     * FList type codes: 0 marks an optional deal and 1 a required one; getDeals maps the Boolean
     * map values back to these.
     */
    private static Integer INT_OPTIONAL = new Integer( 0 );
    private static Integer INT_REQUIRED = new Integer( 1 );

    /**
     * XML type attribute values; parsing treats any value other than "optional", including a
     * missing attribute, as required.
     */
    private static String STR_OPTIONAL = "optional";
    private static String STR_REQUIRED = "required";

    /**
     * Shared by all instances: reset when a plan gets its first service and added to every later
     * insert position, so inserts use the offset chosen when the most recent plan got its first
     * service.
     */
    private static int  arrayIdx = 0;

    /**
     * Leaves m_deals and the deal name null; the type and id strings start empty so isEqual and
     * the length checks can run on them.
     */
    PLRWPlanServiceData() {
        init();
    }

    // construct from FList
    PLRWPlanServiceData( FList serviceInfo ) {
        // Defaults are set first so fields absent from the FList keep empty or zero values.
        init();
        
        try {
            // The service type is taken from the type string of the service poid, not from its id.
            if (serviceInfo.hasField( FldServiceObj.getInst())) {
                m_service = serviceInfo.get( FldServiceObj.getInst()).getType();
            }
            if (serviceInfo.hasField( FldServiceId.getInst())) {
                m_serviceId = (String)serviceInfo.get(FldServiceId.getInst());
            }
            // A deals array wins; the single deal name is read only when no array is present.
            if (serviceInfo.hasField( FldDeals.getInst())) {
                // only 1 of these 2 fields can exist
                setDeals( (SparseArray)serviceInfo.get(FldDeals.getInst()));
            } else {
                if (serviceInfo.hasField( FldDealName.getInst())) {
                    m_dealname = (String)serviceInfo.get( FldDealName.getInst());
                }
            }
            // In batch mode a missing deal name is looked up from the deal poid's id, e.g. for a
            // deal object given without FldDealName.
            if (m_dealname == null && PLUtil.isBatchMode() &&
                serviceInfo.hasField(FldDealObj.getInst())) {
                m_dealname = PLDealBatchHandler.getDealName(
                    serviceInfo.get(FldDealObj.getInst()).getId());
            }

            if (serviceInfo.hasField( FldBalInfoIndex.getInst())) {
                mBalInfoIndex = ((Integer)serviceInfo.get(
                    FldBalInfoIndex.getInst())).intValue();
            }
            if (serviceInfo.hasField( FldSubscriptionIndex.getInst())) {
                mSubscriptionIndex = ((Integer)serviceInfo.get(
                    FldSubscriptionIndex.getInst())).intValue();
            }
        } catch (EBufException e ) {
            // A failed read leaves the fields read so far set and the rest at their defaults; the
            // error is reported but not rethrown.
            LoadPriceList.createErrMessage( "planservice.err.construct.creat.failed" );
            appendPlanServiceName();
        }
    }

    private void init() {
        m_service = new String();
        m_dealname = null;
        mBalInfoIndex = 0;
        mSubscriptionIndex = 0;
        m_serviceId = new String();
    }

    /**
     * Adds the current service type to the pending error message so the failure names the service.
     */
    private void appendPlanServiceName() {
        LoadPriceList.appendErrMessage( "planservice.string", ": " + m_service );
    }

    String getServiceType() {
        return m_service;
    }

    String getDealName() {
        return m_dealname;
    }
    String getServiceId() {
        return m_serviceId;
    }
    
    // check if this service has the same
    // service type, serviceId and deal name as another service.
    boolean isEqual( PLRWPlanServiceData service ) {
        // Deal maps are not compared, and two null deal names count as equal; so two services of
        // the same type and id that both use deal arrays match.
        if (m_service.equals(service.getServiceType()) && 
         m_serviceId.equals(service.getServiceId()) &&
            (m_dealname == null ? service.getDealName() == null
                                : m_dealname.equals(service.getDealName()))) {
            return true;
        } else {
            return false;
        }
    }

    // 'deals' is an array of FLists
    private void setDeals( SparseArray deals ) {
        // create deal map
        m_deals = new HashMap();
        try {
            Enumeration en = deals.elements();
            while( en.hasMoreElements()) {
                FList deal = (FList)(en.nextElement());
                // Outside batch mode a null name is stored under the map's null key.
                String dndata = (String)deal.get(FldDealName.getInst());
                // In batch mode a nameless deal takes its name from the deal poid id, or the empty
                // string when there is no deal poid.
                if (dndata == null && PLUtil.isBatchMode()) {
                    if (deal.hasField(FldDealObj.getInst())) {
                        dndata = PLDealBatchHandler.getDealName(
                            deal.get(FldDealObj.getInst()).getId());
                    } else if (dndata == null) {
                        dndata = "";
                    }
                }
                // Type 0 becomes FALSE (optional) and any other value becomes TRUE (required);
                // e.g. type 1 gives TRUE.
                Integer type = (Integer)deal.get( FldType.getInst());
                Boolean is_optional = null;
                if ( INT_OPTIONAL.equals(type)) {
                    is_optional = Boolean.FALSE;
                } else {
                    is_optional = Boolean.TRUE;
                }
                // A repeated deal name overwrites the earlier entry.
                m_deals.put( dndata, is_optional );
            }
        } catch ( EBufException e ) {
            // Any read failure here ends the whole process with status 1 after printing and
            // logging.
            e.printStackTrace();
            if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP ) {
                System.out.println( e.toString());
            }
            DefaultLog.log( 2, "Can not retrieve deal array!\n" + e.toString());
            // exit
            System.exit(1);
        }
    }

    private SparseArray getDeals() {
        // Returning null lets addFlist fall back to the single deal name.
        if (m_deals == null || m_deals.isEmpty()) {
            return null;
        }
        SparseArray deals = new SparseArray();
        Set dns = m_deals.keySet();
        Iterator it = dns.iterator(); 
        // Elements follow the HashMap's iteration order, not the order in which the deals were
        // read.
        while ( it.hasNext()) {
            String dn = (String)(it.next());
            // FALSE maps back to 0 and TRUE to 1, the reverse of the mapping in setDeals.
            Integer type = ((Boolean)m_deals.get(dn)).equals(Boolean.FALSE) ? INT_OPTIONAL : INT_REQUIRED;
            FList deal = new FList();
            deal.set( FldDealName.getInst(), dn );
            deal.set( FldType.getInst(), type );
            deals.add( deal );
        }
        return deals;
    }

    /**
     * Returns 0 for a null node or node name, and 1 when the node is not the service-deals tag, in
     * which case nothing is read; otherwise it returns the last sub-result.
     */
    int parsePlanServiceData ( Node node, int nLevel ) {
        int ret = 1;
        if ( node == null ) {
            return 0;
        }
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo( node, nLevel );
        
        String nodeName = node.getNodeName();
        if (nodeName == null) {
            return 0;
        }
        if (PLKeyTable.findValue( nodeName ) == PLKeyTable.PLIST_KEY_SERVICE_DEALS) {
            // Attributes are read before child nodes, so a child element overrides an attribute
            // with the same key.
            if ( (ret=parsePlanServiceAttr( node, nLevel )) <= 0) {
                appendPlanServiceName();
                return ret;
            }
            if ( node.hasChildNodes()) {
                NodeList list = node.getChildNodes();      
                for ( int i = 0, n = list.getLength(); i < n; i++ ) {
                    // Each child goes through the same key switch as the attributes;
                    // parsePlanServiceNode returns 0 only for a null node.
                    if ( (ret=parsePlanServiceNode( list.item(i), nLevel )) <= 0) {
                        appendPlanServiceName();
                        return ret;
                    }
                }
            }
        }
        
        return ret;
    }

    // PlanService attribute -- planservicetype
    private int parsePlanServiceAttr( Node node, int nLevel ) {
        // Starts at 1 so that a node without attributes succeeds; attributes are dumped one level
        // deeper than their node.
        int ret = 0;
        ret = 1;
        NamedNodeMap attrbts;
        if ( (attrbts=node.getAttributes()) != null ) {
            for ( int i = 0, n = attrbts.getLength(); i < n; i++ ) {
                if ( (ret=parsePlanServiceNode( attrbts.item(i), nLevel+1 )) <= 0 ) {
                    return ret;
                }
            }   
        }
        
        return ret;
    }

    private int parsePlanServiceNode( Node node, int nLevel ) {
        int ret = 1;
        if (node == null) {
            return 0;
        }
        
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            PLReadXML.dumpNodeInfo( node, nLevel );
        // An unnamed node is skipped as a success rather than a failure.
        if (node.getNodeName() == null) {
            return ret;
        }
        // Unknown tags fall to the default branch and are ignored, so parsing continues.
        switch( PLKeyTable.findValue( node.getNodeName())) {
        case PLKeyTable.PLIST_KEY_SERVICE_NAME :
            m_service = PLReadXML.getPriceListNodeValue( node );
            break;
        case PLKeyTable.PLIST_KEY_DEAL_NAME :
            m_dealname = PLReadXML.getPriceListNodeValue( node );
            break;
        case PLKeyTable.PLIST_KEY_DEAL_ARRAY_ELEM :
            {
                // The element's text is the deal name and its type attribute the kind; e.g.
                // type="optional" stores FALSE, while type="required" or no attribute stores TRUE.
                String dn = PLReadXML.getPriceListNodeValue( node );
                String type = getAttribute( node, PLKeyTable.PLIST_KEY_TYPE );
                if (m_deals == null) {
                    m_deals = new HashMap();
                }
                m_deals.put( dn, 
                             STR_OPTIONAL.equals(type) ? Boolean.FALSE : Boolean.TRUE );
            }
            break;

        case PLKeyTable.PLIST_KEY_XMLTEXT:
            break;

        case PLKeyTable.PLIST_KEY_BAL_INFO_INDEX:
            // new Integer parses the text; non-numeric text throws NumberFormatException, which is
            // not caught here.
            mBalInfoIndex = (new Integer(
                              PLReadXML.getPriceListNodeValue(node))).intValue();
            break;

        case PLKeyTable.PLIST_KEY_SUBSCRIPTION_INDEX:
            mSubscriptionIndex = (new Integer(
                              PLReadXML.getPriceListNodeValue(node))).intValue();
            break;
        case PLKeyTable.PLIST_KEY_SERVICE_ID:
            m_serviceId = PLReadXML.getPriceListNodeValue( node );
            break;

        default :
            if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP ) {
                PLReadXML.dumpUnknownTagNode( node );
            }
            // ignore this node and continue
            break;
        }

        return ret;
    }

    /**
     * Looks up the attribute named by the key table entry for attrIndex; returns null when the
     * node has no attributes or lacks that one.
     */
    private String getAttribute( Node node, int attrIndex ) {
        NamedNodeMap attrbs = node.getAttributes();
        if ( attrbs == null ) {
            return null;
        }
        Node a = attrbs.getNamedItem(PLKeyTable.findKey( attrIndex ));
        if ( a == null ) {
            return null;
        }
        return PLReadXML.getPriceListNodeValue( a );
    }

    /**
     * Only the service type is checked; the FList passed in is not examined.
     */
    private int validObject( FList fobj ) {
        // service type
        if (PLReadXML.isValidServiceType( m_service ) == false) {
            return 0;
        }
        return 1;
    }

    /**
     * A validation failure returns 0 without touching the plan; FList errors are reported, logged
     * and rethrown.
     */
    int addFlist( FList plan ) 
        throws EBufException, IOException {
        int ret = 1;
        // validate
        if ( (ret=validObject( plan )) <= 0 ) {
            appendPlanServiceName();
            return ret;
        }

        try {
            FList serv = new FList();

            // service type poid
            Poid p = new Poid( LoadPriceList.getDB(), -1L, m_service );
            serv.set( FldServiceObj.getInst(), p );
            // An empty service id is left out of the FList.
            if (m_serviceId.length() >0) {
                serv.set(FldServiceId.getInst(), m_serviceId);
            }
            SparseArray deals = getDeals();
            if (deals != null) {
                serv.set( FldDeals.getInst(), deals );
            } else {
                // Without deals or a deal name, an empty deal name is still set.
                if (m_dealname != null) {
                    serv.set( FldDealName.getInst(), m_dealname );
                } else {
                    serv.set( FldDealName.getInst(), "" );
                }
            }

            serv.set(FldBalInfoIndex.getInst(), mBalInfoIndex);
            serv.set(FldSubscriptionIndex.getInst(), mSubscriptionIndex);

            // a sparse array to hold PP service
            // if the plan already has some array, just get it,
            // then add this one to it.
            SparseArray sa = null;
            int index = 0;

            // When appending to the plan's existing array, the new element's position is the
            // array's current getSize() value plus the shared offset.
            if ( plan.hasField(FldServices.getInst()) ) {
                sa = (SparseArray)plan.get(FldServices.getInst());
                index = sa.getSize();
            } else {
                sa = new SparseArray();
                index = 0;
                // The first service of a plan fixes the offset: 0 when its subscription index is
                // 0, otherwise 1. E.g. a first service with subscription index 2 goes at element
                // 1; if getSize then reports 1, the next one goes at 2.
                if (mSubscriptionIndex == 0) {
                    arrayIdx = 0;
                } else {
                    arrayIdx = 1;
                }
            }
            sa.add(index + arrayIdx, serv);
            plan.set(FldServices.getInst(), sa);

        } catch (EBufException e ) {
            LoadPriceList.createErrMessage( "planservice.err.create.flist.fail" );
            appendPlanServiceName();
            DefaultLog.log( 2, "Can not create service flist" + m_service+e.toString());
            throw e;
        }

        return ret;
    }

    int addToXMLDocument( Document doc, Element eParent ) {
        int ret = 1;
        Element e = null;
        String key = PLKeyTable.findKey( PLKeyTable.PLIST_KEY_SERVICE_DEALS );
        if ( key == null ) {
            return 0;
        }
        // The element gets a leading newline text and is followed by a newline in the parent, for
        // layout.
        e = doc.createElement(key);
        e.appendChild( doc.createTextNode("\n"));
        eParent.appendChild( e );
        eParent.appendChild( doc.createTextNode("\n") );

        if ( m_service != null ) {
            PLWriteXML.addXMLElement( e, PLKeyTable.PLIST_KEY_SERVICE_NAME, m_service );
        }
        // add ServiceId
        if (m_serviceId.length()>0) {
            PLWriteXML.addXMLElement( e, PLKeyTable.PLIST_KEY_SERVICE_ID, m_serviceId);
        }

        // A non-null deal map wins even when empty, in which case no deal element is written; an
        // empty deal name is also omitted.
        if (m_deals != null) {
            addDealsArray( doc, e );
        } else if ( m_dealname != null && m_dealname.length() > 0 ) {
            PLWriteXML.addXMLElement( e, PLKeyTable.PLIST_KEY_DEAL_NAME, m_dealname );
        }

        // always add balance and subscription index
        PLWriteXML.addXMLIntElement( e, PLKeyTable.PLIST_KEY_BAL_INFO_INDEX, 
                                     mBalInfoIndex );

        PLWriteXML.addXMLIntElement( e, PLKeyTable.PLIST_KEY_SUBSCRIPTION_INDEX, 
                                     mSubscriptionIndex );

        return ret;
    }

    /**
     * Each entry becomes an array element holding the deal name as text and "optional" or
     * "required" as its type attribute, in map iteration order.
     */
    private void addDealsArray( Document doc, Element e ) {
        Set dns = m_deals.keySet();
        Iterator it = dns.iterator();
        while (it.hasNext()) {
            String dn = (String)(it.next());
            addElement( doc, e, PLKeyTable.PLIST_KEY_DEAL_ARRAY_ELEM, dn,
                        ((Boolean)m_deals.get(dn)).equals(Boolean.FALSE) ? 
                                      STR_OPTIONAL : STR_REQUIRED );
        }
    }

    /**
     * Returns null and adds nothing when the key has no tag name; a null data value becomes a
     * newline text.
     */
    private static Element addElement( Document doc, Element e, int keyindex, 
                                       String data ) {
        String tagKey = PLKeyTable.findKey( keyindex );
        if ( tagKey == null ) {
            return null;
        }
        Element tag = doc.createElement( tagKey );
        if ( data == null ) {
            tag.appendChild( doc.createTextNode( "\n"));
        } else {
            tag.appendChild( doc.createTextNode( data ));
        }
        e.appendChild( tag );
        e.appendChild( doc.createTextNode("\n"));
        return tag;
    }

    // add an element with attribute
    private static Element addElement( Document doc, Element e, int keyindex,
                                       String data, String attr ) {
        // The element is added first, then the type attribute is set on it.
        Element tag = addElement( doc, e, keyindex, data );
        PLWriteXML.addXMLAttribute( tag, PLKeyTable.PLIST_KEY_TYPE, attr );
        return tag;
    }

};
