/*
 * Handles the reply to one offload submission and decides the next step. From the ack or the error
 * it derives the next chunk: past the sent lines after success, half the size or one line further
 * after an oversized transaction, and none after other failures. It then saves that chunk as
 * progress and continues through LogOffloader. Depending on the case, it moves to the next file
 * when the file had ended, sends the rest of a split batch, reads the next chunk, or finishes the
 * run.
 */
package app.log2;

import android.os.TransactionTooLargeException;

import app.connection.ClientConnection;
import app.connection.ClientConnector;

import base.LazyValue;
import base.LifecycleState;

import app.database.DBManager;

import functions.Mapper;

import logger.Logger2;

import support.types.BaseTask;
import support.types.ObjectHolder;
import support.types.ObjectUtils;

import app.startup2.AppStartup;

import java.util.ArrayList;
import java.util.List;

public final class OffloadResultHandler extends BaseTask implements Mapper {

    /**
     * Holds the end-of-file flag from the read, or null once a chunk is being split.
     */
    public final ObjectHolder ackHolder;
    public final LogChunk chunk;
    public final LogOffloader offloader;
    public final List chunkLines;
    /**
     * The whole batch a halved send was cut from; null for a fresh read.
     */
    public final List remainingLines;
    public final ArrayList pendingFiles;

    public OffloadResultHandler(ObjectHolder value, LogChunk value2, LogOffloader value3, List value4, List value5, ArrayList value6) {
        this.ackHolder = value;
        this.chunk = value2;
        this.offloader = value3;
        this.chunkLines = value4;
        this.remainingLines = value5;
        this.pendingFiles = value6;
    }

    @Override
    public final Object apply(Object result, Object error) {
        Boolean ackResult = (Boolean) result;
        Throwable ackError = (Exception) error;

        LogChunk aChunk = this.chunk;
        LogChunk peekLine = this.chunk;
        int newStart = aChunk.startLine;
        LogOffloader component = this.offloader;
        Object lazyMaxLines = component.maxChunkLines;

        ObjectHolder aAckHolder = this.ackHolder;
        List aChunkLines = this.chunkLines;
        List aRemainingLines = this.remainingLines;
        LogChunk nextChunk = null;

        if (ackError != null) {
            var transactionException = DBManager.findCauseOfType(ackError, TransactionTooLargeException.class);

            // An oversized transaction clears the holder, so the last branch below sends a prefix
            // of the batch. For example, 200 lines become a 100-line chunk at the same start.
            if (transactionException != null) {
                aAckHolder.value = null;
                if (aChunk.lineCount > 1) {
                    nextChunk = peekLine.subChunk(newStart, aChunk.lineCount / 2);
                    component.getLogger().logAt(5, "Cannot offload logs, too large, redo with half chunk size: %s -> %s: %s", ackError.getMessage(), component, nextChunk);
                } else {
                    // A single line that is still too large is skipped: the next chunk starts one
                    // line later, with the full chunk size.
                    nextChunk = peekLine.subChunk(newStart + 1, ((Number) ((LazyValue) lazyMaxLines).getValue()).intValue());
                    component.getLogger().logThrowable(6, ackError, "Cannot offload log statement at line %d, skipping it: %s -> %s", newStart, component, nextChunk);
                }
            } else if (!AppStartup.hasErrorCodeInChain(ackError, 400, 410)) {
                component.getLogger().logThrowable(6, ackError, "Cannot offload logs: %s", component);
            }
        } else {
            boolean successful = ObjectUtils.areEqual(ackResult, Boolean.TRUE);

            if (successful) {
                int newLineCountValue = aChunkLines.size();
                int newLastLineValue = newStart + newLineCountValue;

                // After success, the next chunk starts right after the sent lines. Its size is the
                // chunk size for a fresh read, or what is left of a split batch; starting at 1
                // with 100 of 200 lines sent gives start 101 and 100 lines.
                int lineCount = (aRemainingLines == null || aRemainingLines.isEmpty() ? ((Number) ((LazyValue) lazyMaxLines).getValue()).intValue() : aRemainingLines.size() - aChunkLines.size());
                nextChunk = peekLine.subChunk(newLastLineValue, lineCount);
                // subChunk copied the earlier count, so this adds the lines just sent.
                nextChunk.linesRead += newLineCountValue;
            } else if (ObjectUtils.areEqual(ackResult, Boolean.FALSE)) {
                component.getLogger().logAt(5, "Cannot offload logs, did not get ack: %s", component);
            } else {
                Logger2 logger = component.getLogger();
                ClientConnection activeConnection = ((ClientConnector) ((LazyValue) component.executor).getValue()).getActiveConnection();
                logger.logAt(5, "Offload logs unsupported: %s -> %s", activeConnection != null ? activeConnection.defaultEndpoint.name : null, component);
            }
        }

        var stopLog = false;

        if (nextChunk == null) {
            component.finishChunk(peekLine, true);
        } else if (!component.saveProgress(nextChunk)) {
            component.finishChunk(nextChunk, true);
            component.getLogger().logAt(6, "Cannot save successful progress: %s", component);
        } else if (ObjectUtils.areEqual((Boolean) aAckHolder.value, Boolean.TRUE)) {
            var nextLogChunk = component.offloadNextChunk(nextChunk, this.pendingFiles);

            if (nextLogChunk == null) {
                component.finishChunk(nextChunk, true);
            } else {
                component.offloading = true;
                component.offloadChunk(nextLogChunk, this.pendingFiles);
            }
        } else if (ObjectUtils.areEqual((Boolean) aAckHolder.value, Boolean.FALSE)) {
            // After the first half of a split batch, the rest is sent with no batch list, so its
            // success returns to normal chunk sizing.
            if (aRemainingLines != null && !aRemainingLines.isEmpty()) {
                List receivedfullLines = aRemainingLines.subList(aChunkLines.size(), aRemainingLines.size());
                component.submitOffload(receivedfullLines, null, stopLog, nextChunk, this.pendingFiles);
            } else {
                // Otherwise the next chunk is read from the file.
                component.offloadChunk(nextChunk, this.pendingFiles);
            }
        } else {
            // A null holder sends the first lineCount lines of the batch and keeps the whole batch
            // for the follow-up send.
            int sentEndLine = nextChunk.lineCount;
            List sentfullLines = (aRemainingLines != null ? aRemainingLines : aChunkLines).subList(0, sentEndLine);
            component.submitOffload(sentfullLines, aRemainingLines != null ? aRemainingLines : aChunkLines, stopLog, nextChunk, this.pendingFiles);
        }

        return LifecycleState.INSTANCE;
    }
}
