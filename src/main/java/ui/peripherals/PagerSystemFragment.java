/*
 * Shows a fixed explanation of the pager system: t inflates the layout and fills its introduction
 * text from a string resource parsed as HTML in compact mode, so the markup appears as styled
 * text.
 */
package ui.peripherals;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pepperm.cashbox.demo.R;

public class PagerSystemFragment extends androidx.fragment.app.b0_2 {

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        View savedInstanceView = inflater.inflate(R.layout.fragment_peripherals_pagersystem, container, false);
        TextView textView = savedInstanceView.findViewById(R.id.introductionTextView);
        textView.setText(Html.fromHtml(
                getString(R.string.txt_pagerSystemExplanation),
                Html.FROM_HTML_MODE_COMPACT));

        return savedInstanceView;
    }
}
