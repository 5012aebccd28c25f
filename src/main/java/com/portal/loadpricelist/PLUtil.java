/*
 * Selects price objects from a loaded price-list flist and packages them into request flists,
 * alongside helpers for XML time units, search flists, output file names, cached names and codes,
 * and batch handlers. doTranslateArgs reads a command argument string as an object type and an
 * optional name. It sends control to the matching per-type getter, then stamps the result with the
 * context user poid and the program name. Each getter copies either every element of one array
 * field or the first element whose name matches, and can mark them deleted. Shared static state is
 * the batch-mode flag and the handler map, which prepareHandlerMap must fill before getHandler is
 * used.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Field;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldBestPricing;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldDeletedFlag;
import com.portal.pcm.fields.FldDependencies;
import com.portal.pcm.fields.FldDependentName;
import com.portal.pcm.fields.FldDependentObj;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldFromName;
import com.portal.pcm.fields.FldFromObj;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOfferProfiles;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPlanLists;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldProgramName;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldSponsorships;
import com.portal.pcm.fields.FldTemplate;
import com.portal.pcm.fields.FldTransitions;
import com.portal.pcm.fields.FldTypeStr;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is a utility class providing methods and constants.
 *
 */
public class PLUtil {

    /**
     * Seconds per minute; VALUE_HOUR is 60 × 60 = 3600 and VALUE_DAY is 24 × 3600 = 86400, so all
     * three express a duration in seconds.
     */
    public static final int VALUE_MINUTE = 60;
    public static final int VALUE_HOUR = 3600;
    public static final int VALUE_DAY = 86400;
    /**
     * Appended as a text node after each element that addXMLUnitElement writes, so every unit
     * element ends up on its own line in the generated XML.
     */
    public static final String NEWLINE = "\n";

    /* Search related strings */
    private static final String SEARCH_OBJ_TYPE = "/search";
    private static final String ACCOUNT_OBJ_TYPE = "/account";

    /* File extension for the xml file */
    private static final String XML_FILE_EXTENSION = ".xml";
    
    /**
     * Set as the FldFlags value of every search flist built by prepFlist.
     */
    private static final int SRCH_DISTINCT = 0x100;

    /* we have a few types of price objects to be read and written */
    private static final int PLIST_TYPE_UNKNOWN             = 0;     // UNKNOWN type of price object
    /**
     * Codes returned by getPriceObjectType and switched on in doTranslateArgs; they are private to
     * this class, so only their being distinct matters here.
     */
    private static final int PLIST_TYPE_PLANLIST            = 1;     // it's a PLAN LIST
    private static final int PLIST_TYPE_PLAN                = 2;     // it's a PLAN
    private static final int PLIST_TYPE_DEAL                = 3;     // it's a DEAL
    private static final int PLIST_TYPE_PRODUCT             = 4;     // it's a PRODUCT
    private static final int PLIST_TYPE_DISCOUNT            = 5;     // it's a DISCOUNT
    private static final int PLIST_TYPE_DEPENDENCY          = 6;     // it's a DEPENDENT LIST
    private static final int PLIST_TYPE_TRANSITION          = 7;     // it's a TRANSITION LIST
    private static final int PLIST_TYPE_SPONSORSHIP         = 8;     // it's a SPONSORSHIP
    private static final int PLIST_TYPE_BESTPRICING         = 9;     // it's a BEST PRICING
    private static final int PLIST_TYPE_OFFERPROFILE        = 16;    // it's a OFFER PROFILE

    // field definitions
    private static final FldPlanLists     fldPlanListsInst     = FldPlanLists.getInst();
    /**
     * Field descriptors are fetched once through getInst and reused by every getter below to test,
     * read and set array fields on flists.
     */
    private static final FldPlan          fldPlansInst         = FldPlan.getInst();
    private static final FldBestPricing   fldBestPricingInst   = FldBestPricing.getInst();
    private static final FldDeals         fldDealsInst         = FldDeals.getInst();
    private static final FldProducts      fldProductsInst      = FldProducts.getInst();
    private static final FldDiscounts     fldDiscountsInst     = FldDiscounts.getInst();
    private static final FldDeletedFlag   fldDeletedFlagInst   = FldDeletedFlag.getInst();
    private static final FldSponsorships  fldSponsorshipsInst  = FldSponsorships.getInst();
    private static final FldName          fldNameInst          = FldName.getInst();
    private static final FldDependencies  fldDependenciesInst  = FldDependencies.getInst();
    private static final FldTransitions   fldTransitionsInst   = FldTransitions.getInst();
    private static final FldOfferProfiles fldOfferProfilesInst = FldOfferProfiles.getInst();

    /**
     * From-side fields of a transition element; getTransitionArray reads them to decide which
     * object a transition starts from.
     */
    private static final FldFromName fldFromNameInst = FldFromName.getInst();
    private static final FldFromObj fldFromObjInst = FldFromObj.getInst();

    /**
     * Dependent-side fields of a dependency element; getDependencyArray reads them to tie a
     * dependency to a deal.
     */
    private static final FldDependentObj fldDependentObjInst = FldDependentObj.getInst();
    private static final FldDependentName fldDependentNameInst = FldDependentName.getInst();
    
    /* flag whether we are in batch mode */
    private static boolean isBatchMode = false;
    
    /* store reference for each batch handler */
    private static Map<String, PLBatchHandler> handlerMap = null;

  /**
  * return the object type of the price object.
  * @param objTypeName    The name entered by a user from command line
  * @return               The object type of the price object
  */
  static int getPriceObjectType(String objTypeName) {
        // Lower-casing makes the match case-insensitive, so "PlanList" and "PLANLIST" both give
        // PLIST_TYPE_PLANLIST. A null argument throws NullPointerException here.
        String objName = objTypeName.toLowerCase();
    
        if (objName.equals("planlist"))
            return PLIST_TYPE_PLANLIST;

        if (objName.equals("plan"))
            return PLIST_TYPE_PLAN;

        if (objName.equals("bestpricing"))
            return PLIST_TYPE_BESTPRICING;

        if (objName.equals("deal"))
             return PLIST_TYPE_DEAL;

        if (objName.equals("product"))
             return PLIST_TYPE_PRODUCT;

        if (objName.equals("discount"))
             return PLIST_TYPE_DISCOUNT;

        if (objName.equals("dependency"))
             return PLIST_TYPE_DEPENDENCY;

        if (objName.equals("transition"))
             return PLIST_TYPE_TRANSITION;

        if (objName.equals("sponsorship"))
             return PLIST_TYPE_SPONSORSHIP;

	// The accepted spelling has an underscore, "offer_profile", and maps to 16. Any string not
	// listed above, including an empty one, falls through to PLIST_TYPE_UNKNOWN (0), which
	// doTranslateArgs reports as an unknown object type.
	if (objName.equals("offer_profile"))
            return PLIST_TYPE_OFFERPROFILE;
        return PLIST_TYPE_UNKNOWN;
  }
 
