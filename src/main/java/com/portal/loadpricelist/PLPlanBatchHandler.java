package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldResults;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Batch Handler that processes the price list's plan data from the source DB.
 *
 * The plan data is processed with a caching behavior.
 */
public class PLPlanBatchHandler extends PLObjectBatchHandler {

  /**
   * Static so the getters work without a handler; each new handler replaces both maps and drops
   * earlier entries.
   */
  private static Map<Long, String> planCache;
  private static Map<Long, String> planCodeCache;

  public PLPlanBatchHandler() {
    this.priceObject = PLPriceObject.PLAN;
    this.planCache = new HashMap<Long, String>();
    this.planCodeCache = new HashMap<Long, String>();
  }

  /**
   * Caches the fetched plan info flist to the plan cache.
   * 
   * @param flist retrieved flist
   * @throws EBufException if reading from the flist fails
   */
  @Override
  public void addToCache(FList flist) throws EBufException {
    Enumeration resultsEnum = flist.get(FldResults.getInst()).elements();
    while (resultsEnum.hasMoreElements()) {
      FList eachResult = (FList) resultsEnum.nextElement();
      Poid poid = eachResult.get(FldPoid.getInst());
      String planName = eachResult.get(FldName.getInst());
      String planCode = eachResult.get(FldCode.getInst());
      // A repeated id overwrites the earlier name, and a null name is stored as is.
      planCache.put(poid.getId(), planName);
      // Missing or empty codes are skipped, so getPlanCode gives null for them just as for unknown
      // ids.
      if (planCode != null && planCode.length() > 0) {
        planCodeCache.put(poid.getId(), planCode);
      }
    }
  }

  /**
   * Returns null for ids not seen in any retrieved batch.
   */
  public static String getPlanName(long planId) {
    return planCache.get(planId);
  }

  public static String getPlanCode(long planId) {
    return planCodeCache.get(planId);
  }
}
