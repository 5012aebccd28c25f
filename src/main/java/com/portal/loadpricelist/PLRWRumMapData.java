package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldRumList;
import com.portal.pcm.fields.FldRumMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 *	<code>PLRWRumMapData</code> was used to handle rum map information.
 *
 */
class PLRWRumMapData
{
    /**
     * rum map event type
     */
    private String  m_event_type;

    /**
     *  <code>ArrayList</code> contained rum list data object.
     */
    private ArrayList m_rumList;

	
	/**
	 *	<code>PLRWRumMapData</code> default construct.
	 */
	PLRWRumMapData()
	{
	    init();
	}

	/**
	 *	<code>PLRWRumMapData</code> contructed from FList.
	 *  @param flist the flist maybe used.
	 */
    PLRWRumMapData(FList flist)
    {
	    // init() runs first so m_rumList exists even if the FList has no rum list or a read fails
	    // part way. On failure the object keeps whatever was read before it.
	    init();

	    SparseArray sa = null;
	    FList temp_flist = null;
	    try
	    {
		if (flist.hasField(FldEventType.getInst()))
	            m_event_type = (String)(flist.get(FldEventType.getInst()));

		if (flist.hasField(FldRumList.getInst()))
		{
		    sa = (SparseArray) (flist.get(FldRumList.getInst()));
		    PLRWRumListData rumListData;

	    	    // Walks the rum list array by its keys rather than by 0..size-1, because
	    	    // SparseArray element ids need not be contiguous. Each element becomes one
	    	    // PLRWRumListData, in key enumeration order.
	    	    Enumeration e = sa.getKeyEnumerator();
	    	    for(; e.hasMoreElements();)
		    {
			    temp_flist = sa.elementAt((Integer)(e.nextElement()));
	    		    rumListData = new PLRWRumListData(temp_flist);
	    		    m_rumList.add(rumListData);
		    }
		}
	    }
	    catch (EBufException e)
            {
	            // The EBufException is not rethrown. The message is recorded with the event type
	            // read so far, and construction completes with partial data.
	            LoadPriceList.createErrMessage("rummap.err.construct.create.fail");
	            appendRumMapEventType();
                    DefaultLog.log(2,
					"Can not init rum map flist" + e.toString());
            }
	}
	
    /**
     *	<p>Parse rummap data in XML file. </p>
     *
     *	@param node the current node in priceList xml file.
     *	@param indent the flag for the indent when printed out.
     *	@return the error code, the number of node parsed. 0 for
     *				error, -1 for error finished parsing from file.
     */	
	int parseRumMapData(Node node, int indent)
	{
	    int nodecount = 1;

	    String tag = null;

	    if (node == null)
		    return 0;

	    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		    PLReadXML.dumpNodeInfo(node, indent);

	    tag = node.getNodeName();
	    if (tag == null)
		    return 0;

	    // 220 is the rum map key
	    if (PLKeyTable.findValue(tag) == PLKeyTable.PLIST_KEY_RUM_MAPS)
	    {
		if (node.hasChildNodes())
		{
			// get all children
			NodeList children = node.getChildNodes();
			int num = children.getLength();
			for (int i = 0; i < num; i++)
			{
				// The first child that returns 0 or -1 stops the loop, and that code is returned
				// unchanged. Otherwise the last child's result is returned.
				nodecount = parseRumMapNode(children.item(i), indent);
				if (nodecount <= 0)
				{
					return nodecount;
				}
			}
		}
	    }
	    
	    // A node whose tag is not the rum map key, or that has no children, still returns 1.
	    return nodecount;
	}
	
    /*
     *	<p>Add rum map flist</p>
     *
     *	@param flist the parent flist
     *	@return error code; 0 for error, -1 for error terminates 
     *                    		              parsing from file.
     *	@exception EBufException error generating FIST data.
     */
	int addFlist(FList flist)
		throws EBufException, IOException
	{
	    FList temp_flist = null;

	    int err = 1;

	    // Validation runs before anything is built, so an invalid map adds nothing to flist.
	    err = validObject(flist);
	    if (err <= 0)
		return err;

	    try
	    {
		temp_flist = new FList();
		temp_flist.set(FldEventType.getInst(), m_event_type);
		int size = m_rumList.size();
		for (int i = 0; i < size; i++)
		{
		    // A failing rum list returns before temp_flist is attached, leaving flist unchanged.
		    err = ((PLRWRumListData) m_rumList.get(i)).addFlist(temp_flist);

		    if (err <= 0)
			return err;
		}
		int count = 0;
		SparseArray rmMapArray = null;
		if (flist.hasField(FldRumMap.getInst()))
		{
		    rmMapArray = (SparseArray) (flist.get(FldRumMap.getInst()));
		    count = rmMapArray.getSize();
		}
		else
		    rmMapArray = new SparseArray();

		// The new map goes at index size: with elements 0 and 1 already present, it is added as
		// element 2.
		rmMapArray.add(count, temp_flist);
		flist.set(FldRumMap.getInst(), rmMapArray);
	    }
	    catch (EBufException e)
	    {
		    LoadPriceList.createErrMessage("rummap.err.create.flist.fail");
		    appendRumMapEventType();
		    DefaultLog.log(2,
			     "Can not create rum map flist" + e.toString());
		    // Rethrown after recording the message, so the caller sees the failure.
		    throw e;
	    }

	    return err;
	}
	
