/*
 * Round trip for product groups: the export writes the groups to the cache directory, the group is
 * then renamed in memory, and importing the same file restores the exported text.
 */
package app.exchange;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.product.ProductGroup;

/** The product groups export and import of the export screen: a CSV file written and read back restores the groups. */
@RunWith(RobolectricTestRunner.class)
public class ExImportHandlerTest {

    @Test
    public void productGroupsCsvExportReadsBack() throws Exception {
        AppStarter.start();
        Context context = RuntimeEnvironment.getApplication();
        ProductGroup group = ProductGroup.createNew();
        // The text holds the CSV separator ';' and a non-ASCII letter, so the file must keep both
        // for the text to come back unchanged.
        group.setText("Getränke; kalt");
        String dir = context.getCacheDir().getAbsolutePath();

        // Export (apply) and import (update) use file number 1 in the same directory, so the
        // import reads the file just written.
        ExImportHandler groups = new ExImportHandler(context, 1);
        groups.active = true;
        groups.apply(dir, 1, null, false);
        assertFalse(groups.getState().text, groups.getState().isError());

        group.setText("changed");
        groups.update(dir, 1, false);
        assertFalse(groups.getState().text, groups.getState().isError());
        assertEquals("Getränke; kalt", ProductGroup.getById(group.id).text);
    }
}
