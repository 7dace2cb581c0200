/*
 * Click handler for the two print template buttons: it saves the fragment's pending edits, picks a
 * preview printer, builds sample print data and opens the template editor for the matching
 * setting. Mode 0 edits the addon text on a multipurpose form, using the last receipt as data. Any
 * other mode edits the product info template, using the first stored product. A stored value of
 * "<default-template>" is replaced with real template text before the dialog reads it.
 */
package app.settings4;

import android.view.View;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import app.product.Product;
import app.receipt.Receipt;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.printforms.PrintForm_Multipurpose;
import com.brideto.cashbox.model.printforms.PrintForm_ProductInfo;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;

public final class PrintTemplateClickListener implements View.OnClickListener {
    // 0 = addon text template, otherwise product info template
    public final int mode;
    public final BasicPrintingSettingsFragment fragment;

    public PrintTemplateClickListener(BasicPrintingSettingsFragment basicPrintingSettingsFragment, int i) {
        this.mode = i;
        this.fragment = basicPrintingSettingsFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                BasicPrintingSettingsFragment basicPrintingSettingsFragment = this.fragment;
                basicPrintingSettingsFragment.saveSettings();

                Printer2 obtainPrintJob = BasicPrintingSettingsFragment.obtainPrintJob(true);
                PrintForm_Multipurpose printForm_Multipurpose = new PrintForm_Multipurpose();
                ByteArrayMap byteArrayMap = new ByteArrayMap();
                byteArrayMap.put(PrintDataKey.OBJECT_RECEIPT, Receipt.getLast());
                // The placeholder is swapped for the resource default and saved before
                // showPrintFormDialog calls getValue, so the editor starts from real text instead
                // of the marker.
                if (SettingKey.ADDON_TEXT.getValue().equals("<default-template>")) {
                    SettingKey.ADDON_TEXT.setValue(DbUtility.resolveResourceString(basicPrintingSettingsFragment.H().getResources(), R.string.txt_addonText1Default), true);
                }
                basicPrintingSettingsFragment.showPrintFormDialog(obtainPrintJob, printForm_Multipurpose, byteArrayMap, SettingKey.ADDON_TEXT);
                break;
            default:
                BasicPrintingSettingsFragment basicPrintingSettingsFragment2 = this.fragment;
                basicPrintingSettingsFragment2.saveSettings();

                // Passes false, so a fallback printer here has no logo, header, footer, customer
                // or QR printing enabled.
                Printer2 obtainPrintJob2 = BasicPrintingSettingsFragment.obtainPrintJob(false);
                PrintForm_ProductInfo printForm_ProductInfo = new PrintForm_ProductInfo();
                ArrayList all = Product.getAll();
                ByteArrayMap byteArrayMap2 = new ByteArrayMap();
                // With no products, the map stays empty and the dialog gets no product object to
                // preview.
                if (all.size() > 0) {
                    byteArrayMap2.put(PrintDataKey.OBJECT_PRODUCT, all.get(0));
                }
                // Here the default comes from the form's own getTemplate rather than from a string
                // resource.
                if (SettingKey.PRODUCT_INFO_PRINT_TEMPLATE.getValue().equals("<default-template>")) {
                    SettingKey.PRODUCT_INFO_PRINT_TEMPLATE.setValue(printForm_ProductInfo.getTemplate(), true);
                }
                basicPrintingSettingsFragment2.showPrintFormDialog(obtainPrintJob2, printForm_ProductInfo, byteArrayMap2, SettingKey.PRODUCT_INFO_PRINT_TEMPLATE);
                break;
        }
    }
}
