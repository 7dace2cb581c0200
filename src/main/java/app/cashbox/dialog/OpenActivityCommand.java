/*
 * Opens one of two screens depending on the type fixed at construction: type 0 starts the scale
 * test activity and any other value starts the time-record overview. The availability and
 * permission checks branch the same way, and isAvailable returns 1 whenever a requirement fails
 * and 0 when all pass.
 */
package app.cashbox.dialog;

import android.content.Intent;

import com.brideto.cashbox.model.devices.scale.ScaleTestActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.scale.ScaleDriverProxy;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;

public final class OpenActivityCommand extends ActionCommand {
    public final int type;

    public OpenActivityCommand(final int type) {
        super();
        this.type = type;
    }

    @Override
    public void execute() {
        switch (type) {
            case 0 -> {
                beginExecution();
                final Intent intent = new Intent(context, ScaleTestActivity.class);
                context.startActivity(intent);
                // Only the scale branch finishes execution right after starting its activity; the
                // time-record branch leaves the command begun.
                finishExecution();
            }
            default -> {
                beginExecution();
                final Intent intent = new Intent(context, TimeRecordOverviewActivity.class);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public int isAvailable() {
        switch (type) {
            case 0 -> {
                if (mode == 1) {
                    return 1;
                }

                // The scale test is reported unavailable while no scale driver is configured, the
                // same condition hasPermission checks below.
                if (!ScaleDriverProxy.isConfigured()) {
                    return 1;
                }
                return 0;
            }
            default -> {
                if (mode == 1) {
                    return 1;
                }

                if (!User.currentUser().hasPermission(PermissionKey.TIME_RECORDS, PermissionAction.READ)) {
                    return 1;
                }

                // A current user with id -1 is rejected even if the permission check above passed.
                if (User.currentUser().userId == -1L) {
                    return 1;
                }

                return 0;
            }
        }
    }

    @Override
    public boolean hasPermission() {
        switch (type) {
            case 0 -> {
                return ScaleDriverProxy.isConfigured();
            }
            default -> {
                // All three license conditions must hold: a licensed count other than 3, licensed
                // feature 3, and a license version of at least 4.0.
                return LicenseManager.getLicensedCount() != 3 && LicenseManager.hasLicensedFeature(3)
                    && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0);
            }
        }
    }
}
