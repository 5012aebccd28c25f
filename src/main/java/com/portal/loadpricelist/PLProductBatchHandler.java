/*
 * Fetches every product with one search call and caches each id's name and code in static maps. It
 * then walks the cached ids, pulls each product's detailed flist and merges these into a batch.
 * Every batchSize products, plus the remainder, go to a numbered XML file. The caches are static,
 * so the getters serve all callers, and each constructor call replaces them with empty maps.
 * addToCache must run before handleProductInfo, because the batching loop iterates only over
 * cached ids.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.PortalContext;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldResults;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Batch Handler that processes the price list's product data from the source
 * DB.
 *
 * The product is processed with a caching behavior.
 */
public class PLProductBatchHandler implements PLBatchHandler {

  /**
   * Maps product id to name; filled by addToCache and read by getProdName and by
   * handleProductInfo's loop.
   */
  private static Map<Long, String> productCache;
  private static Map<Long, String> productCodeCache;
  private PLPriceObject priceObject = PLPriceObject.PRODUCT;

  public PLProductBatchHandler() {
    this.productCache = new HashMap<Long, String>();
    this.productCodeCache = new HashMap<Long, String>();
  }

  @Override
  public int retrieveAndWrite(int batchSize, String filename) {
    int result = 0;
    try {
      PortalContext ctx = LoadPriceList.getContext();
      FList flist = PLUtil.prepFlist(ctx.getCurrentDB(), priceObject,
          batchSize);
      // One call returns the whole product list; unlike PLObjectBatchHandler there is no follow-up
      // or closing call.
      FList outflist = ctx.opcode(7, flist);
      // With no results field and an empty cache, handleProductInfo writes no file and returns 1.
      if (outflist.hasField(FldResults.getInst()))
        addToCache(outflist);
      result = handleProductInfo(ctx, batchSize, filename);
      if (result > 0) {
        return result;
      }
      // Reached only when handleProductInfo returned zero or less; that value is passed on to the
      // caller.
      DefaultLog.log(2, "Error while processing the retrieved "
          + "products");
    } catch (EBufException e) {
      DefaultLog.log(2, "Error while retrieving and writing: " +
          e.toString());
      return -1;
    }
    return result;
  }

  private int handleProductInfo(PortalContext ctx, int batchSize,
      String filename) {
    // Starts at 1 so an empty cache, where the loop never runs, counts as success.
    int result = 1;
    try {
      FList products = new FList();
      int fileCtr = 1;
      int batchCtr = 0;
      Set keySet;
      int totalNumProducts;
      int numProducts;
      keySet = productCache.keySet();
      totalNumProducts = keySet.size();
      numProducts = 0;
      // For each retrieved object ID, prepare a product info flist
      for (long objId : (Set<Long>) keySet) {
        numProducts++;
        Poid objPoid = new Poid(ctx.getCurrentDB(), objId,
            priceObject.getObjType());
        FList args = new FList();
        args.set(FldPoid.getInst(), objPoid);
        // Append single product info flist to entire batch of products
        products = append(products, ctx.opcode(657, args));
        batchCtr++;
        // Writes when the batch is full or the last id is reached. Example: 5 products with
        // batchSize 2 give files 1 and 2 with two products each and file 3 with one.
        if (batchCtr != batchSize && numProducts != totalNumProducts) {
          continue;
        }
        result = write(products, filename, fileCtr);
        if (result <= 0) {
          DefaultLog.log(2, "Failed while writing the batch to"
              + " XML");
          return result;
        }
        // A fresh flist for each batch keeps each file to its own products.
        products = new FList();
        batchCtr = 0;
        fileCtr++;
      }
    } catch (EBufException e) {
      DefaultLog.log(2, "Can not Load price list from "
          + "database!\n" + e.toString());
      return -1;
    }
    return result;
  }

  private void addToCache(FList result) throws EBufException {
    Enumeration resultsEnum = result.get(FldResults.getInst()).elements();
    while (resultsEnum.hasMoreElements()) {
      FList eachResult = (FList) resultsEnum.nextElement();
      Poid poid = eachResult.get(FldPoid.getInst());
      String prodName = eachResult.get(FldName.getInst());
      String prodCode = eachResult.get(FldCode.getInst());
      productCache.put(poid.getId(), prodName);
      // Unlike the other handlers' code caches, null or empty codes are stored too, and
      // getProdCode returns them as stored.
      productCodeCache.put(poid.getId(), prodCode);
    }
  }

  /**
   * Merges one product's info flist into the batch. The first flist, or one that lacks a products
   * array, is appended whole. Otherwise only the first entry of its products array is added to the
   * existing array. Errors are logged, and the batch is returned as built so far.
   */
  private FList append(FList products, FList flist) {
    try {
      Enumeration productsEnum = null;

      if (products.hasField(FldProducts.getInst())) {
        if (flist.hasField(FldProducts.getInst())) {
          productsEnum = flist.get(FldProducts.getInst())
                              .getValueEnumerator();
          SparseArray destProds = products.get(FldProducts.getInst());
          if (productsEnum.hasMoreElements()) {
            destProds.add((FList) productsEnum.nextElement());
          }
        } else {
          products.append(flist);
        }
      } else {
        products.append(flist);
      }
    } catch (Exception e) {
      DefaultLog.log(2, "Unable to prepare the products flist");
    }
    return products;
  }

  /**
   * Writes the product's info flist to XML
   * @param productFlist product info flist to write
   * @param filename base file name
   * @param fileCtr number of the output file
   * @return result of the XML write
   */
  public int write(FList productFlist, String filename, int fileCtr) {
    String subFilename = PLUtil.generateFileName(filename, priceObject,
        fileCtr);
    return PLDBOperation.writeToXml(productFlist, subFilename, priceObject);
  }

  public static String getProdName(long prodId) {
    return productCache.get(prodId);
  }

  public static String getProdCode(long prodId) {
    return productCodeCache.get(prodId);
  }
}
