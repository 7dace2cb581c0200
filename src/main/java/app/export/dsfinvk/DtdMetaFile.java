/*
 * Writes one of two fixed side files, chosen by kind: 0 copies a DTD bundled in the app assets,
 * and any other value writes meta.inf, a JSON object describing export time, app, licence, cashbox
 * and device. All output happens in open, which writes and closes its file in one step. write
 * ignores the receipt, and finish only returns the file that open created.
 */
package app.export.dsfinvk;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

import app.async.SystemClock2;
import app.helper.DbUtility;
import app.log.Notification2;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.files2.Message2;
import app.files2.Utility;

public final class DtdMetaFile implements ExportWriter {
	
	public File file;
	/**
	 * Only 0 is tested; every other value takes the meta.inf branch.
	 */
	public final int kind; // dtd = 0, meta = 1
	
	public DtdMetaFile(int kind) {
		
		this.kind = kind;
	}
	
	@Override
	public final File finish() {
		
		// Both branches return the same field, which is still null if open was never called.
		switch (this.kind) {
		
		case 0: {
			
			return this.file;
		}

		default: {
			
			return this.file;
		}
		}
	}

	@Override
	public final Message2 open(File folder) {
		
		Message2 r;
		
		switch (this.kind) {
		
		case 0: {

			OutputStreamWriter output;
			
			try {
				
				this.file = new File(folder.getAbsolutePath() + File.separator + "gdpdu-01-09-2004.dtd");
				// The DTD is written as ISO-8859-1, overwriting any earlier copy.
				output = new OutputStreamWriter(new FileOutputStream(this.file, false), "ISO-8859-1");

				// The asset is read in full as text and written in a single call.
				output.write(Utility.readAssetText(DbUtility.requireContext(), "locallegal/germany/gdpdu-01-09-2004.dtd"));
				output.close();
				
				r = Message2.frozenInstance;
			
			} catch (Exception e) {
				
				r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_Dtd.createFile: failed with "), " ", "Speedy");
				aavax.xml.stream.a_2.t(e, new StringBuilder("gdpdu-01-09-2004.dtd open: "), " ", r);
			}

			break;
		}
		
		default: {

			OutputStreamWriter output;
			
			try {

				this.file = new File(folder.getAbsolutePath() + File.separator + "meta.inf");
				// meta.inf is written as UTF-8, matching the codepage value stored inside it.
				output = new OutputStreamWriter(new FileOutputStream(this.file, false), "UTF-8");
				JSONObject root = new JSONObject();
				JSONObject meta = new JSONObject();
				
				meta.put("codepage", "UTF-8");
				// The local and UTC export times each use their own pattern from Utility.
				meta.put("exportTimestampLocal", SystemClock2.getCurrentTime().format(Utility.isoDateTime));
				meta.put("exportTimestampUTC", SystemClock2.getCurrentUtcTime().format(Utility.isoDateTimeUtc));
				meta.put("appUUID", SettingKey.APP_UUID.getString());

				Notification2 licenseNote = LicenseManager.inactiveNotice;
				meta.put("appVersion", "4.4.20");
				meta.put("appVersionCode", 40402000);
				meta.put("appPackageName", "com.example.cashbox.demo");
				meta.put("appEditionDesc", LicenseManager.getEditionName());
				
				meta.put("deviceID", LicenseManager.getDeviceId());
				meta.put("licenseKey", LicenseManager.getLicenseKey());
				
				meta.put("cashboxName", SettingKey.CASHBOX_NAME.getString());
				// The cashbox id is stored as a string, while androidVersionCode below stays a
				// JSON number.
				meta.put("cashboxID", Long.toString(SettingKey.CASHBOX_ID.getLong()));
								
				meta.put("androidBoard", Build.BOARD);
				meta.put("androidBrand", Build.BRAND);
				meta.put("androidDevice", Build.DEVICE);
				meta.put("androidHardware", Build.HARDWARE);
				meta.put("androidManufacturer", Build.MANUFACTURER);
				meta.put("androidModel", Build.MODEL);
				meta.put("androidProduct", Build.PRODUCT);
				meta.put("androidSerial", LicenseManager.getDeviceSerial());
				meta.put("androidVersion", Build.VERSION.RELEASE);
				meta.put("androidVersionCode", Build.VERSION.SDK_INT);
				
				// Nested under a "meta" key, so the file reads {"meta":{...}}.
				root.put("meta", meta);
				
				output.write(root.toString());
				output.close();
				
				r = Message2.frozenInstance;
			
			} catch (Exception e) {
				
				r = eu.elnerex.mapi.opi.ch.a_2.e(e, new StringBuilder("DSFinVKExport_File_Meta.createFile: failed with "), " ", "Speedy");
				aavax.xml.stream.a_2.t(e, new StringBuilder("meta.inf open: "), " ", r);
			}

			break;
		}
		}
		
		return r;
	}

	@Override
	public final Message2 write(DaldaFen run, Receipt receipt, JSONObject dictCompany, JSONObject dictSellingPerson) {
		
		Message2 r;
		
		switch (this.kind) {
		
		case 0: {
			
			r = Message2.frozenInstance;
			break;
		}
		
		default: {
			
			r = Message2.frozenInstance;
			break;
		}
		}
		
		return r;
	}
}
