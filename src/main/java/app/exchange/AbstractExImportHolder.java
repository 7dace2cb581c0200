package app.exchange;

import app.async.DateIntervalEnum;

/**
 * An import/export holder that names its two jobs exportData and updateData: the export runs on
 * apply, the import on update.
 */
public abstract class AbstractExImportHolder extends AbstractHolder {

    public abstract void exportData(String exportPath, int fileType, DateIntervalEnum dateInterval, boolean test);

    public abstract void updateData(String importPath, int fileType, boolean test);

    @Override
    public final void apply(String exportPath, int fileType, DateIntervalEnum dateInterval, boolean test) {
        exportData(exportPath, fileType, dateInterval, test);
    }

    @Override
    public final void update(String importPath, int fileType, boolean test) {
        updateData(importPath, fileType, test);
    }
}
