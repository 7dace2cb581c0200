/*
 * Builds a numeric keypad by inflating a layout into this ConstraintLayout and binding its
 * fourteen buttons: ten digits, comma, minus, backspace and OK. Each button gets its own
 * NumberPadClickListener, built with this view and an integer code. The listener field is set
 * through setOnNumberPadClickedListener. Comma and minus start hidden and disabled, and setEnabled
 * cascades through the whole child tree.
 */
package com.brideto.commonslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pepperm.cashbox.demo.R;

import app.model.tse.NumberPadClickListener;
import app.model.tse.NumberPadListener;

/**
 * Ziffernblock mit den Tasten 0-9, Komma, Minus, Backspace und OK.
 */
public class NumberPadView extends ConstraintLayout {

    /**
     * Stays null until setOnNumberPadClickedListener is called.
     */
    public NumberPadListener listener;

    /**
     * Each button is looked up by id in the inflated layout. If the layout's view there is not a
     * ButtonWithScaledImage, construction fails with a ClassCastException.
     */
    public final ButtonWithScaledImage backspaceButton;
    public final ButtonWithScaledImage okButton;
    public final ButtonWithScaledImage minusButton;
    public final ButtonWithScaledImage commaButton;
    public final ButtonWithScaledImage number0Button;
    public final ButtonWithScaledImage number1Button;
    public final ButtonWithScaledImage number2Button;
    public final ButtonWithScaledImage number3Button;
    public final ButtonWithScaledImage number4Button;
    public final ButtonWithScaledImage number5Button;
    public final ButtonWithScaledImage number6Button;
    public final ButtonWithScaledImage number7Button;
    public final ButtonWithScaledImage number8Button;
    public final ButtonWithScaledImage number9Button;


    public NumberPadView(Context context, AttributeSet attrs) {
        // defStyleAttr is passed as 0, so no default style attribute is applied.
        super(context, attrs, 0);

        final LayoutInflater inflater = LayoutInflater.from( context );
        // With attachToRoot true, the layout's views become children of this view, which the
        // findViewById calls below depend on.
        inflater.inflate( R.layout.fragment_number_pad, this, true );

        backspaceButton = findViewById( R.id.numberPadBackspaceBtn );
        okButton        = findViewById( R.id.numberPadOkBtn        );
        minusButton     = findViewById( R.id.numberPadMinusBtn     );
        commaButton     = findViewById( R.id.numberPadCommaBtn     );
        number0Button   = findViewById( R.id.numberPadNumber0Btn   );
        number1Button   = findViewById( R.id.numberPadNumber1Btn   );
        number2Button   = findViewById( R.id.numberPadNumber2Btn   );
        number3Button   = findViewById( R.id.numberPadNumber3Btn   );
        number4Button   = findViewById( R.id.numberPadNumber4Btn   );
        number5Button   = findViewById( R.id.numberPadNumber5Btn   );
        number6Button   = findViewById( R.id.numberPadNumber6Btn   );
        number7Button   = findViewById( R.id.numberPadNumber7Btn   );
        number8Button   = findViewById( R.id.numberPadNumber8Btn   );
        number9Button   = findViewById( R.id.numberPadNumber9Btn   );

        // Each key's code is fixed here and does not equal its digit; for instance, digit 2 gets
        // code 1 and digit 0 gets code 12. Any change to which key sends which code must be made
        // in this table.
        backspaceButton.setOnClickListener( new NumberPadClickListener( this, 0 ) );
        okButton       .setOnClickListener( new NumberPadClickListener( this, 9 ) );
        minusButton    .setOnClickListener( new NumberPadClickListener( this, 10 ) );
        commaButton    .setOnClickListener( new NumberPadClickListener( this, 11 ) );
        number0Button  .setOnClickListener( new NumberPadClickListener( this, 12 ) );
        number1Button  .setOnClickListener( new NumberPadClickListener( this, 13 ) );
        number2Button  .setOnClickListener( new NumberPadClickListener( this, 1 ) );
        number3Button  .setOnClickListener( new NumberPadClickListener( this, 2 ) );
        number4Button  .setOnClickListener( new NumberPadClickListener( this, 3 ) );
        number5Button  .setOnClickListener( new NumberPadClickListener( this, 4 ) );
        number6Button  .setOnClickListener( new NumberPadClickListener( this, 5 ) );
        number7Button  .setOnClickListener( new NumberPadClickListener( this, 6 ) );
        number8Button  .setOnClickListener( new NumberPadClickListener( this, 7 ) );
        number9Button  .setOnClickListener( new NumberPadClickListener( this, 8 ) );

        // Both keys are hidden by default; callers that need them must call the setters.
        setCommaVisible( false );
        setMinusVisible( false );

        // This local is constant false, so the constructor always applies the plain background.
        final boolean rippleButtons = false;
        setRippleBackground( rippleButtons );
    }


