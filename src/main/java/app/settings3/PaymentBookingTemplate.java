/*
 * Keeps payment booking templates in one static list that is filled lazily from a single text
 * setting and written back to it. Each stored line has the form TYPE;name;amount;percent. loadAll
 * parses the setting once and assigns IDs as it goes, and runAllPending serializes the list and
 * saves it. Every static method, and cancel, works on the list while holding the shared lock. Each
 * template also acts as a PendingTask: execute saves the whole list, and cancel removes that
 * template from it.
 */
package app.settings3;

import app.files2.Utility;

import app.helper.DbUtility;

import app.log.AppLogger;

import text.StringHelper;

import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class PaymentBookingTemplate extends PendingTask {
    /**
     * Shared by all instances and guarded by lock. findByType returns a new list that holds these
     * same objects.
     */
    public static final ArrayList templates = new ArrayList();
    /**
     * Stays false until loadAll has parsed the setting. runAllPending checks it before writing
     * anything.
     */
    public static boolean loaded = false;
    public static final Object lock = new Object();
    public double amount = 0.0;
    public double percent = 0.0;
    public final long templateId;
    public final int type;
    public final String name;

    /**
     * Returns without saving if loading has not happened yet, so stored text is not overwritten
     * before it has been read.
     */
    public static void runAllPending() {
        final StringBuilder builder = new StringBuilder();

        synchronized (lock) {
            if (!loaded) {
                return;
            }

            PaymentBookingTemplate template;
            // The loop's update clause appends the percent after each body, so every line ends
            // amount;percent. A template with type 1, name "Tip", amount 2.5 and percent 7.0
            // becomes "IN;Tip;2.5;7.0".
            for (final Iterator iterator = templates.iterator(); iterator.hasNext(); builder.append(template.percent)) {
                template = (PaymentBookingTemplate) iterator.next();
                if (builder.length() > 0) {
                    builder.append("\n");
                }

                String typeName = null;
                switch (template.type) {
                    case 1:
                        typeName = "IN";
                        break;
                    case 2:
                        typeName = "OUT";
                        break;
                    default:
                        // Only types 1 and 2 can be written; any other type aborts the save with
                        // NullPointerException.
                        throw new NullPointerException();
                }

                builder.append(typeName);
                // Newlines and semicolons in the name become spaces, so the name cannot break the
                // line or field split in loadAll.
                final StringBuilder line = builder.append(";").append(template.name.replace("\n", " ").replace(";", " ")).append(";");
                line.append(template.amount).append(";");
            }
        }

        // Saved outside the lock, from the text already built while holding it.
        SettingKey.PAYMENT_BOOKING_TEMPLATES.setString(builder.toString(), false);
        SettingKey.save();
    }

    public static ArrayList findByType(int type) {
        Object lock = PaymentBookingTemplate.lock;
        synchronized (lock) {
            // Loads first, so a lookup never runs against an unloaded list.
            loadAll();
            ArrayList<PaymentBookingTemplate> result = new ArrayList<PaymentBookingTemplate>();
            Iterator iterator = templates.iterator();

            while (iterator.hasNext()) {
                PaymentBookingTemplate template = (PaymentBookingTemplate) iterator.next();
                if (template.type == type) {
                    result.add(template);
                }
            }

            return result;
        }
    }

    /**
     * Returns one more than the largest ID in the list, or 1 when the list is empty.
     */
    public static long nextId() {
        Object lock = PaymentBookingTemplate.lock;
        synchronized (lock) {
            long maxId = 0L;

            PaymentBookingTemplate template;
            long id;
            for (Iterator iterator = templates.iterator(); iterator.hasNext(); ) {
                template = (PaymentBookingTemplate) iterator.next();
                id = template.templateId;
                if (id > maxId) {
                    maxId = id;
                }
            }

            return maxId + 1L;
        }
    }

    public static void loadAll() {
        Object lock = PaymentBookingTemplate.lock;
        synchronized (lock) {
            if (!loaded) {
                templates.clear();
                if (SettingKey.PAYMENT_BOOKING_TEMPLATES.getString().length() > 0) {
                    // split drops trailing empty strings, so a final newline adds no template. An
                    // empty line in the middle still produces a template with type 1 and an empty
                    // name.
                    String[] lines = SettingKey.PAYMENT_BOOKING_TEMPLATES.getString().split("\n");
                    int count = lines.length;

                    for (int index = 0; index < count; ++index) {
                        String line = lines[index];

                        try {
                            String[] parts = line.split(";");
                            // IDs are recomputed on every load, because the stored text holds
                            // none. Lines get 1, 2, 3 and so on in order, and each nextId call
                            // re-enters the lock this thread already holds.
                            long id = nextId();
                            String typeName = parts[0];
                            int type = 1;
                            try {
                                // An unknown type word falls back to type 1 instead of dropping
                                // the line.
                                type = Conversions.typeFromName(typeName);
                            } catch (IllegalArgumentException e) {
                            }

                            String templateName = parts.length > 1 ? parts[1] : "";
                            PaymentBookingTemplate template = new PaymentBookingTemplate(type, id, templateName);
                            // Missing amount or percent fields stay at 0.0. A value that cannot be
                            // parsed throws into the catch below, which logs the error and skips
                            // that line only.
                            if (parts.length > 2) {
                                template.amount = Double.parseDouble(parts[2]);
                            }

                            if (parts.length > 3) {
                                template.percent = Double.parseDouble(parts[3]);
                            }

                            templates.add(template);
                        } catch (Exception e) {
                            AppLogger.errorException("PaymentBookingTemplates.loadAllFromDB: error parsing PaymentBookingTemplates.", e);
                        }
                    }
                }

                // Set even when some lines failed, so the file is not parsed again.
                loaded = true;
            }

        }
    }

    public PaymentBookingTemplate(int type, long id, String name) {
        this.templateId = id;
        this.type = type;
        this.name = name;
    }

    @Override
    public void cancel() {
        Object lock = PaymentBookingTemplate.lock;
        synchronized (lock) {
            templates.remove(this);
        }
    }

    @Override
    public void execute() {
        runAllPending();
    }

    @Override
    public EntityType getKind() {
        return EntityType.PAYMENTBOOKINGTEMPLATE;
    }

    @Override
    public long getId() {
        return this.templateId;
    }

    @Override
    public String getLabel() {
        return this.name;
    }

    @Override
    public String getDescription() {
        StringBuilder custom = new StringBuilder();
        // Builds the amount with two decimals and the currency setting, then the percent and a
        // percent sign, and finally appends the short tax-percentage label.
        custom.append(Utility.formatDTimeRounded(amount, 2, Utility.twoDecimalFormat)).append(" ");
        StringHelper.appendSetting(SettingKey.CURRENCY, custom, "   ");
        StringBuilder withPercent = custom.append(Utility.formatDTimeRounded(percent, 2, Utility.upToTwoDecimalsFormat)).append("% ");
        return StringHelper.appendString(DbUtility.resources, R.string.lbl_taxPercentageShort, withPercent);
    }
}
