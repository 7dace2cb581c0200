/*
 * Fullscreen dialog whose layout and lifecycle depend on mode, which is fixed by the constructor
 * used. The Context-only constructor gives mode 0 with default behaviour, the CodeListener one
 * gives mode 1, a barcode scanner, and the List and Product one gives mode 2, an editor for a
 * product's price bulks. The untyped content and target fields change meaning with mode. In mode
 * 1, onCreate stores the scanner view in content, onStart resumes it and starts continuous
 * decoding, and onStop pauses it again.
 */
package app.timerecord;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.pelsavio.ActionClickListener;
import app.pelsavio.ViewActionListener;
import app.model.tse.FullscreenDialog;
import app.product.Product;
import app.products.view.DismissOnBackDialog;
import app.products.view.PriceBulkAdapter;
import scanner.ActionDispatcher;
import scanner.CodeListener;

import com.journeyapps.barcodescanner.BarcodeView;
import barcode.ScanResult;
import app.decoding.DecoderResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.DialogTitleTextView;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.pepperm.cashbox.demo.R;

import java.util.List;
import java.util.Objects;

public final class ScannerDialog extends FullscreenDialog {
    public final int mode;
    /**
     * Mode 1: the DecoratedBarcodeView found in onCreate. Mode 2: the list given to
     * PriceBulkAdapter. It is read back through casts, so it must hold the type the current mode
     * expects.
     */
    public Object content;
    /**
     * Mode 1: the CodeListener from the constructor. Mode 2: the Product whose short text fills
     * the title.
     */
    public Object target;

    public ScannerDialog(Context context) {
        super(context);
        mode = 0;
    }

    @Override
    public void onCreate(Bundle bundle) {
        switch (mode) {
            case 1:
                {
                    super.onCreate(bundle);
                    setContentView(R.layout.fragment_barcodescan_dialog);
                    View closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);
                    // Fails at once with a NullPointerException if the layout lacks the view,
                    // rather than later when a listener is attached.
                    Objects.requireNonNull(closeBtn);
                    DecoratedBarcodeView barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.barcodeScannerView);
                    Objects.requireNonNull(barcodeScannerView);
                    // Kept so onStart and onStop resume and pause the same view.
                    content = barcodeScannerView;
                    closeBtn.setOnClickListener(new ViewActionListener(28, this));
                    return;
                }
            case 2:
                {
                    super.onCreate(bundle);
                    requestWindowFeature(1);
                    setContentView(R.layout.fragment_product_pricebulks_edit_dialog);
                    TextView dialogtitletextview = (DialogTitleTextView) findViewById(R.id.titleTextView);
                    Objects.requireNonNull(dialogtitletextview);
                    ListViewWithoutScrolling priceBulksListView = (ListViewWithoutScrolling) findViewById(R.id.priceBulksListView);
                    Objects.requireNonNull(priceBulksListView);
                    View addBtn = (ButtonWithScaledImage) findViewById(R.id.addBtn);
                    Objects.requireNonNull(addBtn);
                    View closeButton = (ButtonWithScaledImage) findViewById(R.id.closeButton);
                    Objects.requireNonNull(closeButton);
                    String string = getContext().getString(R.string.lbl_priceBulk_for);
                    Product product = (Product) this.target;
                    // Example: a template "X $1" with textShort "Cola" becomes "X Cola"; only the
                    // literal "$1" is replaced.
                    dialogtitletextview.setText(string.replace("$1", product.textShort));
                    // The adapter and the list view are passed to the add and close listeners
                    // below, so those act on the rows this dialog shows.
                    PriceBulkAdapter adapter = new PriceBulkAdapter((List) content, product);
                    priceBulksListView.setAdapter(adapter);
                    addBtn.setOnClickListener(new ActionClickListener(this, adapter, 9));
                    closeButton.setOnClickListener(new ActionClickListener(this, priceBulksListView, 10));
                    // Registered with the dialog's back-press dispatcher, built with the same list
                    // view as the close button's listener.
                    DismissOnBackDialog dismissOnBackDialog = new DismissOnBackDialog(this, priceBulksListView);
                    getOnBackPressedDispatcher().a(dismissOnBackDialog);
                    return;
                }
            default:
                super.onCreate(bundle);
                return;
        }
    }

    @Override
    public void onStart() {
        switch (mode) {
            case 1:
                {
                    // content is set only in onCreate, so this relies on onCreate running before
                    // onStart, as the dialog lifecycle does.
                    super.onStart();
                    ((DecoratedBarcodeView) this.content).resume();
                    DecoratedBarcodeView scannerView = (DecoratedBarcodeView) this.content;
                    // Each decoded result's raw bytes and text are wrapped in a DecoderResult and
                    // then a ScanResult before the dispatcher sees them; the other two
                    // DecoderResult arguments stay null.
                    ActionDispatcher dispatcher = new ActionDispatcher(0, this);
                    // continuous decoding; each decoded text goes to the dispatcher
                    scannerView.decodeContinuous(result -> dispatcher.onBarcodeDecoded(
                            new ScanResult(new DecoderResult(result.getRawBytes(), result.getText(), null, null))));
                    return;
                }
            default:
                super.onStart();
                return;
        }
    }

    @Override
    public void onStop() {
        switch (mode) {
            case 1:
                // Pausing here pairs with the resume in onStart, so scanning runs only between
                // start and stop.
                super.onStop();
                ((DecoratedBarcodeView) content).pause();
                return;
            default:
                super.onStop();
                return;
        }
    }

    public ScannerDialog(Context context, List list, Product product) {
        super(context);
        mode = 2;
        this.content = list;
        this.target = product;
    }

    public ScannerDialog(Context context, CodeListener listener) {
        super(context);
        mode = 1;
        requestWindowFeature(1);
        this.target = listener;
    }
}