  /**
  * get the flist for this planlist
  * @param planlistFlist  The read price object
  * @param planlistType   The planlist type
  * @param planlistName   The planlist name
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this planlist
  */
  static FList getPlanlistFlist(FList  planlistFlist,
                                String planlistType,
                                String planlistName,
                                boolean deleteFlag)
            throws EBufException, IOException {

        FList aFlist;
        // Output array. With no name it keeps the source keys; with a name the single match is
        // stored at index 0.
        SparseArray planlistarray = new SparseArray();
        SparseArray planlistflist   = null;
        FList rflist = new FList();
        // Number of elements copied. If it is still zero at the end, the method returns null
        // rather than an empty array.
        int found = 0;
        String plname;
        String pltype;
    
        // Without a plan-lists array there is nothing to select, so the method returns null.
        if (planlistFlist.hasField(fldPlanListsInst)) {
            planlistflist = planlistFlist.get(fldPlanListsInst);
            for (Enumeration e = planlistflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                // SparseArray keys need not be contiguous, so each element is fetched by its
                // enumerated key rather than by a running counter.
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = planlistflist.elementAt(key);
                // A null name selects every element, and each one is flagged deleted when
                // deleteFlag is true. The source key is kept, so an array with keys 0, 3 and 7
                // yields an array with keys 0, 3 and 7.
                if (planlistName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    planlistarray.add(key, aFlist);
                    found++;
                    continue;
                }
                // Elements lacking a name or a type string are skipped when searching by name.
                // They are still copied when planlistName is null.
                if ((aFlist.hasField(fldNameInst)) &&
                    (aFlist.hasField(FldTypeStr.getInst()))) {
                    // Both values are cast to String, and the name comparison below is exact and
                    // case-sensitive.
                    plname = (String)aFlist.get(fldNameInst);
                    pltype = (String)aFlist.get(FldTypeStr.getInst());
                    // Both name and type must match; a null planlistType matches any type.
                    if ((plname.equals(planlistName)) && 
                        (planlistType == null || pltype.equals(planlistType))) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        // found is always 0 at this point, so the match is stored at index 0 and
                        // break ends the scan. Only the first element with this name, and this
                        // type if one was given, is returned, even when later elements match too.
                        planlistarray.add(found, aFlist); 
                        found ++;
                        break;
                    }
                }
            }
            // Covers both an empty source array and a name that matched nothing; callers treat
            // null as not found.
            if(found == 0) 
                return null;
        } else
            return null;

        // The result holds only the plan-lists array. doTranslateArgs adds the poid and program
        // name afterwards.
        rflist.set(fldPlanListsInst, planlistarray);

