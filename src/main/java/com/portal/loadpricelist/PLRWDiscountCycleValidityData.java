/*
 * Specializes the inherited discount usage validity data for cycle validity; init hands the
 * inherited setters the cycle validity array field and its XML tag key.
 */
package com.portal.loadpricelist;

import com.portal.pcm.FList;
import com.portal.pcm.fields.FldDiscountCycleValidity;

public class PLRWDiscountCycleValidityData extends PLRWDiscountUsageValidityData {

    public PLRWDiscountCycleValidityData() {
        super();
    }

    public PLRWDiscountCycleValidityData(FList fl) {
        super(fl);
    }

    /**
     * Both constructors defer to the superclass; only this method differs from it.
     */
    protected void init() {
        setDiscountValidityArray(FldDiscountCycleValidity.getInst());
        // discount cycle validity tag
        setDiscountValidityKey(PLKeyTable.PLIST_KEY_DISCOUNT_CYCLE_VALIDITY);

    }



}
