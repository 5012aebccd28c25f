/*
 * Holds one plan list for the price-list loader, filled from an XML element through
 * parsePlanListData or from a plan-list FList through the constructor. It is written out again
 * either as a /group/plan_list entry appended to an FList's plan-lists array through addFlist, or
 * as an XML element through addToXMLDocument. In batch mode the plan names and codes come from
 * member object ids and live in a separate pair of lists, and addToXMLDocument reads from that
 * pair. Errors are reported through LoadPriceList messages, and the int-returning methods report
 * failure as a value of zero or below.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldMembers;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldObject;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPlanListCode;
import com.portal.pcm.fields.FldPlanLists;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldStatus;
import com.portal.pcm.fields.FldTypeStr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWPlanListData
{
    /**
     * Used as the type string until a type attribute or an FList FldTypeStr replaces it, so
     * validObject's type check passes unless a null is read in.
     */
    private static final String DEFAULT_TYPE = "new";

    //default to active
    private static final int DEFAULT_STATUS=10100; 

    private String m_name;
    private String m_code;
    private String m_descr;
    private String m_typestr;
    private int m_status;

    /**
     * Filled by XML parsing and by the constructor's FldPlan path, and read by addFlist and by
     * non-batch addToXMLDocument.
     */
    private Vector m_planNames;
    private Vector m_planCodes;
    
    /**
     * Filled only by the constructor's batch-mode FldMembers path, and read only when
     * addToXMLDocument runs in batch mode.
     */
    private List<String> planNames;
    private List<String> planCodes;
    /**
     * Leaves only the defaults from init, so parsePlanListData is expected to fill the fields
     * afterwards.
     */
    PLRWPlanListData()
    {
	init();

    }
    /**
     * Copies whichever fields the FList carries; absent fields keep init's defaults, and a read
     * failure leaves the fields read so far in place.
     */
    PLRWPlanListData(FList in_flist)
    {

	init();

	try
	{

	    if(in_flist.hasField(FldName.getInst())){

		m_name = (String) in_flist.get(FldName.getInst());
		
	    }
	    //code
	    if(in_flist.hasField(FldPlanListCode.getInst())){

		// The code may sit inside a FldPlanListCode substruct or directly in FldCode; the
		// substruct wins when both are present.
		FList planlistcode = (FList) in_flist.get(FldPlanListCode.getInst());
				
		if(planlistcode.hasField(FldCode.getInst())){
		    m_code = (String) planlistcode.get(FldCode.getInst());
		}
	    } else if(in_flist.hasField(FldCode.getInst())){
		// addFlist, and so the flist text form, keeps the code in FldCode.
		m_code = (String) in_flist.get(FldCode.getInst());
	    }
	    
	    //descr
	    if(in_flist.hasField(FldDescr.getInst())){
		m_descr = (String) in_flist.get(FldDescr.getInst());
	    }

	    if(in_flist.hasField(FldTypeStr.getInst())){
		m_typestr = (String) in_flist.get(FldTypeStr.getInst());
	    }

	    if(in_flist.hasField(FldStatus.getInst())){
		m_status = ((Integer) in_flist.get(FldStatus.getInst())).intValue();
	    }
	    SparseArray p_array=null;
	    Integer p_index;
	    FList planFlist;
	    Enumeration en=null;
	    // A FldPlan array takes precedence, and the FldMembers path is tried only when it is
	    // absent and batch mode is on.
	    if(in_flist.hasField(FldPlan.getInst())){
		String planName;
		String planCode;
		p_array = (SparseArray)in_flist.get(FldPlan.getInst());
		en = p_array.getKeyEnumerator();

		while(en.hasMoreElements()){
		    p_index = (Integer) en.nextElement();
		    planFlist = p_array.elementAt(p_index);
		    //Name
		    if(planFlist.hasField(FldName.getInst())){
			planName = (String) planFlist.get(FldName.getInst());
			// Names are added for every plan that has one, while codes skip null or empty values,
			// so the two vectors can end up with different lengths.
			m_planNames.addElement(planName);
		    }
		    //code
		    if(planFlist.hasField(FldCode.getInst())){
			planCode = (String) planFlist.get(FldCode.getInst());
			if(planCode!=null && planCode.length()>0)
			    m_planCodes.addElement(planCode);
		    }
		}
	    } else if(in_flist.hasField(FldMembers.getInst())&& PLUtil.isBatchMode()) {

		// In batch mode the plans are resolved from the member object poids.
		String planName;
		String planCode;
		FList member;
		Enumeration enumeration=in_flist.get(FldMembers.getInst()).elements();
		while(enumeration.hasMoreElements())
		{
		    member=(FList)enumeration.nextElement();
		    if(member.hasField(FldObject.getInst()))
		    {
			Poid memberPoid=(Poid)member.get(FldObject.getInst());
			// Each member's object id is resolved to a plan name through PLPlanBatchHandler.
			planName = PLPlanBatchHandler.getPlanName(memberPoid.getId()); 
			planNames.add(planName);
			
			//code
		    	if(m_code!=null && m_code.length()>0){
			   // Codes are collected only when the plan list itself has a code, which relies on
			   // m_code being read above before this loop.
			   planCode=PLPlanBatchHandler.getPlanCode(memberPoid.getId());
			   if(planCode!=null && planCode.length()>0)
			   {
			   	planCodes.add(planCode);
			   }
			}
		    }
		}
	    }

	}
	catch (EBufException e)
	{
	    // The exception is not rethrown, so the caller gets an object holding only the fields read
	    // before the failure.
	    LoadPriceList.createErrMessage("planlist.err.create.flist.fail");
	    appendPlanListName();
	}

    }

    /**
     * Shared by both constructors so that the collections are never null and the type and status
     * always start from their defaults.
     */
    private void init()
    {
	m_typestr = DEFAULT_TYPE;
	m_status = DEFAULT_STATUS;
	m_planNames = new Vector();
	planNames = new ArrayList<String>();
	m_planCodes = new Vector();
	planCodes = new ArrayList<String>();
    }

    private void appendPlanListName()
    {
	LoadPriceList.appendErrMessage("planlist.string",  ": " + m_name);
	
    }

    /**
     * Returns 0 for a null node or name; any node name other than the plan-list key is ignored and
     * returns 1.
     */
    int parsePlanListData( Node in_node,
			   int in_indent)
    {
        int return_value = 1;
	int length;
	
	if ( in_node == null )
	    return ( 0 );
	
        if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
	{
	    PLReadXML.dumpNodeInfo(in_node, in_indent);
	}

	String node_name = in_node.getNodeName();
	if ( node_name == null )
	    return ( 0 );
	// The node name, based on the element tag, determines how
	// the node is parsed.
	switch (PLKeyTable.findValue(node_name))
	{
	    case PLKeyTable.PLIST_KEY_PLAN_LISTS :	//plan list element
		// Attributes are read before child elements, so the type and status are set before the
		// name is parsed and echoed in the verbose message.
		return_value = parsePlanListAttr(in_node, in_indent);
		if (return_value <= 0) {
		    appendPlanListName();
		    return return_value;
		}

		if (in_node.hasChildNodes())
		{
		    NodeList children = in_node.getChildNodes();
		    length = children.getLength();
		    for (int i = 0; i < length; i++)
		    {
			// Stops at the first child that returns zero or less and appends the plan list name to
			// the error message.
			return_value = parsePlanListNode(children.item (i), in_indent);
			if (return_value <= 0) {
			    appendPlanListName();
			    return return_value;
			}
		    }
		}
		break;
	}
	return ( return_value );
    }

    /**
     * parse the plan list attributes
     */
    private int parsePlanListAttr(Node in_node,
				  int in_indent)
    {
	int return_value=0;
	int i, length;
	return_value=1;

	NamedNodeMap node_map=in_node.getAttributes();
	if(node_map!=null)
	{
	    length=node_map.getLength();
	    for(i=0;i<length;i++){
		// Attributes pass through the same dispatcher as child elements, one level deeper, so type
		// and status attributes reach the matching cases there.
		return_value=parsePlanListNode(node_map.item(i), in_indent+1);
		if(return_value<=0) 
		    return return_value;
	    }
	}
	return return_value;
	
    }

    /**
     * parse the plan list nodes
     */
    private int parsePlanListNode(Node in_node, int in_indent)
    {
	// Stays 1 for every non-null node, including unknown tags and duplicates, so only a null node
	// stops the caller's loop.
	int returnvalue=1;
	if(in_node==null)
	    return 0;

	if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
	    PLReadXML.dumpNodeInfo(in_node, in_indent);

	String nodename = in_node.getNodeName();
	String node_value;
	if(nodename!=null)
	{
	    switch(PLKeyTable.findValue(in_node.getNodeName())){
		case PLKeyTable.PLIST_KEY_PLAN_LIST_NAME: //plan list name
		    // Element values are read through getPriceListNodeValue, while type and status below
		    // use getNodeValue because they arrive as attributes.
		    m_name = PLReadXML.getPriceListNodeValue(in_node);

		    if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON){
			LoadPriceList.printMessage("planlist.read.planlist", 
						   m_name + "/" + m_typestr);
		    
		    }
		    break;
		case PLKeyTable.PLIST_KEY_PLAN_LIST_CODE: //plan list code
		    m_code = PLReadXML.getPriceListNodeValue(in_node);
		    break;
		default:
		    // The default type is for unknown tags that are reached.
		    if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP){

			PLReadXML.dumpUnknownTagNode(in_node);
		    }
		    break;
		case PLKeyTable.PLIST_KEY_DESCRIPTION: //description
		    m_descr = PLReadXML.getPriceListNodeValue(in_node);
		    break;
		case PLKeyTable.PLIST_KEY_TYPE: //type
		    m_typestr = in_node.getNodeValue();
		    break;
		case PLKeyTable.PLIST_KEY_STATUS: //status
		    // Any value other than "active" maps to 10102, for example "inactive" or a misspelt
		    // "Active".
		    if(in_node.getNodeValue().equals("active"))
			m_status = 10100;
		    else m_status = 10102;
		    break;
		case PLKeyTable.PLIST_KEY_PLAN_NAME: //plan name
		    node_value = PLReadXML.getPriceListNodeValue(in_node);
		//plan names must be unique within the plan list
		    if(m_planNames.contains(node_value)){
			LoadPriceList.createErrMessage("planlist.err.plan.existed");
		    }else{
			m_planNames.addElement(node_value);
		    }
		    break;
		case PLKeyTable.PLIST_KEY_PLAN_CODE: //plan code
		    node_value = PLReadXML.getPriceListNodeValue(in_node);
		    if(m_planCodes.contains(node_value)){
			LoadPriceList.createErrMessage("planlist.err.plan.existed");
		    }else{
			m_planCodes.addElement(node_value);
		    }
		    break;
		case PLKeyTable.PLIST_KEY_XMLTEXT: //comment
		    break;

	    }

	}

	return returnvalue;
    }

    //returns an error code if invalid, or 1 if valid
    private int validObject(FList in_flist)
    {
	SparseArray array =null;
	FList plan_list_fl =null;
	Enumeration en;
	String the_name;
	String the_type_string = null;
	int the_count=0;

	try{
	
	    if ( m_name==null) {
		LoadPriceList.createErrMessage( "planlist.err.require.name");
		return -1;
	    }
	    if (m_typestr==null){
		LoadPriceList.createErrMessage( "planlist.err.require.type");
		return -1;
	    }
	    // Counts entries already in the target array with the same name and type string; a plan
	    // list with the same name but a different type is not counted.
	    if (in_flist.hasField(FldPlanLists.getInst())) {
		array = (SparseArray)in_flist.get(FldPlanLists.getInst());
		en = array.getValueEnumerator();
		while(en.hasMoreElements()){
		    plan_list_fl = (FList)en.nextElement();
		    if(plan_list_fl.hasField(FldName.getInst())){
			the_name = (String)plan_list_fl.get(FldName.getInst());
			the_type_string = (String)plan_list_fl.get(FldTypeStr.getInst());
			if(the_name.equals(m_name)&&the_type_string.equals(m_typestr))
			    the_count++;
		    }
		}
		       
	    }
	} catch(EBufException ebe){
	    LoadPriceList.createErrMessage( "planlist.err.valid.failure",m_name);
	    return -1;
	}

	// The plan list is not in the flist yet, so any matching entry is a duplicate.
	if(the_count>0){
	  // A plan list with the same name and type has already been defined.
	    LoadPriceList.createErrMessage( "planlist.err.objname.existed",m_name);
	    return -1;
	}
	return 1;
    }
    
    // This method is used to add its node to FList
    int addFlist(FList in_flist)
	throws EBufException, IOException
    {
	int returnvalue=1;
	FList tmp_plan_list_fl=null;
	int index=0;
	SparseArray planlistsarray=null;

	// On validation failure, in_flist is returned untouched.
	returnvalue = validObject(in_flist);

	if(returnvalue <=0) {
	    appendPlanListName();
	    return returnvalue;
	}

	try{
	    tmp_plan_list_fl = new FList();
	    Poid new_planlist_poid;
	    long db_no = LoadPriceList.getDB();

	    // Id -1 in the configured database with type /group/plan_list marks the entry as an object
	    // still to be created.
	    new_planlist_poid = new Poid(db_no,
		     -1L,
		     "/group/plan_list");
	    tmp_plan_list_fl.set(FldPoid.getInst(), new_planlist_poid);
	    tmp_plan_list_fl.set(FldName.getInst(),m_name);

	    if(m_code!=null&&m_code.length()>0)
		tmp_plan_list_fl.set(FldCode.getInst(),m_code);

	    if(m_descr!=null&&m_descr.length()>0)
		tmp_plan_list_fl.set(FldDescr.getInst(),m_descr);

	    tmp_plan_list_fl.set(FldTypeStr.getInst(),m_typestr);
	    tmp_plan_list_fl.set(FldStatus.getInst(),m_status);

	    index = 0;

	    FList planFList;
	    SparseArray array;
	    String planName;
	    Enumeration enu_name=m_planNames.elements();

	    // Plans are numbered from 0 in the order they were parsed, and FldPlan is set only when at
	    // least one name exists.
	    array = new SparseArray();
	    while(enu_name.hasMoreElements()){
		planFList=new FList();
		planName =(String) enu_name.nextElement();
		planFList.set(FldName.getInst(), planName); 
		if(m_code!=null&&m_code.length()>0)
		{
		    planFList.set(FldCode.getInst(), planName); 
		}
		array.add(index,planFList);
		index++;
	    }

	    if(index>0)
		tmp_plan_list_fl.set(FldPlan.getInst(),array);

	    if(in_flist.hasField(FldPlanLists.getInst())){
		planlistsarray =(SparseArray) in_flist.get(FldPlanLists.getInst());
		// Appends after the existing entries: an array holding entries 0 and 1 has size 2, so this
		// plan list goes in at index 2.
		index = planlistsarray.getSize();
	    }else {
		planlistsarray = new SparseArray();
		index =0;
	    }

	    planlistsarray.add(index,tmp_plan_list_fl);

	    // Setting the array back makes sure the field exists when in_flist had no plan lists
	    // before.
	    in_flist.set(FldPlanLists.getInst(),planlistsarray);


	}catch(EBufException e){
	    LoadPriceList.createErrMessage( "planlist.err.create.flist.fail");
	    appendPlanListName();
	    DefaultLog.log(2,"Can not create planlist flist"+m_name+e.toString());
	    throw e; 
	}
	return 1;
    }

    /**
     * Adds an element to the xml document.
     *
     * @param in_doc -- the document object
     * @param in_parent -- the parent element, used to append nodes
     */
    int addToXMLDocument(Document in_doc,
			 Element in_parent)
    {
	int return_val = 1;
	Element plan_list_dom=null;

	// Returns 0 without writing anything when the key table has no element name for plan lists.
	String plan_elem_name = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_PLAN_LISTS);

	if(plan_elem_name!= null){
	    if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON){
		LoadPriceList.printMessage("planlist.write.planlist", 
					   m_name + "/" + m_typestr);
	    }
	    plan_list_dom = in_doc.createElement(plan_elem_name);

	    // Writes 10100 as "active" and any other status as "inactive", which parsing reads back as
	    // 10102.
	    if(m_status==10100){
		PLWriteXML.addXMLAttribute(plan_list_dom, 
				      PLKeyTable.PLIST_KEY_STATUS,
				      "active");
	    }else{
		PLWriteXML.addXMLAttribute(plan_list_dom, 
				      PLKeyTable.PLIST_KEY_STATUS,
				      "inactive");
	    }
	    PLWriteXML.addXMLAttribute( plan_list_dom, PLKeyTable.PLIST_KEY_TYPE,
			      m_typestr);
	    
	    //Always wrap a new line
	    plan_list_dom.appendChild(in_doc.createTextNode("\n"));
	    // The element is attached to the parent before its children are added, followed by a
	    // newline text node that separates it from the next sibling.
	    in_parent.appendChild(plan_list_dom);
	    in_parent.appendChild(in_doc.createTextNode("\n"));

	    PLWriteXML.addXMLElement(plan_list_dom,
			   PLKeyTable.PLIST_KEY_PLAN_LIST_NAME,
			   m_name);
	    if(m_code!=null&&m_code.length()>0)
		PLWriteXML.addXMLElement(plan_list_dom,
			   PLKeyTable.PLIST_KEY_PLAN_LIST_CODE,
			   m_code);
	    if(m_descr!=null&&m_descr.length()>0)
		PLWriteXML.addXMLElement(plan_list_dom,
			   PLKeyTable.PLIST_KEY_DESCRIPTION,
			   m_descr);

	    Iterator it=null;
	    Iterator it_code=null;
	    // In batch mode the lists filled from member ids replace the parsed vectors as the source.
	    if(PLUtil.isBatchMode())
	    	it=planNames.iterator();
	    else
	    	it=m_planNames.iterator();
		
	    // When the plan list has a code, plan codes rather than names are written, each under the
	    // plan-name key.
	    if(m_code!=null&&m_code.length()>0)
	    {
		if(PLUtil.isBatchMode())
	    		it_code=planCodes.iterator();
		else
	    		it_code=m_planCodes.iterator();
		while(it_code.hasNext())
		{
		    PLWriteXML.addXMLElement(plan_list_dom,PLKeyTable.PLIST_KEY_PLAN_NAME,
    						 (String)it_code.next());
		}
	    }
	    else
	    {
		while(it.hasNext())
		{
		    PLWriteXML.addXMLElement(plan_list_dom,PLKeyTable.PLIST_KEY_PLAN_NAME,
    						 (String)it.next());
		}
    	    }
	}
	else
	    return_val = 0;
	return return_val;

    }
}
