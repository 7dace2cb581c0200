/*
 * Sends log file contents over a client connection in chunks of lines, and records the current
 * range in a progress file. offloadNextChunk takes the next file from a list and positions a
 * reader at the chunk's start line. offloadChunk then reads that chunk's lines, and submitOffload
 * hands them to the connector with an OffloadResultHandler. On reply, the handler saves progress
 * and calls back into offloadChunk, submitOffload or offloadNextChunk. finishChunk ends the run
 * whenever the host is busy or the offloader is stopped or stale, closing the chunk's reader;
 * OffloadSupplier builds the lazy values.
 */
package app.log2;

import collections.ScheduledAction;

import app.connection.ClientConnector;
import app.connection.ResultCallback;

import base.LazyMode;
import base.LazyValue;

import app.dispatch.ByteList;
import app.dispatch.CloseableHandlerThread;
import app.dispatch.Disposable;
import app.dispatch.LooperHandler;
import app.dispatch.PaymentClient;

import app.handlers.BackgroundTask;

import app.ui.helpers.AppUtils;

import logging.LogRecord2;
import logger.Logger2;

import strings.ToStrings;

import app.bundle.RemoteRequestRouter;

import support.types.ObjectHolder;
import support.types.ObjectUtils;

import text.Charsets;

import app.helper.CashboxUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class LogOffloader implements Disposable {
    public final LooperHandler scheduler;
    public final PaymentClient host;
    public final Object logger;
    /**
     * Lazy chunk size in lines; OffloadSupplier's selector 0 gives 200.
     */
    public final Object maxChunkLines;
    public final Object rateLimit;
    public final Object logDir;
    public final Object executor;
    /**
     * The chunk most recently written to the progress file; toString shows it.
     */
    public LogChunk lastProgress;
    /**
     * Set when a run moves on to another chunk, and cleared by finishChunk.
     */
    public boolean offloading;
    public boolean running;
    public boolean stopped;
    /**
     * finishChunk treats FALSE here as a failed run and resets the field to null each time it ends
     * a run.
     */
    public Boolean ackResult;

    @Override
    public final void dispose() {
        try {
            // Setting stopped first makes isExpired report true, so a running chunk loop ends at
            // its next finishChunk check.
            stopped = true;
            scheduler.close();
            Object lock = ClientConnector.lock;
            ByteList.clear();
        } catch (Throwable th) {
            // rethrowUnchecked throws the caught throwable as is, checked ones included, without
            // wrapping it.
            throw rethrowUnchecked(th);
        }
    }

    public LogOffloader(PaymentClient other) {
        this.host = other;

        LazyMode lzMode = LazyMode.NONE;
        // Each lazy value is built from an OffloadSupplier whose selector decides what it returns.
        this.logDir = AppUtils.createLazyByMode(lzMode, new OffloadSupplier(this, 2));
        this.rateLimit = AppUtils.createLazyByMode(lzMode, new OffloadSupplier(this, 4));
        this.logger = AppUtils.createLazyByMode(lzMode, new OffloadSupplier(this, 3));
        this.maxChunkLines = AppUtils.createLazyByMode(lzMode, new OffloadSupplier(this, 0));
        this.running = true;

        CloseableHandlerThread handlerThread = new CloseableHandlerThread("acme-log-offload", 1);

        // A daemon thread, so this thread alone does not keep the process alive.
        handlerThread.setDaemon(true);
        handlerThread.start();

        boolean deferInner = true;
        LooperHandler newHandler = new LooperHandler(handlerThread, deferInner);
        ScheduledAction action = new ScheduledAction(7, this);
        boolean immediate = false;

        // Posts one task on the new handler thread with a 60000 ms (one minute) delay.
        newHandler.postDelayed(new BackgroundTask(action, newHandler, 7, immediate), 60000L);

        this.scheduler = newHandler;
        this.executor = AppUtils.createLazyByMode(lzMode, new OffloadSupplier(this, 1));
    }

    public final Logger2 getLogger() {

        return (Logger2) ((LazyValue) this.logger).getValue();
    }

    public final LogChunk offloadNextChunk(LogChunk chunk, ArrayList files) {

        // Stays true only when the skip loop reaches end of file before the chunk's start line.
        boolean reachedEnd = true;
        LogChunk next = null;

        closing: {
            // Closes the previous chunk's reader and logs, at level 3, how many lines were
            // offloaded. When there is no reader, or the close fails, this logging is skipped.
            if (chunk != null) {
                try {
                    BufferedReader reader = chunk.reader;

                    if (reader == null) {
                        break closing;
                    }
                    chunk.reader = null;
                    reader.close();
                } catch (IOException e) {
                    break closing;
                }

                DelegatingLogger logger = this.host.getLogger();
                boolean offloaded = chunk.linesRead > 0;

                if (logger != null) {
                    Logger2 delegate = logger.delegate;

                    if (offloaded && delegate.isEnabled(3)) {
                        LogRecord2 record = delegate.beginEntry("Log file offloaded: %s = %d -> %s", chunk.fileName, chunk.linesRead, this);

                        if (record != null) {
                            logger.endSpan(delegate.getTag(), 3, record);
                        } else if (record != null) {
                            logger.logObject(3, record, delegate.getTag());
                        }
                    }
                }
            }
        }

        // Files are taken from the front of the list; an empty list ends the run with null.
        File retryFile = (File) (files.isEmpty() ? null : files.remove(0));

        if (retryFile != null) {
            if (chunk == null || !ObjectUtils.areEqual(retryFile.getName(), chunk.fileName)) {
                chunk = new LogChunk(retryFile.getName(), 1, ((Number) ((LazyValue) this.maxChunkLines).getValue()).intValue());
            }

            // Progress is saved before any read, so a failure here returns null without opening
            // the file.
            if (!this.saveProgress(chunk)) {
                this.getLogger().logAt(5, "Cannot save progress for file: %s", this);
                return null;
            }

            // When the host is busy or the offloader expired, nothing is opened and null is
            // returned.
            if (!this.isBusy() && !this.isExpired()) {
                BufferedReader reader;

                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(retryFile)));
                } catch (Exception e) {
                    // A file that cannot be opened yields null, and the remaining files stay in
                    // the list.
                    return next;
                }

                chunk.reader = reader;
                chunk.linesRead = 0;

                int line = chunk.startLine;
                Boolean nextResult;

                // Skip the lines before the chunk's start; null when reading fails
                skipping: {
                    endOfFile: {
                        // Reads and discards startLine minus one lines; for a chunk starting at
                        // 201, that is 200 lines.
                        if (line > 1) {
                            for (int i = 1; i < line; i++) {
                                String text;

                                try {
                                    BufferedReader current = chunk.reader;
                                    text = current != null ? current.readLine() : null;
                                } catch (Exception e) {
                                    try {
                                        BufferedReader current = chunk.reader;
                                        if (current != null) {
                                            chunk.reader = null;
                                            current.close();
                                        }
                                    } catch (IOException closeError) {
                                    }
                                    // A read error closes the reader and yields null.
                                    nextResult = null;
                                    break skipping;
                                }

                                if (text == null) {
                                    break endOfFile;
                                }
                            }
                        }
                        reachedEnd = false;
                    }
                    nextResult = reachedEnd;
                }

                if (nextResult != null) {
                    // If the file ended before the start line, the chunk is passed on recursively:
                    // its reader is closed there and the next file is tried. Otherwise the chunk
                    // is returned with its reader at the start line.
                    next = nextResult.equals(Boolean.TRUE) ? this.offloadNextChunk(chunk, files) : chunk;
                }
            }
        }
        return next;
    }

    public final void offloadChunk(LogChunk chunk, ArrayList files) {
        // Stops at once when busy or expired; finishChunk has then already closed the reader.
        if (finishChunk(chunk, false)) {
            return;
        }
        var newList = new ArrayList<String>(chunk.lineCount);
        var done = false;

        try {
            var i = chunk.startLine;
            var end = chunk.endLine;

            // Reads at most lineCount lines, from startLine to endLine inclusive. Reaching end of
            // file stops the loop early and sets done, which later tells the result handler that
            // this file has nothing more.
            if (i <= end) {
                while (true) {

                    String nextLine = null;
                    BufferedReader reader = chunk.reader;

                    if (reader != null) {
                        nextLine = reader.readLine();
                    }

                    if (nextLine == null) {
                        done = true;
                        break;
                    } else {
                        newList.add(nextLine);
                    }

                    if (i == end) {
                        break;
                    }

                    i++;
                }
            }
        } catch (Exception e) {
            finishChunk(chunk, true);
            return;
        }

        // Nothing was read, so the file ended at the start line; the next file is tried, or the
        // run finishes.
        if (newList.isEmpty()) {
            var nextChunk = offloadNextChunk(chunk, files);

            if (nextChunk == null) {
                finishChunk(chunk, true);
            } else {
                offloading = true;
                offloadChunk(nextChunk, files);
            }
            return;
        }

        // allLines is null for a fresh read; the handler fills it only when it splits a batch.
        submitOffload(newList, null, done, chunk, files);
    }

    public final void submitOffload(List lines, List allLines, boolean done, LogChunk currentChunk, ArrayList files) {
        if (finishChunk(currentChunk, false)) {
            return;
        }
        // The holder carries the end-of-file flag to OffloadResultHandler, which sets it to null
        // when it halves a chunk.
        var newObjectHolder = new ObjectHolder(0);
        newObjectHolder.value = done;

        ClientConnector connector = (ClientConnector) ((LazyValue) this.executor).getValue();
        var newOffloadResultHandler = new OffloadResultHandler(newObjectHolder, currentChunk, this, lines, allLines, files);

        connector.connect(0, new ResultCallback(newOffloadResultHandler, lines, 0));
    }

    @Override
    public final boolean isExpired() {
        // Expired once dispose has run, or when the host session reports stale.
        return this.stopped || this.host.getSession().isStale();
    }

    public final boolean saveProgress(LogChunk chunk) {
        File container2 = (File) ((LazyValue) this.logDir).getValue();

        if (container2 != null) {
            File progressFile = new File(container2, "progress");
            // Three lines: file name, start line and end line, e.g. "app.log\n201\n400".
            String content = chunk.fileName + "\n" + chunk.startLine + "\n" + chunk.endLine;

            try {
                Charset set = Charsets.UTF8;
                ObjectUtils.checkParameter(content, "text");
                ObjectUtils.checkParameter(set, "charset");

                FileOutputStream stream = new FileOutputStream(progressFile);

                try {
                    AppUtils.writeStringChunked(stream, content, set);
                } catch (Throwable writeError) {
                    // A write failure closes the stream, adding any close error as suppressed. It
                    // is then rethrown into the catch below, so the method returns false.
                    CashboxUtils.closeWithSuppressed(stream, writeError);
                    throw writeError;
                }

                stream.close();
                // Recorded only after the stream closed without error.
                this.lastProgress = chunk;
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    public final boolean finishChunk(LogChunk chunk, boolean force) {
        // Unless forced, a run ends only when the host is busy or the offloader expired; false
        // tells the caller to go on.
        if (!force && !this.isBusy() && !this.isExpired()) {
            return false;
        }

        // Computed before ackResult is cleared below. When it is true, the connector gets the
        // token "offload done".
        boolean failure = ObjectUtils.areEqual(this.ackResult, Boolean.FALSE) && !this.isBusy();

        this.offloading = false;
        this.ackResult = null;
        if (chunk != null) {
            try {
                BufferedReader doOffload = chunk.reader;

                if (doOffload != null) {
                    chunk.reader = null;
                    doOffload.close();
                }
            } catch (IOException e) {
            }
        }

        if (failure) {
            ((ClientConnector) ((LazyValue) this.executor).getValue()).setToken("offload done");
        }

        return true;
    }

    public final boolean isBusy() {
        PaymentClient aggregator = this.host;

        // Busy while either the dispatcher's group or the stats router's group is in use.
        return aggregator.getDispatcher().group.isInUse() || ((RemoteRequestRouter) aggregator.statsLazy.getValue()).group.isInUse();
    }

    @Override
    public final String toString() {
        return ToStrings.formatSigned(this, new Object[]{this.lastProgress, this.offloading}, false);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable node) throws T {
        throw (T) node;
    }
}
