/*
 * Decodes packed validity "details" integers into separate unit and offset fields for the usage,
 * cycle and purchase start and end times. Each details value packs three parts: the mode in the
 * low 8 bits, the unit in bits 8 to 11, and the offset in bits 12 to 31. calcValidityDates builds
 * a new FList by appending the input, then sets a unit and offset pair for each details field that
 * is present.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.fields.FldCycleEndDetails;
import com.portal.pcm.fields.FldCycleEndOffset;
import com.portal.pcm.fields.FldCycleEndUnit;
import com.portal.pcm.fields.FldCycleStartDetails;
import com.portal.pcm.fields.FldCycleStartOffset;
import com.portal.pcm.fields.FldCycleStartUnit;
import com.portal.pcm.fields.FldPurchaseEndDetails;
import com.portal.pcm.fields.FldPurchaseEndOffset;
import com.portal.pcm.fields.FldPurchaseEndUnit;
import com.portal.pcm.fields.FldPurchaseStartDetails;
import com.portal.pcm.fields.FldPurchaseStartOffset;
import com.portal.pcm.fields.FldPurchaseStartUnit;
import com.portal.pcm.fields.FldUsageEndDetails;
import com.portal.pcm.fields.FldUsageEndOffset;
import com.portal.pcm.fields.FldUsageEndUnit;
import com.portal.pcm.fields.FldUsageStartDetails;
import com.portal.pcm.fields.FldUsageStartOffset;
import com.portal.pcm.fields.FldUsageStartUnit;

/** 
 * Splits validity details into unit and offset fields
 */ 
public class PLValidityDates {
    /**
     * Masks and shifts for the packed layout: mode is bits 0 to 7, unit is bits 8 to 11, and
     * offset is bits 12 to 31.
     */
    private static final int PIN_VALIDITY_UNIT_MASK = 0x00000f00;
    private static final int PIN_VALIDITY_OFFSET_MASK = 0xfffff000;
    private static final int PIN_VALIDITY_MODE_MASK = 0x000000ff;
    private static final int PIN_VALIDITY_OFFSET_SHIFT = 12;
    private static final int PIN_VALIDITY_UNIT_SHIFT = 8;
    private static final int PIN_VALIDITY_FIRST_USAGE = 0x00000003;
    private static final int PIN_VALIDITY_RELATIVE = 0x00000004;

    /**
     * @param details in
     * @return int
     */
    public static int getMode(int details) {
        // Example: for details 0x00003204, the mode is 0x04, which is the relative mode.
        return (details & PIN_VALIDITY_MODE_MASK);
    }

    /**
     * @param details in
     * @return int
     */
    public static int getOffset(int details) {
        // Example: 0x00003204 masked gives 0x3000, and shifting right by 12 gives an offset of 3.
        // The right shift is arithmetic, so a set top bit produces a negative result.
        return ((details & PIN_VALIDITY_OFFSET_MASK) >> PIN_VALIDITY_OFFSET_SHIFT);
    }

    /**
     * @param details in
     * @return int
     */
    public static int getUnit(int details) {
        // Example: 0x00003204 masked gives 0x200, and shifting right by 8 gives a unit of 2.
        return ((details & PIN_VALIDITY_UNIT_MASK) >> PIN_VALIDITY_UNIT_SHIFT);
    }
    
