/*
 * Computes one of a receipt's lazily cached values, chosen by mode. Mode 0 formats the receipt
 * template as text with the separator setting fixed to "-", turning a PaymentException into a
 * failed ActionResult job. Mode 1 writes the receipt request as unforced JSON in the language for
 * the receipt locale. Any other mode builds a label from the locale key's name, the receipt locale
 * and the key's variant. Receipt creates one instance per mode and reads the results through its
 * lazy fields.
 */
package billing;

import java.util.Arrays;

import app.barcode.FieldMap;
import app.barcode.FieldValue;
import app.barcode.LocaleKey;
import app.barcode.PaymentException;

import text.util.StringUtils;

import app.core.TypedHolder;

import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;
import app.dispatch.ActionResult;

import functions.Callable;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import rules.Selector;
import rules.Template;

import output.OutputFormatter;

import support.types.BaseTask;

import text.Regions;

public final class ReceiptBuilder extends BaseTask implements Callable {

    public final int mode;
    public final Receipt receipt;

    public ReceiptBuilder(Receipt receipt, int mode) {
        this.mode = mode;
        this.receipt = receipt;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0: {
                Receipt receipt = this.receipt;
                Template template = receipt.template;
                // The template width is passed on as the line size for formatting.
                Integer size = template.width;
                int index = 0;
                Selector[] selectors = new Selector[0];
                FieldMap settings = receipt.fields;
                Selector[] selected = Arrays.copyOf(selectors, 0);
                try {
                    // Lets the compiler accept the catch clause below.
                    if (false) {
                        throw (PaymentException) null;
                    }
                    FieldValue separator = settings.get("SEPARATOR");
                    // The separator is forced to "-" on a copy, leaving receipt.fields
                    // untouched. When it is already "-", the original map is used.
                    if (!"-".equals(separator != null ? separator.value() : null)) {
                        settings = FieldMap.copy(settings, null, 3);
                        settings.put("SEPARATOR", new FieldValue(null, "-", true));
                    }
                    TypedHolder holder = new TypedHolder(template, new OutputFormatter(), 19);
                    String text;
                    if (selected.length == 0) {
                        text = TypedHolder.formatText(holder, settings, size, null, 12);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        int length = selected.length;
                        for (; index < length; index++) {
                            builder.append(TypedHolder.formatText(holder, settings, size, selected[index], 8));
                        }
                        text = builder.toString();
                    }
                    return text;
                } catch (PaymentException e) {
                    // A PaymentException from formatting is rethrown as an ActionResult job
                    // carrying the exception and its message.
                    new ActionResult(null, null, 320, Integer.valueOf(1130), 0, null, e.getMessage(), e, 2511).throwJob();
                    throw null;
                }
            }
            case 1: {
                Receipt receipt = this.receipt;
                FormatBuilder builder = new JsonWriter(CashboxUtils.getLanguageName(DbUtility.pool2, receipt.locale), 2, 1);
                DbUtility.writeReceiptRequest(builder, receipt, false);
                return (String) builder.build();
            }
            default: {
                Receipt receipt = this.receipt;
                LocaleKey summary = receipt.localeKey;
                String name = summary.name;
                // A locale key without a name yields labels that start with "default".
                if (name == null) {
                    name = "default";
                }
                String localeSuffix = "-" + receipt.locale;
                String variant = summary.variant;
                String variantSuffix = variant != null ? "-".concat(variant) : "";
                // Appends "-locale" and the variant suffix unless the name already ends with
                // "-locale", in which case the name is kept whole and the variant is not added.
                // For name "shop", locale en_US and variant "b" this gives "shop-en_US-b"; for
                // "shop-en_US" it gives "shop-en_US".
                return !Regions.endsWith(name, localeSuffix) ? StringUtils.concat(name, localeSuffix, variantSuffix) : name;
            }
        }
    }
}