        return rflist;
  }
    
  /**
  * get the flist for this plan
  *
  * @param planlistFlist  The read price object
  * @param planName       The plan name
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this plan
  */
  static FList getPlanFlist(FList   planlistFlist,
                            String  planName,
                            boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray planarray = new SparseArray();
        SparseArray planflist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same selection as getPlanlistFlist, but matching on FldName alone. A null planName
        // copies every plan under its own key; a name copies the first match to index 0 and stops.
        // A missing array or no match returns null.
        if (planlistFlist.hasField(fldPlansInst)) {
            planflist = planlistFlist.get(fldPlansInst);
            for (Enumeration e = planflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = planflist.elementAt(key);
                if (planName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    planarray.add(key, aFlist);
                    found++;
                    continue;
                }
                if (aFlist.hasField(fldNameInst)) {
                    // The stored name is compared with equals, so "Gold" does not match "gold".
                    if ((aFlist.get(fldNameInst)).equals(planName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        // Stored at index 0 because found is 0 until this first match; break
                        // leaves the loop right after.
                        planarray.add(found, aFlist); 
                        found ++;
                        break;
                    }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldPlansInst, planarray);
        return rflist;
  }

  /**
  * get the flist for this bestpricing
  *
  * @param planlistFlist  The read price object
  * @param pName          The dealname of the bestpricing structure
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this bestpricing
  */
  static FList getBestPricingFlist(FList   planlistFlist,
                                   String  pName,
                                   boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray bArray = new SparseArray();
        SparseArray bflist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same pattern over the best-pricing array, except elements are matched on FldDealName
        // rather than FldName. The name from the command line is therefore a deal name.
        if (planlistFlist.hasField(fldBestPricingInst)) {
            bflist = planlistFlist.get(fldBestPricingInst);
            for (Enumeration e = bflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = bflist.elementAt(key);
                if (pName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    bArray.add(key, aFlist);
                    found++;
                    continue;
                }
                // Elements without a deal name cannot be selected by name, but they are still
                // copied when pName is null.
                if (aFlist.hasField(FldDealName.getInst())) {
                    if ((aFlist.get(FldDealName.getInst())).equals(pName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        bArray.add(found, aFlist); 
                        found ++;
                        break;
                    }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldBestPricingInst, bArray);
        return rflist;
  }



  /**
  * get the flist for this plan with associated transitions
  *
  * @param planlistFlist  The read price object
  * @param planName       The plan name
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this plan
  */
  static FList getPlanFlistWithTransitions(FList   planlistFlist,
                                           String  planName,
                                           boolean deleteFlag)
            throws EBufException, IOException {
        FList planFlist = null;
            
        // first, get the plan flist
        planFlist = PLUtil.getPlanFlist(planlistFlist, 
                                            planName, 
                                            deleteFlag);
        // A missing plan ends the call before any transition lookup, and doTranslateArgs turns
        // this null into a not-found message.
        if (planFlist == null)
            return null;

        // if we have to delete, don't bother to look for transitions
        if (deleteFlag == true)
            return planFlist;
            
        // else find all the transitions from the plan
        SparseArray transArr = 
            PLUtil.getTransitionArray(planlistFlist, planName, PLKeyTable.PLIST_KEY_PLANS);

        // getTransitionArray returns an empty array rather than null when nothing matches. The
        // transitions field is set only when at least one transition starts from this plan, so the
        // result never carries an empty transitions array. With a null planName, every transition
        // whose from-object is a plan is attached.
        if ((transArr != null) && (transArr.size() > 0)) {
            planFlist.set(fldTransitionsInst, transArr);
        }

        return planFlist;
    }

    /**
     * Collects transitions whose from-object poid type equals "/" followed by the key-table tag
     * for objectID. When objectName is given, the from-name must also equal it. Transitions
     * missing either from field are skipped, and matches are appended to a fresh array, which
     * stays empty rather than null when nothing matches.
     */
    private static SparseArray getTransitionArray(FList planlistFlist,
        String objectName, int objectID) {
        SparseArray transArray = new SparseArray();
        
        // we have all the transitions information in the input flist
        SparseArray transArr = 
            PLRWTransitionData.getTransitions(planlistFlist);
        if (transArr != null) {
            for (Enumeration e = transArr.getValueEnumerator()
                    ; e.hasMoreElements() ;) {
                FList aTran = (FList)e.nextElement();
                String fromObjectType = null;
                // getField returns null instead of throwing when the field is absent, so a
                // transition without from info simply fails the match below.
                Poid fromObjectPoid = (Poid)getField(aTran, fldFromObjInst);
                if (null != fromObjectPoid) {
                    fromObjectType = fromObjectPoid.getType();
                }
    
                String fromObjectName = 
                    (String) getField(aTran, fldFromNameInst);
    
                // if this transition contains from info, just use it
                if ((fromObjectType != null) && 
                    (fromObjectName != null) && 
                    (fromObjectType.equals("/" + PLKeyTable.findKey(objectID))) &&
                    ((objectName == null) || (fromObjectName.equals(objectName)))) {
                    // if the from info matches with the object name or if the
                    // object name is blank then we found a match
                    transArray.add(aTran);
                }
            }
        }
        return transArray;
    }

    /**
     * Mirror of getTransitionArray for dependencies. It matches on the dependent object's poid
     * type and the dependent name, skips entries missing either one, and returns an empty array
     * when none match.
     */
    private static SparseArray getDependencyArray(FList planlistFlist,
        String objectName, int objectID) {
        SparseArray dependencyArray = new SparseArray();
        
        // we have all the dependency information in the input flist
        SparseArray dependencyArr = 
            PLRWDependencyData.getDependencies(planlistFlist);
        if (dependencyArr != null) {
            for (Enumeration e = dependencyArr.getValueEnumerator()
                    ; e.hasMoreElements() ;) {
                FList aDependency = (FList)e.nextElement();
                String dependentObjectType = null;
                // A missing dependent poid leaves dependentObjectType null, which excludes this
                // dependency from the result.
                Poid dependentObjectPoid = (Poid)getField(aDependency, fldDependentObjInst);
                if (null != dependentObjectPoid) {
                    dependentObjectType = dependentObjectPoid.getType();
                }
    
                String dependentObjectName = 
                    (String) getField(aDependency, fldDependentNameInst);

                // if this dependency contains dependent info, just use it
                if ((null != dependentObjectType) && 
                    (null != dependentObjectName) &&
                    (dependentObjectType.equals("/" + PLKeyTable.findKey(objectID))) &&
                    ((null == objectName) || 
                        (dependentObjectName.equals(objectName)))) {
                    // if the dependent info matches with the object name or if
                    // the object name is blank then we found a match
                    dependencyArray.add(aDependency);
                }
            }
        }
        return dependencyArray;
    }

    /**
     * Reads one field without passing errors on. It returns null when the flist is null, when the
     * field is absent, or when getField throws EBufException, so callers need only a null check.
     */
    private static Object getField(FList flist, Field field) {
        Object objValue = null;
        try {
            if ((null != flist) && (flist.hasField(field))) { 
                objValue = flist.getField(field);
            }
        } catch (EBufException e) {
        }
        return objValue;
    }

  /**
  * get the flist for this deal
  *
  * @param planlistFlist  The read price object
  * @param dealName       The deal name
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this deal
  */
  static FList getDealFlist(FList   planlistFlist,
                            String  dealName,
                            boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray dealarray = new SparseArray();
        SparseArray dealflist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same pattern over the deals array: a null dealName copies every deal under its source
        // key, and a name copies the first exact FldName match to index 0. A missing array or no
        // match returns null.
        if (planlistFlist.hasField(fldDealsInst)) {
            dealflist = planlistFlist.get(fldDealsInst);
            
            for (Enumeration e = dealflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = dealflist.elementAt(key);
                if (dealName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    dealarray.add(key, aFlist);
                    found++;
                    continue;
                }
                if (aFlist.hasField(fldNameInst)) {
                    // Exact, case-sensitive comparison; elements without FldName are passed over.
                    if ((aFlist.get(fldNameInst)).equals(dealName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        dealarray.add(found, aFlist); 
                        found ++;
                        break;
                    }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldDealsInst, dealarray);

        return rflist;
  }

  /**
  * get the flist for this deal with associated transitions & dependencies
  *
  * @param planlistFlist  The read price object
  * @param dealName       The deal name
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this deal
  */
  static FList getDealFlistWithTransitionsAndDependencies(FList   planlistFlist,
                                            String  dealName,
                                            boolean deleteFlag)
            throws EBufException, IOException {
        FList dealFlist = null;
            
        // first, get the deal flist
        dealFlist = 
            PLUtil.getDealFlist(planlistFlist, 
                                dealName, 
                                deleteFlag);
        // A missing deal returns null at once, and in delete mode the bare deal flist is returned
        // without transitions or dependencies.
        if (dealFlist == null)
            return null;

        // if we have to delete, don't bother to look for depedencies
        if (deleteFlag == true)
            return dealFlist;
            
        // else find all the transitions from the deal
        SparseArray transArr = 
            PLUtil.getTransitionArray(planlistFlist, dealName, PLKeyTable.PLIST_KEY_DEALS);

        // Attached only when non-empty. These are the transitions that start from a deal with this
        // name, or from any deal when dealName is null.
        if ((transArr != null) && (transArr.size() > 0)) {
            dealFlist.set(fldTransitionsInst, transArr);
        }

        // find all the dependencies of the deal
        SparseArray dependencyArr = 
            PLUtil.getDependencyArray(planlistFlist, dealName, PLKeyTable.PLIST_KEY_DEALS);

        // Same rule as transitions: dependencies whose dependent object is a deal with this name
        // are attached only when at least one exists.
        if ((dependencyArr != null) && (dependencyArr.size() > 0)) {
            dealFlist.set(fldDependenciesInst, dependencyArr);
        }

        return dealFlist;
    }

  /**
  * get the flist for this product
  *
  * @param planlistFlist  The read price object
  * @param productName    The product name
  * @param deleteFlag     The flag whether operation is for deleting
  * @return               The flist for this product
  */
  static FList getProductFlist(FList   planlistFlist,
                               String  productName,
                               boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray prodarray = new SparseArray();
        SparseArray prodflist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same selection over the products array: copy all under their keys when productName is
        // null, otherwise the first exact name match at index 0. A missing array or no match
        // returns null.
        if (planlistFlist.hasField(fldProductsInst)) {
            prodflist = planlistFlist.get(fldProductsInst);
            for (Enumeration e = prodflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = prodflist.elementAt(key);
                if (productName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    prodarray.add(key, aFlist);
                    found++;
                    continue;
                }
                if (aFlist.hasField(fldNameInst)) {
                    if ((aFlist.get(fldNameInst)).equals(productName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        prodarray.add(found, aFlist); 
                        found ++;
                        break;
                    }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldProductsInst, prodarray);

        return rflist;
  }

  /**
  * get the flist for this discount
  *
  * @param planlistFlist    The read price object
  * @param discountName   The discount name
  * @param deleteFlag   The flag whether operation is for deleting
  * @return               The flist for this discount
  */
  static FList getDiscountFlist(FList   planlistFlist,
                          String  discountName,
                          boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray discarray = new SparseArray();
        SparseArray discflist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same selection over the discounts array, keyed on FldName; deleteFlag marks each
        // selected element deleted.
        if (planlistFlist.hasField(fldDiscountsInst)) {
            discflist = planlistFlist.get(fldDiscountsInst);
            for (Enumeration e = discflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = discflist.elementAt(key);
                if (discountName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    discarray.add(key, aFlist);
                    found++;
                    continue;
                }
                if (aFlist.hasField(fldNameInst)) {
                    if ((aFlist.get(fldNameInst)).equals(discountName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        discarray.add(found, aFlist); 
                        found ++;
                        break;
                }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldDiscountsInst, discarray);

        return rflist;
  }

  /**
  * get the flist for this offer profile
  *
  * @param planlistFlist    The read price object
  * @param offerProfileName   The offer profile name
  * @param deleteFlag   The flag whether operation is for deleting
  * @return               The flist for this offer profile
  */
  static FList getOfferProfileFlist(FList   planlistFlist,
                          String  offerProfileName,
                          boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray offerProfileArray = new SparseArray();
        SparseArray offerProfileFlist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same selection over the offer-profiles array; a named lookup returns at most one
        // profile, at index 0.
        if (planlistFlist.hasField(fldOfferProfilesInst)) {
            offerProfileFlist = planlistFlist.get(fldOfferProfilesInst);
            for (Enumeration e = offerProfileFlist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = offerProfileFlist.elementAt(key);
                if (offerProfileName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    offerProfileArray.add(key, aFlist);
                    found++;
                    continue;
                }
                if (aFlist.hasField(fldNameInst)) {
                    if ((aFlist.get(fldNameInst)).equals(offerProfileName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        offerProfileArray.add(found, aFlist); 
                        found ++;
                        break;
                }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldOfferProfilesInst, offerProfileArray);

        return rflist;
  }

  /**
  * get the flist for this sponsorship
  *
  * @param planlistFlist    The read price object
  * @param sponsorshipName   The sponsorship name
  * @param deleteFlag   The flag whether operation is for deleting
  * @return               The flist for this sponsorship 
  */
  static FList getSponsorshipFlist(FList   planlistFlist,
                             String  sponsorshipName,
                             boolean deleteFlag)
            throws EBufException, IOException {
        
        FList aFlist;
        SparseArray spsrarray = new SparseArray();
        SparseArray spsrflist;
        FList rflist;

        int found = 0;
    
        rflist = new FList();

        // Same selection over the sponsorships array, matched on FldName and returning null when
        // nothing is selected.
        if (planlistFlist.hasField(fldSponsorshipsInst)) {
            spsrflist = planlistFlist.get(fldSponsorshipsInst);
            for (Enumeration e = spsrflist.getKeyEnumerator()
                     ; e.hasMoreElements() ;) {
                int key = ((Integer) e.nextElement()).intValue();
                aFlist = spsrflist.elementAt(key);
                if (sponsorshipName == null) {
                    if (deleteFlag == true)
                        aFlist.set(fldDeletedFlagInst, 1);
                    spsrarray.add(key, aFlist);
                    found++;
                    continue;
                }
                if (aFlist.hasField(fldNameInst)) {
                    if ((aFlist.get(fldNameInst)).equals(sponsorshipName)) {
                        if (deleteFlag == true)
                            aFlist.set(fldDeletedFlagInst, 1);
                        spsrarray.add(found, aFlist);
                        found ++;
                        break;
                }
                }
            }
            if(found == 0) 
                return null;
        } else
            return null;

        rflist.set(fldSponsorshipsInst, spsrarray);

        return rflist;
  }

  /**
  * In time units we specify durations in terms of:
  * minutes, hours, days, months...
  * Sometimes it is more convenient to measure quantities as cycles of an
  * event...
  * key must be an XML key specifying an element which is a time quantity.
  * value is the number of units.
  * unit is the unit (see #define PIN_UNIT_... #defines).
  *
  * @param prntDoc        The document that creates the nodes
  * @param prnt           The parent node
  * @param key            The Information Key
  * @param value          The Information Value
  * @param unit           The time unit
  */
  public static void addXMLUnitElement(Document prntDoc, Element prnt,
        int key, int value, int unit) {
        // Example: value 30 with unit 2 gives val "30" and unitStr "minute". The result is one
        // child element, named by the key-table tag for key, with a unit attribute of "minute" and
        // text 30, followed by a newline text node.
        String val = String.valueOf(value);
        String unitStr = null;
    
        // Codes 1 to 5 and 7 to 9 have names. Any other code, such as 0 or 6, is written as
        // "none". getValidUnit maps the same names back to the same codes.
        switch (unit) {
            default:
                unitStr = new String("none");
                break;
            case 1:
                unitStr = new String("second");
                break;
            case 2:
                unitStr = new String("minute");
                break;
            case 3:
                unitStr = new String("hour");
                break;
            case 4:
                unitStr = new String("day");
                break;
            case 5:
                unitStr = new String("month");
                break;
            case 7:
                unitStr = new String("event_cycle");
                break;
            case 8:
                unitStr = new String("acct_cycle");
                break;
            case 9:
                unitStr = new String("bill_cycle");
                break;
        }

        // A key with no tag makes the method return before touching the document, so nothing is
        // appended to prnt.
        String tag = PLKeyTable.findKey(key);
        if (tag == null)
            return;
    
        Element elm = prntDoc.createElement(tag);
        // The attribute is added through PLWriteXML.addXMLAttribute under the PLIST_KEY_UNIT key,
        // the same key getValidUnit looks for when reading.
        PLWriteXML.addXMLAttribute(elm, PLKeyTable.PLIST_KEY_UNIT, unitStr);
        elm.appendChild(prntDoc.createTextNode(val));
        prnt.appendChild(elm);
        prnt.appendChild(prntDoc.createTextNode(NEWLINE));
    }
    
  /**
  * 
  * @param nd   A Node
  * @return     If it is valid return the correct value. Otherwise return 0.
  */
  public static int getValidUnit(Node nd) {
        // Stays 0 when the node has no attributes, no unit attribute, or a value outside the list.
        // A unit written as "none" by addXMLUnitElement therefore reads back as 0.
        int unitvalue = 0;
        String val = null;
        
        NamedNodeMap att = nd.getAttributes();
    
        if (att != null) {
            int attlen = att.getLength();
            for (int i=0;i<attlen;i++) {
                Node anode = att.item(i);
                // Attribute names are turned into key codes through PLKeyTable, and only an
                // attribute that maps to PLIST_KEY_UNIT is inspected. If more than one does, the
                // last one read wins.
                int key = PLKeyTable.findValue(anode.getNodeName()); 
                if (key == PLKeyTable.PLIST_KEY_UNIT) {
                    val = anode.getNodeValue();
                    // Example: unit="hour" gives 3, the code addXMLUnitElement writes as "hour".
                    // Matching is case-sensitive, so "Hour" leaves the value at 0.
                    if (val.equals("second"))
                        unitvalue = 1;
                    else if (val.equals("minute"))
                        unitvalue = 2;
                    else if (val.equals("hour"))
                        unitvalue = 3;
                    else if (val.equals("day"))
                        unitvalue = 4;
                    else if (val.equals("month"))
                        unitvalue = 5;
                    else if (val.equals("acct_cycle"))
                        unitvalue = 8;
                    else if (val.equals("event_cycle"))
                        unitvalue = 7;
                    else if (val.equals("bill_cycle"))
                        unitvalue = 9;
                    }
                }
            }
        return unitvalue;
  }

  /**
  * get the complete flist for the whole price object list
  *
  * @param pricelistFlist    The flist for price object list
  * @return                  The complete flist 
  */
  public static FList getPriceListFlist(FList pricelistFlist)
            throws EBufException, IOException {
        FList pflist = null;
        // Number of kinds of price object found. Zero at the end turns the whole call into an
        // error.
        int number = 0;
        FList rflist = new FList();
        SparseArray pricearray = null;
        
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting products....");
                
        // Each block copies the full array of one kind through its getter with a null name and
        // delete off, so no deleted flags are set on this listing path.
        if (pricelistFlist.hasField(fldProductsInst)) {
            pflist = PLUtil.getProductFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldProductsInst))) {
                number++;
                pricearray = pflist.get(fldProductsInst);
                rflist.set(fldProductsInst, pricearray);
            }
        } 

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting discounts....");
                
        if (pricelistFlist.hasField(fldDiscountsInst)) {
            pflist = PLUtil.getDiscountFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldDiscountsInst))) {
                number++;
                pricearray = pflist.get(fldDiscountsInst);
                rflist.set(fldDiscountsInst, pricearray);
            }
        } 
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting sponsorships....");

        if (pricelistFlist.hasField(fldSponsorshipsInst)) {
            pflist = PLUtil.getSponsorshipFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldSponsorshipsInst))) {
                number++;
                pricearray = pflist.get(fldSponsorshipsInst);
                rflist.set(fldSponsorshipsInst, pricearray);
            }
        } 

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting deals....");
                
        if (pricelistFlist.hasField(fldDealsInst)) {
            pflist = PLUtil.getDealFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldDealsInst))) {
                number++;
                pricearray = pflist.get(fldDealsInst);
                rflist.set(fldDealsInst, pricearray);
            }
        } 

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting bestpricings....");

        if (pricelistFlist.hasField(fldBestPricingInst)) {
            pflist = PLUtil.getBestPricingFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldBestPricingInst))) {
                number++;
                pricearray = pflist.get(fldBestPricingInst);
                rflist.set(fldBestPricingInst, pricearray);
            }
        }
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting plans....");
                
        if (pricelistFlist.hasField(fldPlansInst)) {
            pflist = PLUtil.getPlanFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldPlansInst))) {
                number++;
                pricearray = pflist.get(fldPlansInst);
                rflist.set(fldPlansInst, pricearray);
            }
        }
     
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting planlists....");
                
        if (pricelistFlist.hasField(fldPlanListsInst)) {
            pflist = PLUtil.getPlanlistFlist(pricelistFlist, null, null, false);
            if ((pflist != null) && (pflist.hasField(fldPlanListsInst))) {
                number++;
                pricearray = pflist.get(fldPlanListsInst);
                rflist.set(fldPlanListsInst, pricearray);
            }
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting dependencies....");
                
         // Dependencies and transitions come straight from the PLRW data classes, without passing
         // through a name-filtering getter.
         pricearray = PLRWDependencyData.getDependencies(pricelistFlist);
         if (pricearray != null) {
             rflist.set(fldDependenciesInst, pricearray);
             number++;
         }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting transitions....");
                
         pricearray = PLRWTransitionData.getTransitions(pricelistFlist);
         if (pricearray != null) {
             rflist.set(fldTransitionsInst, pricearray);
             number++;
         }
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
            System.out.println("Getting offer profiles....");

        if (pricelistFlist.hasField(fldOfferProfilesInst)) {
            pflist = PLUtil.getOfferProfileFlist(pricelistFlist, null, false);
            if ((pflist != null) && (pflist.hasField(fldOfferProfilesInst))) {
                number++;
                pricearray = pflist.get(fldOfferProfilesInst);
                rflist.set(fldOfferProfilesInst, pricearray);
            }
        }
         // With no kind present, an error message is recorded and null is returned; doList reports
         // this as status 0.
         if (number == 0) {
            LoadPriceList.createErrMessage("dboperation.err.no.price.object");
            return null;
         }

        return rflist;
  }

  /**
  * generate flist taking the arguments and translating them into what the dm
  * will expect. 
  * Without a type argument the flist includes the arrays of all price
  * objects found in the loaded list.
  *
  * @param planlistFlist  The flist for price object list 
  * @param args    The arguments for the current transaction
  * @param delFlag       If we are deleting, this flag will flag all objects in
  *                     the returned flist as deleted so they will be deleted
  *                     in the DB also.
  * @return               the flist for this price object 
  */
  static FList doTranslateArgs(FList planlistFlist, 
                               String args,
                               boolean delFlag)
        throws EBufException, IOException {

        FList        rtnFlist = null;
        int          flcount = 0;
        // index[0] is the parse position shared with LoadPriceList.getNextArgument. This method
        // treats -1 there as a parse failure and returns null.
        int[]        index = new int[2];
        String       typeStr = null;
        String       planlistType = null;
        String       objectName = null;
    
        // A null or empty args string leaves flcount at 0, which selects every kind of object
        // below.
        if ((args != null) && (args.length() > 0)) { 
            index[0] = 0;
            typeStr = LoadPriceList.getNextArgument(args, index);
            if (typeStr != null) {
                flcount ++;
                // The second word, if present, is the object name; it stays null when only a type
                // was given.
                objectName = LoadPriceList.getNextArgument(args, index);
            } else {
                // No type word was found. A parse failure returns null. A delete is refused with
                // an error message and null, so it cannot fall into the select-all branch.
                // Otherwise control drops to the select-all branch.
                if (index[0] == -1)
                    return null;
                else if (delFlag == true) {
                    LoadPriceList.createErrMessage(
                            "dboperation.err.no.delete.all");
                    return null;
                }
            }
        }

        // Select-all branch. Each kind's array is copied when present and flagged deleted when
        // delFlag is set. rtnFlist is never null here, even when the loaded list holds nothing.
        if (flcount == 0) {
            FList listflist = null;

            rtnFlist = new FList();

            // just generate an flist from the loaded XML
            listflist = PLUtil.getPlanlistFlist(planlistFlist, 
                                        null,
                                        null, delFlag);
                
            if ((listflist != null) && 
                (listflist.hasField(fldPlanListsInst))) {
                rtnFlist.set(fldPlanListsInst, listflist.get(fldPlanListsInst));
            } 
            listflist = PLUtil.getPlanFlist(planlistFlist, 
                                       null,
                                       delFlag);
                
            if ((listflist != null) &&
                (listflist.hasField(fldPlansInst))) {
                rtnFlist.set(fldPlansInst, listflist.get(fldPlansInst));
            }

            listflist = PLUtil.getBestPricingFlist(planlistFlist,
                                 null,
                                 delFlag);
            if ((listflist != null) &&
                (listflist.hasField(fldBestPricingInst))){
                rtnFlist.set(fldBestPricingInst, listflist.get(fldBestPricingInst));
            }

            listflist = PLUtil.getDealFlist(planlistFlist, 
                                       null,
                                       delFlag);
                
            if ((listflist != null) &&
                (listflist.hasField(fldDealsInst))) {
                rtnFlist.set(fldDealsInst, listflist.get(fldDealsInst));
            } 
                
            listflist = PLUtil.getProductFlist(planlistFlist, 
                                          null, 
                                          delFlag);
                
            if ((listflist != null) &&
                (listflist.hasField(fldProductsInst))) {
                rtnFlist.set(fldProductsInst, listflist.get(fldProductsInst));
            } 

            listflist = PLUtil.getDiscountFlist(planlistFlist, 
                                          null, 
                                          delFlag);
                
            if ((listflist != null) &&
                (listflist.hasField(fldDiscountsInst))) {
                rtnFlist.set(fldDiscountsInst, listflist.get(fldDiscountsInst));
            }
            listflist = PLUtil.getSponsorshipFlist(planlistFlist, 
                                          null, 
                                          delFlag);
                
            if ((listflist != null) &&
                (listflist.hasField(fldSponsorshipsInst))) {
                rtnFlist.set(fldSponsorshipsInst, listflist.get(fldSponsorshipsInst));
            }

            // Dependencies and transitions are taken as whole arrays here too, with no filtering
            // by object.
            listflist = PLUtil.getDependencyFlist(planlistFlist, delFlag);
            if ((listflist != null) &&
                (listflist.hasField(fldDependenciesInst))) {
                rtnFlist.set(fldDependenciesInst, listflist.get(fldDependenciesInst));
            }
            listflist = PLUtil.getTransitionFlist(planlistFlist, delFlag);
            if ((listflist != null) &&
                (listflist.hasField(fldTransitionsInst))) {
                rtnFlist.set(fldTransitionsInst, listflist.get(fldTransitionsInst));
            }

            listflist = PLUtil.getOfferProfileFlist(planlistFlist, 
                                          null, 
                                          delFlag);

            if ((listflist != null) &&
                (listflist.hasField(fldOfferProfilesInst))) {
                rtnFlist.set(fldOfferProfilesInst, listflist.get(fldOfferProfilesInst));
            }
        } else {
            // Each case calls one getter and, on null, records a not-found message that names the
            // object when one was given, or a no-objects message otherwise.
            switch (PLUtil.getPriceObjectType(typeStr)) {
                case PLIST_TYPE_UNKNOWN:
                    LoadPriceList.createErrMessage(
                        "dboperation.err.unknown.object.type");
                    return null;
                case PLIST_TYPE_PLANLIST:
                    // Up to two words may follow the type. With two, the first is the plan-list
                    // type and the second the name: "planlist T1 L1" gives type "T1" and name
                    // "L1". With one, "planlist L1" gives name "L1" and type null, which matches
                    // any type.
                    if (objectName != null) {
                        planlistType = objectName;
                        objectName = LoadPriceList.getNextArgument(args, index);
                        if (index[0] == -1)
                            return null;
                        else if (objectName == null) {
                            objectName = planlistType;
                            planlistType = null;
                        }
                    }
                    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
                        System.out.println("argType: " + planlistType);
                    rtnFlist = PLUtil.getPlanlistFlist(planlistFlist, 
                                                       planlistType, objectName,
                                                       delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            if (planlistType != null)
                                LoadPriceList.createErrMessage(
                                    "dboperation.err.find.planlist", 
                                     objectName + "/" + planlistType); 
                            else 
                                LoadPriceList.createErrMessage(
                                    "dboperation.err.find.planlist", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.planlist");
                    }
                    break;
                case PLIST_TYPE_PLAN:
                    // Plans come back with the transitions that start from them, unless deleting;
                    // a null name returns every plan.
                    rtnFlist = PLUtil.getPlanFlistWithTransitions(
                                        planlistFlist, objectName, delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.plan", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.plan");
                    }
                    break;
                case PLIST_TYPE_BESTPRICING:
                    // The name here is matched against each best-pricing element's deal name.
                    rtnFlist = PLUtil.getBestPricingFlist(planlistFlist,
                                                          objectName, delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.bestpricing", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.bestpricing");
                    }
                    break;
                case PLIST_TYPE_DEAL:
                    // Deals also carry their matching transitions and dependencies, unless
                    // deleting.
                    rtnFlist = PLUtil.getDealFlistWithTransitionsAndDependencies(
                                              planlistFlist, objectName, delFlag);
                    if (rtnFlist == null) { 
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.deal", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.deal");
                    }
                    break;
                case PLIST_TYPE_PRODUCT:
                    rtnFlist = PLUtil.getProductFlist(planlistFlist, 
                                                      objectName, delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.product", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.product");
                    }
                    break;
                case PLIST_TYPE_DISCOUNT:
                    rtnFlist = PLUtil.getDiscountFlist(planlistFlist, 
                                                       objectName, delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.discount", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.discount");
                    }
                    break;
                case PLIST_TYPE_SPONSORSHIP:
                    rtnFlist = PLUtil.getSponsorshipFlist(planlistFlist, 
                                                          objectName, delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.discount", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.discount");
                    }
                    break;
                case PLIST_TYPE_DEPENDENCY:
                    // Dependency and transition selection ignore objectName. The whole array is
                    // returned, and objectName only appears in the error text.
                    rtnFlist = PLUtil.getDependencyFlist(planlistFlist,
                                                         delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.dependency", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.dependency");
                    }
                    break;
                case PLIST_TYPE_TRANSITION:
                    rtnFlist = PLUtil.getTransitionFlist(planlistFlist,
                                                         delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.tranistion", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.transition");
                    }
                    break;
                case PLIST_TYPE_OFFERPROFILE:
                   rtnFlist = PLUtil.getOfferProfileFlist(planlistFlist, 
                                                       objectName, delFlag);
                    if (rtnFlist == null) {
                        if (objectName != null)
                            LoadPriceList.createErrMessage(
                                "dboperation.err.find.offerprofile", objectName);
                        else
                            LoadPriceList.createErrMessage(
                                "dboperation.err.flist.no.offerprofile");
                    }
                    break;
            }
            // Any not-found case stops here, before the poid and program name are added.
            if (rtnFlist == null)
                return null;
        }

        // ok we have translated the arguments into an flist
        // now add the standard stuff to this flist
        PortalContext ctx = LoadPriceList.getContext();
        // Every returned flist is stamped with the user poid from the current LoadPriceList
        // context and the program name "load_price_list".
        Poid myPoid = ctx.getUserID();

        rtnFlist.set(FldPoid.getInst(), myPoid);
        rtnFlist.set(FldProgramName.getInst(), "load_price_list");
    
        return rtnFlist;
  }
    
  /**
  * Display current objects in the price list.
  *
  * @param objectFlist  The flist for price object list 
  * @return             A status code of this list operation
  */
  static int doList(FList objectFlist) 
        throws EBufException, IOException {

        FList rflist = null;
        PortalContext ctx = LoadPriceList.getContext();
        int ret = 0;
        Poid pid = ctx.getUserID();

        try {
            rflist = PLUtil.getPriceListFlist(objectFlist);
            // No price objects: getPriceListFlist has already recorded an error message, and
            // status 0 is returned.
            if (rflist == null)
                return 0;
            rflist.set(FldPoid.getInst(), pid);
            rflist.set(FldProgramName.getInst(), "load_price_list");    
            // Prints the full flist through its toString and reports success as status 1.
            System.out.println(rflist);
            ret = 1;
        } catch (EBufException ebex) {
            // On EBufException the failure is shown as a message, printed in full at verbose debug
            // level, and logged, and status -1 is returned.
            LoadPriceList.createErrMessage("dboperation.err.display.pricelist");
            if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
                System.out.println(ebex.toString());
            DefaultLog.log(2, "Can not display " +
                "current price list information!\n" + ebex.toString());
            ret = -1;
        }
        return ret; 
  }

  /**
   * Wraps the whole dependency array of the loaded flist under FldDependencies in a new flist, or
   * returns null when there is none. With delFlag every element is flagged deleted first. There is
   * no name filtering.
   */
  static FList getDependencyFlist(FList planListFile, boolean delFlag) 
        throws EBufException, IOException {
        SparseArray sArr;
        FList retFlist = null;
        FList aDep = null;
        
        // Fetched by key so that each element can be flagged in place before the array is wrapped.
        sArr = PLRWDependencyData.getDependencies(planListFile);
        if (sArr != null) {
            
            for (Enumeration e = sArr.getKeyEnumerator(); 
                 e.hasMoreElements(); ) {
               int key = ((Integer) e.nextElement()).intValue();
               aDep = sArr.elementAt(key);
               if (delFlag == true)
                   aDep.set(fldDeletedFlagInst, 1);
            }
            retFlist = new FList();
            retFlist.set(fldDependenciesInst, sArr);
        }
        return retFlist;
    }


  /**
   * Same as getDependencyFlist but for the transition array, returned under FldTransitions or as
   * null when absent.
   */
  static FList getTransitionFlist(FList planListFile, boolean delFlag) 
        throws EBufException, IOException {
        SparseArray sArr;
        FList retFlist = null;
        FList aTran = null;
        
        sArr = PLRWTransitionData.getTransitions(planListFile);
        if (sArr != null) {
            
            for (Enumeration e = sArr.getKeyEnumerator(); 
                 e.hasMoreElements(); ) {
               int key = ((Integer) e.nextElement()).intValue();
               aTran = sArr.elementAt(key);
               if (delFlag == true)
                   aTran.set(fldDeletedFlagInst, 1);
            }
            retFlist = new FList();
            retFlist.set(fldTransitionsInst, sArr);
        }
        return retFlist;
    }
  