    /**
     *	<p>add rum map data to an XML document.</p>
     *
     *	@param document The XML document.
     *	@param node The root Element.
     *	@return error code; 0 for error, -1 for error terminates 
     *				parsing from file.
     */ 
    int addToXMLDocument(Document document, Element node)
    {
	String tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_RUM_MAPS);
	int err = 1;

	if (tag == null)
	    return 0;

	if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
	{
	    LoadPriceList.printMessage("rummap.event.type", m_event_type);
	}

	Element rumMapNode = document.createElement(tag);
	rumMapNode.appendChild(document.createTextNode("\n"));

	// The rum map element is attached before the event type is checked. A missing event type
	// therefore returns -1 with the element already in the document.
	node.appendChild(rumMapNode);
	node.appendChild(document.createTextNode("\n"));

	// add Event Type
	if (m_event_type == null || m_event_type.length() == 0)
	{
	    LoadPriceList.createErrMessage("rummap.err.require.event.type");

	    appendRumMapEventType();
	    return -1;
	}
	// Written under the same key that parseRumMapNode reads as the event type.
	PLWriteXML.addXMLElement(rumMapNode, PLKeyTable.PLIST_KEY_EVENT_TYPE,
						m_event_type);

	// create XML Node from rum list data
	int size = m_rumList.size();
	for (int i = 0; i < size; i++)
	{
	    err = ((PLRWRumListData) m_rumList.get(i))
					.addToXMLDocument(document, rumMapNode);

	    if (err <= 0)
	    {
		return err;
	    }
	}
	return err;
    }
	
    /*
     * <p>Init all class members.</p>
     */
    private void init()
    {
	m_event_type = null;
	m_rumList = new ArrayList();
    }
    
    private void appendRumMapEventType()
    {
	    LoadPriceList.appendErrMessage("rummap.event.type",
                                                    ": " + m_event_type);
    }

    /*
     * <p>Parse rummap data node.</p>
     *
     * @param node Xml node
     * @param indent indent value
     * @return error code. 0 for error, -1 for error  terminates
     *                             parsing from file.
     */
    private int parseRumMapNode(Node node, int indent)
    {
	    int err = 1;
	    PLRWRumListData rumList = null;

	    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		    PLReadXML.dumpNodeInfo(node, indent);

	    String nodeName = node.getNodeName();
	    if (nodeName == null)
	    {
		    // A nameless node is skipped and counts as success.
		    return err;
	    }
	    
	    int key = PLKeyTable.findValue(nodeName);
	    switch (key)
	    {
	    case PLKeyTable.PLIST_KEY_EVENT_TYPE:
		    // event type
		    m_event_type = PLReadXML.getPriceListNodeValue(node);
		    break;
	    case PLKeyTable.PLIST_KEY_RUM_LIST:
		    // rum list
		    rumList = new PLRWRumListData();
		    // A rum list is kept only if it parsed without error.
		    err = rumList.parseRumListData(node, indent+1);
		    if (err <= 0)
			    return err;
		    m_rumList.add(rumList);
		    break;
	    default:
		    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			    PLReadXML.dumpUnknownTagNode(node);
		    break;
	    }

	    return err;
    }

    /*
     * <p>Valid the current object for existence of some field.</p>
     *
     * @return error code. 0 for error, -1 for error  terminates
     *                       parsing from file.
     */
    private int validObject(FList flist)
    {
	    if ((m_event_type == null) || (m_event_type.length() == 0))
	    {
		    LoadPriceList.createErrMessage("rummap.err.require.event.type");
		    return 0;
	    }
	
	    // Returns 0 without creating an error message of its own.
	    if (!PLReadXML.isValidEventType(m_event_type))
	    {
		    return 0;
	    }
	
	    if (m_rumList.isEmpty())
	    {
		    LoadPriceList.createErrMessage("rummap.err.require.rumlist");
		    return 0;
	    }

	    return 1;
    }

}
