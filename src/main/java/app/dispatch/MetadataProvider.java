/*
 * Function0 that derives one value from a FailureReport, with kind choosing the result. Kind 0
 * gives a Version parsed from the cause text, 1 gives a Date from the timestamp, 2 gives a JSON
 * string of SDK fields, and any other kind gives a descriptor string. Each invoke reads the report
 * again and builds a new object; nothing is cached here.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.data.Version;
import app.network.CommonUtils;
import app.report.CommonHelper;
import app.tls.AbstractConverter;

import kotlin.jvm.functions.Function0;

import support.types.BaseTask;

import text.TextUtils2;

public final class MetadataProvider extends BaseTask implements Function0 {
    public final int kind;
    public final FailureReport report;

    public MetadataProvider(FailureReport report, int i) {
        this.kind = i;
        this.report = report;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        FailureReport failureReport2 = this.report;
        switch (this.kind) {
            case 0: {
                String causeText = failureReport2.getCause();
                Version version = null;
                // A null cause gives null parts, which the padding turns into four nulls, so
                // parsing fails and null is returned.
                List parts = causeText != null ? TextUtils2.split(causeText, new String[]{"."}, 4) : null;
                // pad to exactly four parts so missing components read as null
                if (parts == null || parts.size() != 4) {
                    ArrayList arrayList = new ArrayList();
                    if (parts != null) {
                        arrayList.addAll(parts);
                    }
                    while (arrayList.size() < 4) {
                        arrayList.add(null);
                    }
                    parts = arrayList;
                }
                int patch = 0;
                String str2 = (String) parts.get(0);
                String str3 = (String) parts.get(1);
                String str4 = (String) parts.get(2);
                String str5 = (String) parts.get(3);
                // Each numeric part is tried with 10 first, and with 16 only when that gives null.
                Integer major = CommonUtils.getBarcodeNumericKeysValue(10, str2);
                if (major == null) {
                    major = CommonUtils.getBarcodeNumericKeysValue(16, str2);
                }
                Integer minor = CommonUtils.getBarcodeNumericKeysValue(10, str3);
                if (minor == null) {
                    minor = CommonUtils.getBarcodeNumericKeysValue(16, str3);
                }
                // A Version needs both major and minor, otherwise the result is null. Example:
                // cause "3.1" pads to "3", "1", null, null. With 3 and 1 parsed, the third part
                // defaults to "0" and the fourth gives no build, so the result is Version(3, 1, 0,
                // "0").
                if (major != null && minor != null) {
                    if (str4 == null) {
                        str4 = "0";
                    }
                    Integer build = CommonUtils.getBarcodeNumericKeysValue(10, str5);
                    if (build == null) {
                        build = CommonUtils.getBarcodeNumericKeysValue(16, str5);
                    }
                    if (build != null) {
                        patch = build.intValue();
                    }
                    version = new Version(major.intValue(), minor.intValue(), patch, str4);
                }
                return version;
            }
            case 1: {
                Number timestamp = failureReport2.getTimestamp();
                // A missing timestamp gives null rather than the epoch.
                Date date = timestamp != null ? new Date(timestamp.longValue()) : null;
                return date;
            }
            case 2: {
                FormatBuilder jsonWriter = new JsonWriter(null, 3, 1);
                CommonHelper.addSdkFields(jsonWriter, failureReport2, false);
                return (String) jsonWriter.build();
            }
            default: {
                String description;
                // App-switch reports list six fields and pass their legacy-permission flag. Any
                // other report must be a RemoteIdentity, since the cast below fails otherwise, and
                // it is described with a false flag.
                if (failureReport2 instanceof AppSwitchInfo) {
                    Object[] fields = new Object[6];
                    AppSwitchInfo appSwitchInfo = (AppSwitchInfo) failureReport2;
                    fields[0] = appSwitchInfo.logTag;
                    fields[1] = failureReport2.buildMessage();
                    fields[2] = failureReport2.source;
                    fields[3] = appSwitchInfo.sdkVersion;
                    fields[4] = appSwitchInfo.applicationInfo.minSdkVersion;
                    fields[5] = appSwitchInfo.targetSdkVersion;
                    description = AbstractConverter.describeObject(failureReport2, "Descriptor", fields, appSwitchInfo.usesLegacyPermissions);
                } else {
                    description = AbstractConverter.describeObject(failureReport2, "Descriptor", new Object[]{failureReport2.origin, failureReport2.getDeviceId(), failureReport2.buildMessage(), ((RemoteIdentity) failureReport2).details.describe(true)}, false);
                }
                return description;
            }
        }
    }
}
