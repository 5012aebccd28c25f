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
 * Batch Handler that processes the price list's deal data from the source DB.
 *
 * The deal data is processed with a caching behavior.
 */
public class PLDealBatchHandler extends PLObjectBatchHandler {

  /**
   * Static so the getters work without a handler; each new handler replaces both maps and drops
   * earlier entries.
   */
  private static Map<Long, String> dealCache;
  private static Map<Long, String> dealCodeCache;

  public PLDealBatchHandler() {
    this.priceObject = PLPriceObject.DEAL;
    this.dealCache = new HashMap<Long, String>();
    this.dealCodeCache = new HashMap<Long, String>();
  }

  /**
   * Caches the fetched deal info flist to the deal cache.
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
      String dealName = eachResult.get(FldName.getInst());
      String dealCode = eachResult.get(FldCode.getInst());
      // A repeated id overwrites the earlier name, and a null name is stored as is.
      dealCache.put((poid.getId()), dealName);
      // Missing or empty codes are skipped, so getDealCode gives null for them just as for unknown
      // ids.
      if (dealCode != null && dealCode.length() > 0) {
        dealCodeCache.put((poid.getId()), dealCode);
      }
    }
  }

  /**
   * Returns null for ids not seen in any retrieved batch.
   */
  public static String getDealName(long dealId) {
    return dealCache.get(dealId);
  }

  public static String getDealCode(long dealId) {
    return dealCodeCache.get(dealId);
  }
}
