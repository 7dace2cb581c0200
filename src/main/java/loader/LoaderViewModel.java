package loader;

import androidx.lifecycle.ViewModel;

/** The view model that keeps a screen's loaders across configuration changes. */
public final class LoaderViewModel extends ViewModel {
}
