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
 * Batch Handler that processes the price list's discount data from the source
 * DB.
 *
 * The discount data is processed with a caching behavior.
 */
public class PLDiscountBatchHandler extends PLObjectBatchHandler {

  /**
   * Static so the getters work without a handler; each new handler replaces both maps and drops
   * earlier entries.
   */
  private static Map<Long, String> discountCache;
  private static Map<Long, String> discountCodeCache;

  public PLDiscountBatchHandler() {
    this.priceObject = PLPriceObject.DISCOUNT;
    this.discountCache = new HashMap<Long, String>();
    this.discountCodeCache = new HashMap<Long, String>();
  }

  /**
   * Caches the retrieved flist to the in-memory cache.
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
      String discName = eachResult.get(FldName.getInst());
      String discCode = eachResult.get(FldCode.getInst());
      // A repeated id overwrites the earlier name, and a null name is stored as is.
      discountCache.put((poid.getId()), discName);
      // Missing or empty codes are skipped, so getDiscountCode gives null for them just as for
      // unknown ids.
      if (discCode != null && discCode.length() > 0) {
        discountCodeCache.put((poid.getId()), discCode);
      }
    }
  }

  /**
   * Returns null for ids not seen in any retrieved batch.
   */
  public static String getDiscountName(long discountId) {
    return discountCache.get(discountId);
  }

  public static String getDiscountCode(long discountId) {
    return discountCodeCache.get(discountId);
  }
}
