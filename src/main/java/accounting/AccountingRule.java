package accounting;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.db.CashboxDbHelper;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductGroup;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;

/**
 * A user-defined accounting rule. Rules of all categories live in one static list, in the order
 * they are tried, and are persisted as one JSON value in the Settings table. The entity lists are
 * stored by id and resolved again on load.
 *
 * The fields are bound by AccountingRuleEditDialog: accounts holds product groups, contacts
 * products, articles customer groups, articleGroups customers and tags payment methods. amount is
 * a tax percentage (null for any), priority the account number the rule books to.
 */
public final class AccountingRule {
    public static final String SETTING_NAME = "accountingRules";
    public static final ArrayList<AccountingRule> rules = new ArrayList<>();
    public static boolean loaded = false;

    public int category;
    public List<PendingTask> accounts = new ArrayList<>();
    public List<PendingTask> contacts = new ArrayList<>();
    public List<PendingTask> articles = new ArrayList<>();
    public List<PendingTask> articleGroups = new ArrayList<>();
    public List<PendingTask> tags = new ArrayList<>();
    public Double amount = null;
    public String keyword = "";
    public String comment = "";
    public int priority = 0;
    public boolean invert = false;

    /**
     * How the keyword matches text: 3 when the rule has no keyword (matches anything), 2 when the
     * text contains the keyword (ignoring case), 1 when it does not.
     */
    public int matchLevel(String text) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return 3;
        }
        if (text != null && text.toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT))) {
            return 2;
        }
        return 1;
    }

    /** The rules of one category, in list order. */
    public static ArrayList<AccountingRule> getRulesByCategory(int category) {
        if (!loaded) {
            loadRules();
        }
        ArrayList<AccountingRule> result = new ArrayList<>();
        for (AccountingRule rule : rules) {
            if (rule.category == category) {
                result.add(rule);
            }
        }
        return result;
    }

    public static synchronized void loadRules() {
        if (loaded) {
            return;
        }
        rules.clear();
        String stored = null;
        try (Cursor cursor = CashboxDbHelper.getDatabase().rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{SETTING_NAME})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                stored = cursor.getString(0);
            }
        }
        if (stored != null && stored.length() > 0) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    rules.add(fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                AppLogger.errorException("AccountingRule.loadRules: error parsing accounting rules.", e);
            }
        }
        loaded = true;
    }

    /** Nothing is saved before the list is loaded, so an empty list cannot overwrite the stored rules. */
    public static synchronized void saveRules() {
        if (!loaded) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (AccountingRule rule : rules) {
                array.put(rule.toJson());
            }
        } catch (JSONException e) {
            AppLogger.errorException("AccountingRule.saveRules: error writing accounting rules.", e);
            return;
        }
        DbUtility.updateSettingValue(CashboxDbHelper.getDatabase(), SETTING_NAME, array.toString());
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("category", category);
        json.put("productGroups", ids(accounts));
        json.put("products", ids(contacts));
        json.put("customerGroups", ids(articles));
        json.put("customers", ids(articleGroups));
        json.put("paymentMethods", ids(tags));
        if (amount != null) {
            json.put("tax", amount.doubleValue());
        }
        json.put("keyword", keyword);
        json.put("comment", comment);
        json.put("account", priority);
        json.put("invert", invert);
        return json;
    }

    private static AccountingRule fromJson(JSONObject json) throws JSONException {
        AccountingRule rule = new AccountingRule();
        rule.category = json.optInt("category", 0);
        JSONArray ids = json.optJSONArray("productGroups");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            rule.accounts.add(ProductGroup.getById(ids.getLong(i)));
        }
        ids = json.optJSONArray("products");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            rule.contacts.add(Product.getById(ids.getLong(i)));
        }
        ids = json.optJSONArray("customerGroups");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            rule.articles.add(CustomerGroup.getById(ids.getLong(i)));
        }
        ids = json.optJSONArray("customers");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            rule.articleGroups.add(Customer.getById(ids.getLong(i)));
        }
        ids = json.optJSONArray("paymentMethods");
        if (ids != null && ids.length() > 0) {
            PaymentMethod.ensureLoaded();
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.getLong(i);
                for (PaymentMethod method : PaymentMethod.allMethods) {
                    if (method.getId() == id) {
                        rule.tags.add(method);
                        break;
                    }
                }
            }
        }
        rule.amount = json.has("tax") ? Double.valueOf(json.getDouble("tax")) : null;
        rule.keyword = json.optString("keyword", "");
        rule.comment = json.optString("comment", "");
        rule.priority = json.optInt("account", 0);
        rule.invert = json.optBoolean("invert", false);
        return rule;
    }

    private static JSONArray ids(List<PendingTask> entities) {
        JSONArray array = new JSONArray();
        for (PendingTask entity : entities) {
            array.put(entity.getId());
        }
        return array;
    }
}
