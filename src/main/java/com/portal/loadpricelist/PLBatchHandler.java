/*
 * Contract: fetch one price-list object type in batches and write XML files.
 */
package com.portal.loadpricelist;

public interface PLBatchHandler {
    int retrieveAndWrite(int batchSize, String filename);
}
