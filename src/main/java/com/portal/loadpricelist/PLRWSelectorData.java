package com.portal.loadpricelist;

import com.portal.pcm.ByteBuffer;
import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldColumns;
import com.portal.pcm.fields.FldSelector;
import com.portal.pcm.fields.FldValueRanges;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 *	<code>PLRWSelectorData </code> was used to handle selector data  
 *		information.
 *
 */
class PLRWSelectorData
{

    /**
     * vector of column information.
     */
    private Vector m_Columns;

    /**
     * vector of valueRange information.
     */
    private Vector m_valueRanges;

    /**
     *	<code>PLRWSelectorData</code> default constructor.
     */    
    PLRWSelectorData()
    {
	    init();
    }

    /**
     *	<code>PLRWSelectorData</code> constructor constructed from FList.
     *  @param flist the flist maybe used.
     *	@param ratePlanVector the rateplan vector from earlier parsed
     *				rateplanset.
     */
    PLRWSelectorData(FList flist, Vector[] ratePlanVector ,SparseArray intervalSet)
    {
	    // init() runs first so both vectors exist even if the FList has neither columns nor value
	    // ranges.
	    init();

	    SparseArray sa = null;
	    FList temp_flist = null;

	    try
	    {
		    boolean found;
		    if (flist.hasField(FldColumns.getInst()))
		    {
			    sa = (SparseArray) (flist.get(FldColumns.getInst()));
			    PLRWColumnData columnData;

			    Enumeration e = sa.getKeyEnumerator();
			    while(e.hasMoreElements())
			    {
				    temp_flist = (FList)sa.elementAt((Integer)(e.nextElement()));
				    columnData = new PLRWColumnData(temp_flist);
				    m_Columns.addElement(columnData);
			    }
		    }
		    if (flist.hasField(FldValueRanges.getInst()))
		    {
			    sa = (SparseArray) (flist.get(FldValueRanges.getInst()));
			    PLRWValueRangeData valueRangeData;
			    
			    PLRWRatePlanData  ratePlanData, otherRatePlanData;
			    String    ratePlan_1, ratePlan_2;

			    Enumeration e = sa.getKeyEnumerator();
			    while(e.hasMoreElements())
			    {
				    // Each value range gets a fresh pair of vectors, which its constructor may
				    // fill. Only tempRatePlan[0] is read afterwards.
				    Vector[] tempRatePlan = new Vector[2];
				    tempRatePlan[0] = new Vector();
				    tempRatePlan[1] = new Vector();
				    temp_flist = (FList)sa.elementAt((Integer)(e.nextElement()));
				    // intervalSet is passed through to every value range unchanged.
				    valueRangeData = new PLRWValueRangeData(temp_flist, tempRatePlan , intervalSet);
				    
				    m_valueRanges.addElement(valueRangeData);

				    Enumeration e1,e2;
				    int currency_1,currency_2;

				    // check the rateplanset data and for the same selector
				    // add them to the group.
				    for(e1 = tempRatePlan[0].elements(); e1.hasMoreElements();) 
				    {
					    found = false;
					    ratePlanData = (PLRWRatePlanData)(e1.nextElement());
					    ratePlan_1 = ratePlanData.getRatePlanName();
					    currency_1 = ratePlanData.getRatePlanCurrency();

					    for(e2 = ratePlanVector[0].elements(); e2.hasMoreElements();) 
					    {
						    otherRatePlanData = (PLRWRatePlanData)(e2.nextElement());
						    ratePlan_2  = otherRatePlanData.getRatePlanName();
						    currency_2 = otherRatePlanData.getRatePlanCurrency();
						    // A plan with a null name never matches, so it is always added, even
						    // if it repeats.
						    if (ratePlan_1 != null &&
							ratePlan_2	!= null)
						    {
							    if (ratePlan_1.equals(ratePlan_2) &&
								    currency_1 == currency_2 )
							    {
								    found = true;
								    break;
							    }
							}
					    }
					 if (found == false)
						 ratePlanVector[0].addElement(ratePlanData);

				    }
			    }
		    }
	    }
	    catch (EBufException e)
	    {
		    // Not logged or rethrown. The selector keeps the columns and ranges read before the
		    // failure.
		    LoadPriceList.createErrMessage("selector.err.construct.create.fail");
		    appendSelector();
	    }
    }
	
