/*
 * Serves many buttons through one click listener, with the integer action given at construction
 * choosing the behavior. Depending on the action, a click runs a command stored in the view's tag,
 * expands a truncated text view, shows help text, opens a brand web page in a browser, or opens
 * the service account screen with a mode extra.
 */
package app.cashbox.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.cashbox.dialog.ActionCommand;
import app.helper.CashboxUtils;
import app.settings3.BrandConfig;

import com.brideto.cashbox.view.products.ProductPriceLevelRuleEditActivity;
import com.brideto.cashbox.view.services.ServiceAccountCreateOrLoginActivity;
import com.pepperm.cashbox.demo.R;

public final class ButtonActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values above 11 fall to the default, which opens the cloud
     * page.
     */
    public final int action;

    public ButtonActionListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Intent intent;
        switch (this.action) {
            // The view's tag must hold an ActionCommand. Any other tag throws ClassCastException,
            // and a missing tag throws NullPointerException.
            case 0:
                ((ActionCommand) v.getTag()).execute();
                break;
            case 1:
                // Here the tag holds the text view to expand, not a command. When the tag is not a
                // TextView, the click does nothing.
                Object tag = v.getTag();
                if (tag instanceof TextView) {
                    TextView textView = (TextView) tag;
                    // Removing the line limit and the ellipsis shows the full text. The clicked
                    // view is then hidden with visibility 8, View.GONE.
                    textView.setMaxLines(Integer.MAX_VALUE);
                    textView.setEllipsize(null);
                    v.setVisibility(8);
                }
                break;
            case 2:
                int i = ProductPriceLevelRuleEditActivity.DEFAULT_RULE_INDEX;
                CashboxUtils.showHelpResource(v.getContext(), R.string.helpTxt_priceLevelEditRules);
                break;
            case 3:
                CashboxUtils.showHelpResource(v.getContext(), R.string.helpTxt_servicesAccountDesc);
                break;
            case 4:
                // The string form of Intent.ACTION_VIEW behaves like the constant used in case 11
                // and the default. startActivity throws ActivityNotFoundException when no app
                // handles the link.
                intent = new Intent("android.intent.action.VIEW", Uri.parse(BrandConfig.PRIVACY_URL));
                v.getContext().startActivity(intent);
                break;
            case 5:
                intent = new Intent("android.intent.action.VIEW", Uri.parse(BrandConfig.CLOUD_URL));
                v.getContext().startActivity(intent);
                break;
            case 6:
                // Cases 6 to 9 open the same screen and differ only in the mode extra: 6 and 8
                // pass 2, while 7 and 9 pass 1.
                intent = new Intent(v.getContext(), ServiceAccountCreateOrLoginActivity.class);
                intent.putExtra("mode", 2);
                v.getContext().startActivity(intent);
                break;
            case 7:
                intent = new Intent(v.getContext(), ServiceAccountCreateOrLoginActivity.class);
                intent.putExtra("mode", 1);
                v.getContext().startActivity(intent);
                break;
            case 8:
                intent = new Intent(v.getContext(), ServiceAccountCreateOrLoginActivity.class);
                intent.putExtra("mode", 2);
                v.getContext().startActivity(intent);
                break;
            case 9:
                intent = new Intent(v.getContext(), ServiceAccountCreateOrLoginActivity.class);
                intent.putExtra("mode", 1);
                v.getContext().startActivity(intent);
                break;
            case 10:
                CashboxUtils.showHelpResource(v.getContext(), R.string.helpTxt_servicesAccountDesc);
                break;
            case 11:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BrandConfig.PRIVACY_URL));
                v.getContext().startActivity(intent);
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BrandConfig.CLOUD_URL));
                v.getContext().startActivity(intent);
                break;
        }
    }
}
