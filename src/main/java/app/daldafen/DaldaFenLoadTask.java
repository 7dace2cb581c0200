/*
 * Creates a DaldaFen in the background with the arguments -1L and false and returns its id as the
 * task result.
 */
package app.daldafen;

import app.async.BaseAsyncTask;
import app.receipt.DaldaFen;

public final class DaldaFenLoadTask extends BaseAsyncTask {
    @Override
    public final Object doInBackground() {
        return DaldaFen.create(-1L, false).id;
    }
}