/**
* generate a translated flist like this: 
* 0 PIN_FLD_RESULTS       ARRAY [*] allocated 20, used 1
* 0     PIN_FLD_NAME           STR [0] "Standard Plan"
* 0 PIN_FLD_POID          POID [0] 0.0.0.1 /product -1 0
* 
* @param accountId   The account id
* @param ppo         The price object
* @param arrayNumber The element id of the results array
* @return            The new Flist 
*/

    static FList prepFlist(long      accountId,
                           PLPriceObject ppo,
                           int       arrayNumber) {
        FList flist;
        // accountId is passed as the first Poid constructor argument, with id -1 and type
        // "/search"; the args poid below is built the same way.
        Poid searchPoid = new Poid(accountId, -1, SEARCH_OBJ_TYPE);
        flist = new FList();

        flist.set(FldPoid.getInst(), searchPoid);
        flist.set(FldFlags.getInst(), SRCH_DISTINCT);
        String oType = ppo.getObjType();
        // For an object type "/T" this gives "select X from /T where F1 = V1 ", with the trailing
        // space kept.
        String template = "select X from " + oType + " where F1 = V1 ";

        flist.set(FldTemplate.getInst(), template);

        FList argsFl = new FList();
        Poid argsPoid = new Poid(accountId, -1, oType);
        argsFl.set(FldPoid.getInst(), argsPoid);
        // Argument element 1 holds a poid of the searched type with id -1.
        flist.setElement(FldArgs.getInst(), 1, argsFl);

        FList resElem = new FList();
        // Products request poid, name and code in results element 0 and ignore arrayNumber. Every
        // other type gets an empty results element at arrayNumber.
        if (ppo.equals(PLPriceObject.PRODUCT)) {
            resElem.set(FldPoid.getInst());
            resElem.set(FldName.getInst());
            resElem.set(FldCode.getInst());
            flist.setElement(FldResults.getInst(), 0, resElem);
        } else {
        	flist.setElement(FldResults.getInst(), arrayNumber, resElem);
        }
       return flist;
    }

    /**
    * Set isBatchMode mode
    * @param isBatch   The batch mode
    */
    public static void setBatchMode(boolean isBatch) {
        // Static, so one flag is shared by every caller in the process until it is set again.
        isBatchMode = isBatch;
    }

    /**
    * Check isBatchMode mode
    * @return     The flag whether we are in batch mode
    */
    public static boolean isBatchMode() {
        return isBatchMode;
    }

    /**
    * Set the unique name for this xml file .
    * @param   fileName     The filename from the command line.
    * @param   ppo          The price object.
    * @param   index        The index appended to the name.
    * @return  The unique name of the file.
    */
    public static String generateFileName(String fileName, 
        PLPriceObject ppo, int index) {
        // Example: with getObjName returning "plan" and index 3, "out.xml" becomes
        // "out_plan_3.xml", and "out" also becomes "out_plan_3.xml".
        StringBuffer name = new StringBuffer(fileName);
        String objName = ppo.getObjName();
        
        StringBuffer indexString = new StringBuffer();
        indexString.append("_").append(objName).append("_").append(index);

        // Finds the first ".xml" anywhere in the name, case-sensitively: "a.xml.bak" gives
        // "a_plan_3.xml.bak", while "out.XML" gives "out.XML_plan_3.xml".
        int position = name.indexOf(XML_FILE_EXTENSION);
        if (position == -1) { // regard file extension as .xml
            name.append(indexString);
            name.append(XML_FILE_EXTENSION);
        } else { // we have a file extension
            name.insert(position, indexString);
        }
        return name.toString();
    }

    /**
    * Get the name of a given object from our internal cache.
    * @param   poid         The poid for which we want the name.
    * @return  name         The name of the obj.
    */
    public static String getNameFromCache(Poid poid) {
        // Picks the plan, deal or discount handler's static name lookup by comparing the poid
        // type, then looks up by poid id. Any other type gives null, as does a null poid.
        String objType = null;
        String name = null;
        if (poid != null) {
            objType = poid.getType();
            if (objType.equals(PLPriceObject.PLAN.getObjType())) {
                name = PLPlanBatchHandler.getPlanName(poid.getId());
            } else if (objType.equals(PLPriceObject.DEAL.getObjType())) {
                name = PLDealBatchHandler.getDealName(poid.getId());
            } else if (objType.equals(PLPriceObject.DISCOUNT.getObjType())) {
                name = PLDiscountBatchHandler.getDiscountName(poid.getId());
            }
        } else
            return null;

        return name;
    }

    /**
    * Get the code of a given object from our internal cache.
    * @param   poid         The poid for which we want the code.
    * @return  code         The code of the obj.
    */
    public static String getCodeFromCache(Poid poid) {
        // Same dispatch as getNameFromCache, but for codes; a null poid or an unlisted type
        // returns null.
        String objType = null;
        String code = null;
        if (poid != null) {
            objType = poid.getType();
            if (objType.equals(PLPriceObject.PLAN.getObjType())) {
                code = PLPlanBatchHandler.getPlanCode(poid.getId());
            } else if (objType.equals(PLPriceObject.DEAL.getObjType())) {
                code = PLDealBatchHandler.getDealCode(poid.getId());
            } else if (objType.equals(PLPriceObject.DISCOUNT.getObjType())) {
                code = PLDiscountBatchHandler.getDiscountCode(poid.getId());
            }
        }
        return code;
    }

    /**
    * Creates a map of all batch handlers.
    */
    public static void prepareHandlerMap() {
        // Each call replaces the map with new handler instances. LinkedHashMap keeps the insertion
        // order shown here.
        handlerMap = new LinkedHashMap<String, PLBatchHandler>();
        
        handlerMap.put("product", new PLProductBatchHandler());
        handlerMap.put("discount", new PLDiscountBatchHandler());
        handlerMap.put("deal", new PLDealBatchHandler());
        handlerMap.put("plan", new PLPlanBatchHandler());
        handlerMap.put("planlist", new PLPlanlistBatchHandler());
        handlerMap.put("sponsorship", 
            new PLSponsorshipBatchHandler());
        handlerMap.put("dependency", 
            new PLDependencyBatchHandler());
        handlerMap.put("bestpricing", 
            new PLBestPricingBatchHandler());
        handlerMap.put("transition", 
            new PLTransitionBatchHandler());
        handlerMap.put("offerprofile", 
            new PLOfferProfileBatchHandler());
    }

    /**
    * Get the batch handler for a given type.
    * @param   type         The type of the handler.
    * @return   PLBatchHandler The handler.
    */
    public static PLBatchHandler getHandler(String type) {
        // Exact, case-sensitive key lookup, so an unknown type gives null. Calling this before
        // prepareHandlerMap throws NullPointerException, because handlerMap starts out null.
        return handlerMap.get(type);
    }
}