    /**
     * Recurses depth-first so nested groups are covered too. It changes only the descendants and
     * not viewGroup itself.
     */
    public static void setChildrenEnabled( ViewGroup viewGroup, boolean enabled ) {
        for( int i=0; i<viewGroup.getChildCount(); i++ ) {
            final View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            if( child instanceof ViewGroup ) {
                setChildrenEnabled( (ViewGroup)child, enabled );
            }
        }
    }


    /**
     * INVISIBLE rather than GONE keeps the key's space, so the other keys do not shift. The key is
     * enabled only if the pad itself is enabled and the key is visible, so a hidden key cannot be
     * pressed.
     */
    public final void setCommaVisible( boolean visible ) {
        final int visibility = visible ? VISIBLE : INVISIBLE;
        commaButton.setVisibility(visibility);

        commaButton.setEnabled( isEnabled() && visible );
    }
    /**
     * This follows the same rules as setCommaVisible, applied to the minus key.
     */
    public final void setMinusVisible( boolean visible ) {
        final int visibility = visible ? VISIBLE : INVISIBLE;
        minusButton.setVisibility(visibility);

        minusButton.setEnabled( isEnabled() && visible );
    }


    /**
     * The chosen drawable is applied to thirteen buttons; the OK button keeps the background from
     * the layout.
     */
    public final void setRippleBackground( boolean rippleEnabled ) {
        final int ID =  rippleEnabled ? R.drawable.background_button_ripple : R.drawable.background_button;
        backspaceButton.setBackgroundResource(ID);
        minusButton.setBackgroundResource(ID);
        commaButton.setBackgroundResource(ID);
        number0Button.setBackgroundResource(ID);
        number1Button.setBackgroundResource(ID);
        number2Button.setBackgroundResource(ID);
        number3Button.setBackgroundResource(ID);
        number4Button.setBackgroundResource(ID);
        number5Button.setBackgroundResource(ID);
        number6Button.setBackgroundResource(ID);
        number7Button.setBackgroundResource(ID);
        number8Button.setBackgroundResource(ID);
        number9Button.setBackgroundResource(ID);
    }


    /**
     * View's enabled flag does not reach children on its own. The pad sets itself first and then
     * walks every descendant.
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled(enabled);
        setChildrenEnabled( this, enabled );
    }


    /**
     * Replaces any earlier listener; passing null is simply stored.
     */
    public void setOnNumberPadClickedListener( NumberPadListener listener ) {
        this.listener = listener;
    }


    /**
     * Applies the same size to all fourteen buttons, so the keys stay uniform.
     */
    public void setTextSize( float size ) {
        backspaceButton.setTextSize( size );
        okButton.setTextSize( size );
        minusButton.setTextSize( size );
        commaButton.setTextSize( size );
        number0Button.setTextSize( size );
        number1Button.setTextSize( size );
        number2Button.setTextSize( size );
        number3Button.setTextSize( size );
        number4Button.setTextSize( size );
        number5Button.setTextSize( size );
        number6Button.setTextSize( size );
        number7Button.setTextSize( size );
        number8Button.setTextSize( size );
        number9Button.setTextSize( size );
    }

}