    /*
     * <p>Init all class members.</p>
     */
    private void init()
    {
	    m_Columns = new Vector();
	    m_valueRanges = new Vector();
    }

    private void appendSelector()
    {
	    LoadPriceList.appendErrMessage("selector.string");
    }

    /**
     *	<p>Parse selector data in XML file. </p>
     *
     *	@param node the current node in priceList xml file.
     *	@param indent the flag for the indent when printed out.
     *	@return the error code, the number of node parsed. 0 for
     *				error, -1 for error finished parsing from
     *				file.
     */
    int parseSelectorData(Node node, int indent)
    {
	    int nodeCount = 1;

	    String nodeName = null;

	    if (node == null)
		    return 0;

	    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		PLReadXML.dumpNodeInfo(node, indent);

	    nodeName = node.getNodeName();
	    if (nodeName == null)
		    return 0;
	
	    // 72 is the selector key
	    if (PLKeyTable.findValue(nodeName) == PLKeyTable.PLIST_KEY_SELECTOR)
	    {
		    // Attributes go through the same dispatch as child elements and are handled first. A
		    // failure in them skips all children.
		    nodeCount = parseSelectorAttr(node, indent);
		    if (nodeCount <= 0)
		    {
			    appendSelector();
			    return nodeCount;
		    }

		    if (node.hasChildNodes())
		    {
			    NodeList children = node.getChildNodes();
			    int nodeNum = children.getLength();

			    for (int i = 0; i < nodeNum; i++)
			    {
				    nodeCount = parseSelectorNode(children.item(i), indent);
				    if (nodeCount <= 0)
				    {
					    appendSelector();
					    // Breaks rather than returns, but the failing code still reaches the final
					    // return.
					    break;
				    }
			    }
		    }
	    }

	return nodeCount;
    }
	
    /*
     *	<p>Parse selector attribute in the XML, for pcm selector
     *		attribute can appears as XML node, so I
     *		parse it separatly. </p>
     *
     *	@param node the current node in priceList xml file.
     *	@param indent the flag for the indent when printed out.
     *	@return the error code, the number of node parsed. 0 for
     *				error, -1 for when tries to finish parsing.
     */
    private int parseSelectorAttr(Node node, int indent)
    {
	    int err = 1;
	    NamedNodeMap selectorAttr = null;

	    selectorAttr = node.getAttributes();
	    if (selectorAttr != null)
	    {
		    int num = selectorAttr.getLength();

		    for (int i = 0; i < num; i++)
		    {
			    // Attributes are parsed one indent level deeper than child nodes.
			    err = parseSelectorNode(selectorAttr.item(i), indent+1);

			    if (err <= 0)
				    return err;
		    }
	    }

	    return err;
    }
	
    /*
     *	<p>Parse selector XML node tree and generate PCM compatible
     *		structure.</p>
     *
     *	@param node the current node in priceList xml file.
     *	@param indent the flag for the indent when printed out.
     *	@return the error code, the number of node parsed. 0 for
     *				error, -1 for error finished parsing from
     *				fle.
     */	
    private int parseSelectorNode(Node node, int indent)
    {
	    int err = 1;

	    PLRWColumnData column = null;
	    PLRWValueRangeData valueRange = null;

	    if (node == null)
		    return 0;

	    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		PLReadXML.dumpNodeInfo(node, indent);

	    String nodeName = node.getNodeName();
	    if (nodeName == null)
	    {
		    return err;
	    }
	
	    int key = PLKeyTable.findValue(nodeName);
	    switch (key)
	    {
	    case PLKeyTable.PLIST_KEY_COLUMNS:
		    // column
		    column = new PLRWColumnData();
		    err = column.parseColumnData(node, indent+1);
		    if (err <= 0)
			    return err;
		    m_Columns.addElement(column);
		    break;
	    case PLKeyTable.PLIST_KEY_VALUE_RANGES:
		    // value range
		    valueRange = new PLRWValueRangeData();
		    err = valueRange.parseValueRangeData(node, indent+1);
		    if (err <= 0)
			    return err;
		    m_valueRanges.addElement(valueRange);
		    break;
	    default:
		    // Unknown tags are ignored and count as success.
		    break;
	    }

	    return err;
    }
    
