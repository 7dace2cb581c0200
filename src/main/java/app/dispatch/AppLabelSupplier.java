/*
 * Produces one of four per-application values, chosen by kind, each time c() is called. Kind 0
 * gives the Android id of the owner's application. Kinds 1 and 2 both pass the label and version
 * to K, label first for 1 and version first for 2. For kinds 1 and 2 the label is loaded through
 * the package manager, and nonLocalizedLabel replaces it when V accepts the loaded text. Any other
 * kind gives the string held by the owner's order-config display name.
 */
package app.dispatch;

import app.ui.helpers.AppUtils;

public final class AppLabelSupplier extends kb.d_2 implements jb.a_2 {

    public final int kind;

    public final AppSwitchInfo owner;

    public AppLabelSupplier(AppSwitchInfo owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object c() {
        switch (kind) {
            case 0:
                return AppUtils.getAndroidId(this.owner.application);

            case 1: {
                AppSwitchInfo switchInfo = this.owner;
                String name = switchInfo.applicationInfo.loadLabel(switchInfo.application.getPackageManager()).toString();
                if (rb.e_2.V(name)) {
                    name = switchInfo.applicationInfo.nonLocalizedLabel.toString();
                }

                String version = AppSwitchInfo.getAppVersion(switchInfo);

                return rb.m_2.K(name, version, "");
            }

            case 2: {
                AppSwitchInfo switchInfo = this.owner;
                String version = AppSwitchInfo.getAppVersion(switchInfo);

                String name = switchInfo.applicationInfo.loadLabel(switchInfo.application.getPackageManager()).toString();
                if (rb.e_2.V(name)) {
                    name = switchInfo.applicationInfo.nonLocalizedLabel.toString();
                }

                return rb.m_2.K(version, name, "");
            }

            default:
                return (String) ((base.LazyValue) this.owner.getOrderConfig().displayName).getValue();
        }
    }
}
