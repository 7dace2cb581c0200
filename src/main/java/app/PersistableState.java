/*
 * Named state that can be exported as a PersistableBundle.
 */
package app;

import android.os.PersistableBundle;

import app.data.Named;

public interface PersistableState extends Named {

    PersistableBundle toBundle();

}
