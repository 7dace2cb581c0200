package collections;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.callbacks.RepeatCondition;
import app.log2.LogOffloader;
import app.log2.LogChunk;
import base.LazyValue;

/**
 * The periodic round of an owner; kind selects the owner's type. Kind 7 is a LogOffloader: while
 * it runs and is neither busy nor offloading, it starts sending the log files of its log
 * directory (*.log), in name order, resuming at the saved progress. It repeats until the offloader
 * is expired.
 */
public final class ScheduledAction implements RepeatCondition {
    public final int kind;
    public final Object owner;

    public ScheduledAction(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean check(Object task) {
        switch (kind) {
            case 7: {
                LogOffloader offloader = (LogOffloader) owner;
                if (offloader.isExpired()) {
                    return false;
                }
                if (offloader.running && !offloader.offloading && !offloader.isBusy()) {
                    File dir = (File) ((LazyValue) offloader.logDir).getValue();
                    File[] found = dir != null ? dir.listFiles((d, name) -> name.endsWith(".log")) : null;
                    if (found != null && found.length > 0) {
                        Arrays.sort(found);
                        ArrayList files = new ArrayList(Arrays.asList(found));
                        LogChunk chunk = offloader.offloadNextChunk(offloader.lastProgress, files);
                        if (chunk != null) {
                            offloader.offloadChunk(chunk, files);
                        }
                    }
                }
                return true;
            }
            default:
                throw new IllegalStateException("unknown action kind " + kind);
        }
    }
}
