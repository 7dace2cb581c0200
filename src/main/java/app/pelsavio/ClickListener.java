/*
 * Handles clicks for controls inside full-screen dialogs, choosing the action by the kind given at
 * construction and casting owner to the dialog that kind expects. Kinds 0 and 1 move the edited
 * image to the front or the back of its parent's drawing order and confirm it with a short toast.
 * Any other kind saves the current product variant and opens a multi-select list of the other
 * variants, handing the result to a DialogDismissListener.
 */
package app.pelsavio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.helpers.AppUtils;
import app.model.tse.FullscreenDialog;
import app.cashbox.dialog.ConfigurableDialog;
import app.product.ProductVariant;
import app.notification.SelectableListAdapter;
import app.notification.SelectionDialog;
import app.dialogs.DialogDismissListener;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.List;

public final class ClickListener implements View.OnClickListener {
    public final Context context;
    public final int kind;
    public final FullscreenDialog owner;

    public ClickListener(FullscreenDialog owner, Context context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        SelectionDialog selectionDialog;
        switch (this.kind) {
            case 0:
                ImageEditOverlay imageEditOverlay = (ImageEditOverlay) this.owner;
                ViewGroup viewGroup = (ViewGroup) imageEditOverlay.image.getParent();
                // Removing and re-adding the view puts it last among the parent's children, which
                // draws it on top of its siblings.
                viewGroup.removeView(imageEditOverlay.image);
                viewGroup.addView(imageEditOverlay.image);
                AppUtils.showToastWithDuration(this.context, R.string.lbl_brought2Foreground, 900);
                return;
            case 1:
                ImageEditOverlay imageEditOverlay2 = (ImageEditOverlay) this.owner;
                ViewGroup viewGroup2 = (ViewGroup) imageEditOverlay2.image.getParent();
                viewGroup2.removeView(imageEditOverlay2.image);
                // Re-adding at index 0 puts the view first among the children, so it is drawn
                // beneath its siblings.
                viewGroup2.addView(imageEditOverlay2.image, 0);
                AppUtils.showToastWithDuration(this.context, R.string.lbl_brought2Background, 900);
                return;
            default:
                ConfigurableDialog configurableDialog = (ConfigurableDialog) this.owner;
                // The current variant is saved before the list is built; item itself is left out
                // by reference, not by name.
                ConfigurableDialog.saveVariant(configurableDialog);
                List arrayList = new ArrayList();
                for (ProductVariant productVariant : (List<ProductVariant>) configurableDialog.secondary) {
                    if (productVariant != ((ProductVariant) configurableDialog.item)) {
                        arrayList.add(productVariant.getName());
                    }
                }
                selectionDialog = new SelectionDialog(this.context);
                selectionDialog.setCloseVisible(true);
                selectionDialog.setSelectionButtonsVisible(true);
                selectionDialog.setMultiSelect(true);
                selectionDialog.setTitle(R.string.lbl_productVariantGroupLabel);
                selectionDialog.setListAdapter(new SelectableListAdapter(arrayList));
                // When item has a position other than -1, each other variant at that position is
                // checked in the list by matching its name; a duplicate name matches its first
                // entry, and the last match found sets selectedIndex.
                if (((ProductVariant) configurableDialog.item).position != -1) {
                    for (ProductVariant productVariant2 : (List<ProductVariant>) configurableDialog.secondary) {
                        if (productVariant2.position == ((ProductVariant) configurableDialog.item).position) {
                            int i = 0;
                            while (i < arrayList.size()) {
                                if (((String) arrayList.get(i)).equals(productVariant2.getName())) {
                                    selectionDialog.selectedIndex = i;
                                    selectionDialog.selectionListView.setItemChecked(i, true);
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                }
                // DialogDismissListener kind 14 receives this listener and the dialog and acts on
                // the selection when the dialog closes.
                selectionDialog.setOnDismissListener(new DialogDismissListener(this, selectionDialog, 14));
                selectionDialog.show();
                return;
        }
    }
}