    /**
     * calculates lifecycle unit and offset details and returns 
     * an appopriate flist
     * @param detailsFlist Flist with lifecycle details (usage/cycle/purchase and mode/offset/details)
     * @return validityFlist copy of detailsFlist with the unit and offset fields added
     */
    public static FList calcValidityDates(FList detailsFlist) throws EBufException {
        
        // The result starts as a new FList with detailsFlist appended to it. The decoded fields
        // are set on this new list.
        FList validityFlist = new FList();
        validityFlist.append(detailsFlist);

        Object obj = null;
        int mode = 0;

        int usageStartUnit = 0;
        int usageStartOffset = 0;
        int cycleStartOffset = 0;
        int cycleStartUnit = 0;
        int purchaseStartOffset = 0;
        int purchaseStartUnit = 0;
        int purchaseEndOffset = 0;
        int purchaseEndUnit = 0;
        int usageEndOffset = 0;
        int usageEndUnit = 0;
        int cycleEndOffset = 0;
        int cycleEndUnit = 0;

        int details;

        // get optional usage start details
        if(detailsFlist.hasField(FldUsageStartDetails.getInst())) {
           obj = detailsFlist.get(FldUsageStartDetails.getInst());
           details = ((Integer)obj).intValue();
           mode = PLValidityDates.getMode(details);
           // For start times, the first-usage mode (3) sets the offset to -1 and leaves the unit
           // at 0. The relative mode (4) decodes both values. Any other mode leaves both at 0.
           if(mode == PIN_VALIDITY_FIRST_USAGE) {
               usageStartOffset = -1;
           }
           else if(mode == PIN_VALIDITY_RELATIVE) {
               usageStartUnit = PLValidityDates.getUnit(details);
               usageStartOffset = PLValidityDates.getOffset(details);
           }
            // Both the unit and the offset are written whenever the details field exists, even
            // when they stay 0.
            validityFlist.set(FldUsageStartUnit.getInst(), new Integer(usageStartUnit));
            validityFlist.set(FldUsageStartOffset.getInst(), new Integer(usageStartOffset));      
        }
        
        // get optional cycle start details
        if(detailsFlist.hasField(FldCycleStartDetails.getInst())) {
           obj = detailsFlist.get(FldCycleStartDetails.getInst());
           details = ((Integer)obj).intValue();
            mode = PLValidityDates.getMode(details);
            if(mode == PIN_VALIDITY_FIRST_USAGE) {
                cycleStartOffset = -1;
            }
            else if(mode == PIN_VALIDITY_RELATIVE) {
                cycleStartUnit = PLValidityDates.getUnit(details);
                cycleStartOffset = PLValidityDates.getOffset(details);
            }
            validityFlist.set(FldCycleStartUnit.getInst(), new Integer(cycleStartUnit));
            validityFlist.set(FldCycleStartOffset.getInst(), new Integer(cycleStartOffset));      
        }
        
        // get optional purchase start details
        if(detailsFlist.hasField(FldPurchaseStartDetails.getInst())) {
           obj = detailsFlist.get(FldPurchaseStartDetails.getInst());
           details = ((Integer)obj).intValue();
            mode = PLValidityDates.getMode(details);
            if(mode == PIN_VALIDITY_FIRST_USAGE) {
                purchaseStartOffset = -1;
            }
            else if(mode == PIN_VALIDITY_RELATIVE) {
                purchaseStartUnit = PLValidityDates.getUnit(details);
                purchaseStartOffset = PLValidityDates.getOffset(details);
            }
            validityFlist.set(FldPurchaseStartUnit.getInst(), new Integer(purchaseStartUnit));
            validityFlist.set(FldPurchaseStartOffset.getInst(), new Integer(purchaseStartOffset));      
        }
        
        // get optional purchase end details
        if(detailsFlist.hasField(FldPurchaseEndDetails.getInst())) {
           obj = detailsFlist.get(FldPurchaseEndDetails.getInst());
           details = ((Integer)obj).intValue();
            mode = PLValidityDates.getMode(details);
            // End times have no first-usage case. Only the relative mode decodes values, and every
            // other mode writes a unit of 0 and an offset of 0.
            if(mode == PIN_VALIDITY_RELATIVE) {
                purchaseEndUnit = PLValidityDates.getUnit(details);
                purchaseEndOffset = PLValidityDates.getOffset(details);
            }
            validityFlist.set(FldPurchaseEndUnit.getInst(), new Integer(purchaseEndUnit));
            validityFlist.set(FldPurchaseEndOffset.getInst(), new Integer(purchaseEndOffset));      
        }
        
        // get optional cycle end details
        if(detailsFlist.hasField(FldCycleEndDetails.getInst())) {
           obj = detailsFlist.get(FldCycleEndDetails.getInst());
           details = ((Integer)obj).intValue();
            mode = PLValidityDates.getMode(details);
            if(mode == PIN_VALIDITY_RELATIVE) {
                cycleEndUnit = PLValidityDates.getUnit(details);
                cycleEndOffset = PLValidityDates.getOffset(details);
            }
            validityFlist.set(FldCycleEndUnit.getInst(), new Integer(cycleEndUnit));
            validityFlist.set(FldCycleEndOffset.getInst(), new Integer(cycleEndOffset));      
        }
        
        // get optional usage end details
        if(detailsFlist.hasField(FldUsageEndDetails.getInst())) {
           obj = detailsFlist.get(FldUsageEndDetails.getInst());
           details = ((Integer)obj).intValue();
            mode = PLValidityDates.getMode(details);
            if(mode == PIN_VALIDITY_RELATIVE) {
                usageEndUnit = PLValidityDates.getUnit(details);
                usageEndOffset = PLValidityDates.getOffset(details);
            }
            validityFlist.set(FldUsageEndUnit.getInst(), new Integer(usageEndUnit));
            validityFlist.set(FldUsageEndOffset.getInst(), new Integer(usageEndOffset));      
        }
        
        return validityFlist;

    }

}
