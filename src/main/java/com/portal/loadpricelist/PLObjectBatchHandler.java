package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.PortalContext;
import com.portal.pcm.fields.FldResults;

/**
 * Generic batch retrieval logic for pricelist objects. Contains the default
 * behavior for handling all pricelist retrieval tasks, aside from the product
 * objects.
 *
 * Allows reusability in the default task flow as well as non-default use-cases
 * where further processing must be factored-in. E.g. Caching of intermediate
 * results.
 */
public class PLObjectBatchHandler implements PLBatchHandler {

    protected PLPriceObject priceObject;
    
    /**
     * Fetches in batches of batchSize and writes each batch to its own numbered file. Returns the
     * last write result, a failed write's result, or -1 on an EBufException.
     */
    @Override
    public int retrieveAndWrite(int batchSize, String filename) {
        int batchCounter = 0;
        PortalContext ctx = LoadPriceList.getContext();
        // The same input flist is used for every fetch and for the closing call.
        FList inflist = PLUtil.prepFlist(ctx.getCurrentDB(), this.priceObject,
                batchSize);
        // Stays 1 if no batch has results, so an empty retrieval counts as success.
        int result = 1;
        int fileCounter = 1;
        boolean isLastBatch = false;

        try {
            while (!isLastBatch) {
                int opcode;
                if (batchCounter == 0) {
                    // First batch
                    opcode = 17;
                } else {
                    // 2nd through nth batch
                    opcode = 18;
                }
                FList outflist = ctx.opcode(opcode, inflist);
                if (outflist.hasField(FldResults.getInst())) {
                    // Rows are cached before the write, so they stay cached even if the write
                    // fails.
                    addToCache(outflist);
                    batchCounter = outflist.get(FldResults.getInst())
                            .getSize();
                    // A short batch is the last one. A full batch forces another fetch, which may
                    // come back empty. For example, 250 rows with batchSize 100 give batches of
                    // 100, 100 and 50.
                    if (batchCounter < batchSize) {
                        isLastBatch = true;
                    }
                    result = write(outflist, filename, fileCounter);
                    if (result <= 0) {
                        DefaultLog.log(2, "Failed while writing "
                                + "the batch to XML");
                        return result;
                    }
                } else {
                    // Exit the loop if no results field exists.
                    isLastBatch = true;
                }
                fileCounter++;
            }
        } catch (EBufException e) {
            DefaultLog.log(2, "Error during retrieving and "
                    + "writing the batch: " + e.toString());
            return -1;
        } finally {
            // Runs on every exit, including the early return after a failed write and the
            // EBufException path.
            try {
                ctx.opcode(19, inflist);
            } catch (EBufException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected void addToCache(FList result) throws EBufException {
        // Do nothing by default. Override to enable caching for a pricelist
        // object.
    }

    protected int write(FList outflist, String filename, int fileCounter) {
        String subFilename = PLUtil.generateFileName(filename, this.priceObject,
                fileCounter);
        return PLDBOperation.writeToXml(outflist, subFilename,
                this.priceObject);
    }

}
