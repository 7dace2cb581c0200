package app.export.dsfinvk;

import static org.junit.Assert.assertTrue;

import app.files2.Message2;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import com.brideto.cashbox.model.devices.tse.TseDriverType;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing a receipt (Germany) at a TSE whose device is not here: the signing runs the driver and
 * reports its failure instead of treating the driver as "no TSE". Behind the licence check: the
 * licence screen's Pro demo.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptSignatureGermanyTest {

    @Before
    public void startWithTheProDemo() throws Exception {
        AppStarter.start();
        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        ((SwitchWithLabel) licence.findViewById(R.id.featureSwitch_Pro)).switchView.performClick();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void swissbitTseWithoutItsDeviceReportsTheDriversFailure() {
        SettingKey.SMARTCARD_DRIVER.setString(TseDriverType.TSE_SWISSBIT2.getDriverId(), true);
        Message2 result = ReceiptSignatureGermany.signReceiptCreated(Receipt.create(0, "test"));
        assertTrue(result.isWarningOrError());
        assertTrue(result.text, result.text.contains("TSE device not available!"));
    }
}
