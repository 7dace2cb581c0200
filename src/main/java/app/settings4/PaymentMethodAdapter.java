/*
 * Lists payment methods from PaymentMethod.getFiltered in a ListView. Each row shows the method's
 * label, adds its type description in parentheses, and strikes through any method that is not
 * active. Only the row whose item is selectedPaymentMethod shows its edit, move up, move down and
 * delete buttons. Four listener instances are shared by all rows, and each button's tag carries
 * the row's item. notifyDataSetChanged reloads the list before redrawing.
 */
package app.settings4;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import aavax.xml.stream.a_2;
import app.async.ItemStatus;
import app.settings3.PaymentMethod;

import java.util.ArrayList;

public final class PaymentMethodAdapter extends BaseAdapter {
    /**
     * One listener per button kind is created once and reused by every row, which is why getView
     * stores the row's item in each button's tag.
     */
    public final PaymentMethodActionListener editClickListener = new PaymentMethodActionListener(this, 0);
    public final PaymentMethodActionListener moveUpClickListener = new PaymentMethodActionListener(this, 1);
    public final PaymentMethodActionListener moveDownClickListener = new PaymentMethodActionListener(this, 2);
    public final PaymentMethodActionListener deleteClickListener = new PaymentMethodActionListener(this, 3);
    public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    /**
     * Compared by reference in getView, so a row counts as selected only if this is the same
     * instance as the item in the current list.
     */
    public PaymentMethod selectedPaymentMethod = null;

    public PaymentMethodAdapter() {
        paymentMethods = PaymentMethod.getFiltered(false, true, false);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem, getItemId and getView index the list without
        // that check.
        return paymentMethods == null ? 0 : paymentMethods.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        PaymentMethod paymentMethod = paymentMethods.get(position);
        return paymentMethod.key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is. Otherwise a new row is obtained from a_2.b with the
            // list-item layout.
            convertView = a_2.b(parent, R.layout.fragment_paymentmethod_listitem, parent, false);
        }
        TextView labelView = convertView.findViewById(R.id.driverDescriptionTextView);
        View btnBox = convertView.findViewById(R.id.btnBox);
        ButtonWithScaledImage editBtn = convertView.findViewById(R.id.editBtn);
        ButtonWithScaledImage moveUpBtn = convertView.findViewById(R.id.moveUpBtn);
        ButtonWithScaledImage moveDownBtn = convertView.findViewById(R.id.moveDownBtn);
        ButtonWithScaledImage deleteBtn = convertView.findViewById(R.id.deleteBtn);

        PaymentMethod item = paymentMethods.get(position);
        // The type description is appended only when it is non-empty, for example label "Cash"
        // with description "Till" gives "Cash (Till)", and an empty description gives just "Cash".
        String labelString = item.getLabel() + (item.getType().getDescription().length() > 0 ? (" (" + item.getType().getDescription() + ")") : "");
        labelView.setText(labelString);
        // The flag is both set and cleared because a recycled row may still carry the
        // strike-through from the item it showed before.
        if (item.status == ItemStatus.ACTIVE) {
            labelView.setPaintFlags(labelView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            labelView.setPaintFlags(labelView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        editBtn.setTag(item);
        moveUpBtn.setTag(item);
        moveDownBtn.setTag(item);
        deleteBtn.setTag(item);

        // Android passes setSelected from a parent to its children, so after the row is selected
        // its buttons are reset to unselected. INVISIBLE, unlike GONE, keeps the button box's
        // space, so rows keep the same height.
        if (item == selectedPaymentMethod) {
            btnBox.setVisibility(View.VISIBLE);
            convertView.setSelected(true);
            editBtn.setSelected(false);
            moveUpBtn.setSelected(false);
            moveDownBtn.setSelected(false);
            deleteBtn.setSelected(false);
        } else {
            btnBox.setVisibility(View.INVISIBLE);
            convertView.setSelected(false);
        }

        editBtn.setOnClickListener(editClickListener);
        moveUpBtn.setOnClickListener(moveUpClickListener);
        moveDownBtn.setOnClickListener(moveDownClickListener);
        deleteBtn.setOnClickListener(deleteClickListener);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        paymentMethods = PaymentMethod.getFiltered(false, true, false);
        super.notifyDataSetChanged();
    }
}