    /*
     *	@param flist the parent flist, and it will add the PCM data 
     *			into this.
     */
    int addFlist(FList flist)
	    throws EBufException, IOException
    {
	    // With no columns and no value ranges, the loops never run. The selector is still stored
	    // and 0 is returned.
	    int err = 0;

	    ByteBuffer objByBuff = null;
	    FList temp_flist = null;
	    try
	    {
		    temp_flist = new FList();

		    Enumeration e1;
		    // add columns and value ranges together
		    for(e1 = m_Columns.elements(); e1.hasMoreElements();)
		    {
			    err = ((PLRWColumnData)(e1.nextElement())).addFlist(temp_flist);
			    if (err <= 0)
			    {
				    appendSelector();
				    return err;
			    }
		    }
		    for(e1 = m_valueRanges.elements(); e1.hasMoreElements();)
		    {
			    err = ((PLRWValueRangeData)(e1.nextElement()))
							    .addFlist(temp_flist);

			    if (err <= 0)
			    {
				    appendSelector();
				    return err;
			    }
		    }



		    String selectorString = null;
		    // FldSelector stores the text of the whole temporary FList, not the FList itself.
		    // getBytes("UTF-8") can throw UnsupportedEncodingException, an IOException, which is
		    // why this method declares IOException.
		    selectorString = temp_flist.toString();
		
                    // the selector is stored as a null-terminated UTF-8 string
                    byte[] data = (new StringBuffer(selectorString).append("\0")).toString().getBytes("UTF-8");

		    objByBuff = new ByteBuffer();
		    objByBuff.setBytes(data);
		    flist.set(FldSelector.getInst(), objByBuff);

	    }
	    catch (EBufException e)
	    {
		    LoadPriceList.createErrMessage("selector.err.create.flist.fail");
		    appendSelector();
		    DefaultLog.log(2,
			     "Can not create selector flist" + e.toString());
		    // Rethrown after logging so the caller stops.
		    throw e;
	    }

	    return err;
    }

	/**
	 *	<p>Add selector data to an XML document.</p>
	 *
	 *	@param document the XML document.
	 *	@param node the parent node for the specific rateplan.
	 *	@return error code; 0 for error, -1 for error terminates 
	 *				parsing from file.
	 */ 
    int addToXMLDocument(Document document, Element node)
    {
	    String tag;
	    int err = 1;

	    tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_SELECTOR);
	    if (tag == null)
		    return 0;

	    Element selectorNode = document.createElement(tag);

	    selectorNode.appendChild(document.createTextNode("\n"));

	    // The selector element is attached before its children are written. A failing column or
	    // range leaves a partial element in the document.
	    node.appendChild(selectorNode);
	    node.appendChild(document.createTextNode("\n"));
	
	    // it can have multiple columns
	    Enumeration e;

	    for(e = m_Columns.elements();
				e.hasMoreElements();)
	    {
		    err = ((PLRWColumnData)(e.nextElement()))
				    .addToXMLDocument(document, selectorNode);

		    if (err <= 0)
		    {
			    appendSelector();
			    return err;
		    }
	    }

	    for(e = m_valueRanges.elements();
				    e.hasMoreElements();)
	    {
		    err = ((PLRWValueRangeData)(e.nextElement()))
				    .addToXMLDocument(document, selectorNode);
		    if (err <= 0)
		    {
			    appendSelector();
			    return err;
		    }
	    }

	    return err;
    }
	
}
