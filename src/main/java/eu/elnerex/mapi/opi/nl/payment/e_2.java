package eu.elnerex.mapi.opi.nl.payment;

import android.view.View;

import app.model.tse.ValueChangeListener;
import app.settings3.BookingValues;

/**
 * Value listener of a tip row in TipConfigAdapter (kind 7): the picked value becomes the row's
 * amount. The adapter's list is the one its payment method holds, so the payment method sees the
 * change too.
 */
public final class e_2 implements ValueChangeListener {
    public final int kind;
    public final Object owner;
    public final Object item;
    public final Object view;

    public e_2(int kind, Object owner, Object item, Object view) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
        this.view = view;
    }

    @Override
    public void onValueChanged(View view, double newValue) {
        ((BookingValues) this.item).amount = newValue;
    }
}
