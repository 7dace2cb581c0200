/*
 * Exports the settings whose scope is 4 or 2 to a two-column name/value spreadsheet, either Excel
 * built from a bundled template or CSV, and imports such a sheet back into the settings. The
 * constructor resolves the title, file name and header strings once, and keeps the context only
 * through a weak reference that each call fetches again. Both directions take the file path from
 * format, report through the inherited state, and stop early once the inherited active flag is
 * cleared. update opens the file and passes the reader to importRows, which does the work inside a
 * database transaction.
 */
package app.exchange;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.emoji2.text.CsvSpreadsheetWriter;
import app.async.DateIntervalEnum;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.log.AppLogger;
import app.settings3.SettingKey;
import enums.BarcodeTypes;
import logging.ExceptionLogger;

/**
 * Import/export of the basic settings.
 */
public final class BasicSettingsExchange extends AbstractHolder {
	
	/** Title (R.string.lbl_basicSettings) */
	public final String settingsTitle;
	/** File name without extension (R.string.lbl_fileNameSettings) */
	public final String fileNameTitle;
	/** Column header 'Name' (R.string.lbl_fieldNameName) */
	public final String nameHeader;
	/** Column header 'Value' (R.string.lbl_fieldNameValue) */
	public final String valueHeader;

	/** The context is held weakly so that it can be garbage collected. */
	public final WeakReference<Context> contextRef;

	
	/**
	 * The strings are read here so later calls can build headers and file names without a live
	 * context; import and export must use the same header texts, because cells are looked up by
	 * these names.
	 */
	public BasicSettingsExchange(Context context) {
		contextRef = new WeakReference<>(context);
		
		settingsTitle = context.getString(R.string.lbl_basicSettings);
		fileNameTitle = context.getString(R.string.lbl_fileNameSettings);
		
		nameHeader = context.getString(R.string.lbl_fieldNameName);
		valueHeader = context.getString(R.string.lbl_fieldNameValue);
	}
	
	
	/**
	 * Export the current settings.
	 * @param periodLabel Not used here.
	 */
	@Override
	public final void apply(String directory, int formatId, DateIntervalEnum periodLabel, boolean infoOnly) {
		String nameHeader = this.nameHeader;
		String valueHeader = this.valueHeader;
		Context context = contextRef.get();

		// The previous message is cleared before the early return, so a stopped call or a call
		// with no context leaves an empty info state instead of an old result.
		state.setInfo();
		state.setText("");

		if (!active || context == null) {
			return;
		}
		
		try {
    		// Info mode only counts settings, using the same scope filter as the export loop, so
    		// the reported number matches what a real export would write; no file is created.
    		if (infoOnly) {
    			//--- Get the number of items ---
    			int count = 0;
    			for (SettingKey key : SettingKey.values()) {
    				if (key.scope == 4 ||
    					key.scope == 2) {
    					++count;
    				}
    			}
    			state.setInfo();
    			state.setText(context.getString(R.string.txt_exportInfo)
    					.replace("$1", Integer.toString(count))
    					.replace("$2", format(formatId, null)));
    			return;
    		}

			//--- Create the file ---
    		File file = new File(directory + File.separator + format(formatId, null));
    		FileOutputStream outputStream = new FileOutputStream(file, false);
    		
    		SpreadsheetWriter writer;
    		// 2 = Excel, 1 = CSV
    		if (formatId == 2) {
    			writer = new ExcelSpreadsheetWriter();
    			InputStream template = context.getResources().openRawResource(R.raw.excel_template);
    			((ExcelSpreadsheetWriter) writer).openForWriting(template, outputStream);
        	} else if (formatId == 1) {
        		writer = new CsvSpreadsheetWriter(3);
        		((CsvSpreadsheetWriter) writer).M(null, outputStream);
        	} else {
    			AppLogger.wtf("BasicSettingsExImport.exportData: unsupported file type " 
    					+ ExceptionLogger.describeType(formatId));
    			return;
    		}
    		
			// Headers must be set before appendRow and the put calls, because those calls address
			// cells by these header names.
			final ArrayList<String> headers = new ArrayList<>();
			headers.add(nameHeader);
			headers.add(valueHeader);
    		writer.setHeaders(headers);
    		
	        //--- Loop over all entries and write them to the spreadsheet ---
	        int count = 0;
    		for (SettingKey key : SettingKey.values()) {
    			// This is checked once per setting so a cancelled export stops promptly; the
    			// writer is closed without writeToOutputStream and no success text is set.
    			if (!active) {
    				writer.close();
    				return;
    			}
    			if (key.scope == 4 ||
    				key.scope == 2) {
    				writer.appendRow();
        			
        			//--- Write the name ---
    		    	String name = context.getString(key.labelResId);
	        		// A setting whose label resource is empty is written under its key name
	        		// instead; importRows matches either the label or the key name.
	        		if (name.length() == 0) {
	        			writer.putString(nameHeader, key.keyName);
	        		} else {
	        			writer.putString(nameHeader, name);
	        		}
	
					//--- Write the value ---
					switch (BarcodeTypes.typeOf(key.valueType)) {
					case 0: // string
						writer.putString(valueHeader, key.getValue());
						break;
					case 1: // int
						writer.putInt(key.getIntValue(), valueHeader);
						break;
					case 2: // double
						writer.putNumber(valueHeader, Utility.roundTo(key.getDoubleValue(), 6));
						break;
					case 3: // boolean
						writer.putString(valueHeader, Utility.yesNoLabel(key.getBooleanValue()));
						break;
					case 4: // date
						writer.putString(valueHeader, key.getDateValue().format(CashboxDbHelper.timestampFormat));
						break;
					case 5: // long
						writer.putLong(key.getLongValue(), valueHeader);
						break;
					default:
						writer.putString(valueHeader, "");
						break;
					}
					
					// Only written settings are counted, and this number goes into the success
					// message.
					++count;
    			}
	        }

    	    // The order matters: the content is written out, the writer is closed, and only then
    	    // is the finished file handed to FileHelper.updateFileInMediaStore.
    	    writer.writeToOutputStream();
        	writer.close();
			FileHelper.updateFileInMediaStore(context, file);

			state.setInfo();
			state.setText(context.getString(R.string.txt_exportSuccess)
					.replace("$1", Integer.toString(count)));						
		} catch (Exception exc) {
			// Any failure, including a directory that cannot be opened, turns the state into an
			// error; an exception without a message is passed with the state to
			// aavax.xml.stream.a_2.s.
			state.setError();
			if (exc.getMessage() == null) {
				aavax.xml.stream.a_2.s(exc, state);
			} else {
				state.setText(exc.getMessage());
			}
		}
	}


	@Override
	public final String format(int formatId, DateIntervalEnum periodLabel) {
		// Formats other than 1 and 2 keep the bare title with no extension. apply and update both
		// call this method, so an import looks for exactly the file an export wrote.
		String fileName = fileNameTitle;
		if (formatId == 1) {
			fileName = aavax.xml.stream.a_2.h(fileName, ".csv");
		} else if (formatId == 2) {
			fileName = aavax.xml.stream.a_2.h(fileName, ".xlsx");
		}
		return FileHelper.sanitizeFileName(fileName);
	}


	@Override
	public final String getKey() {
		return settingsTitle;
	}


	/**
	 * Read settings from a spreadsheet into the database.
	 */
	@Override
	public final void update(String directory, int formatId, boolean infoOnly) {
		Context context = contextRef.get();

		// The state is reset before the checks, just as in apply.
		state.setInfo();
		state.setText("");
		if (!active || context == null) {
			return;
		}
		
		try {
			// A missing file ends in the FileNotFoundException branch, whose message names the
			// expected file through $1.
			FileInputStream inputStream = new FileInputStream(directory + File.separator + format(formatId, null));
			SpreadsheetWriter writer;
			// Any format id other than 1 or 2 returns with the cleared info state and no message.
			if (formatId == 2) {
				writer = new ExcelSpreadsheetWriter();
	    	} else if (formatId == 1) {
	    		writer = new CsvSpreadsheetWriter(3);
	    	} else {
				return;
			}
			// openForReading must run before importRows, which only calls nextRow, the getters and
			// close.
			writer.openForReading(inputStream);
			importRows(context, writer, formatId, infoOnly);
		} catch (FileNotFoundException exc) {
			state.setError();
			state.setText(context.getString(R.string.txt_importFileNotFoundError)
					.replace("$1", format(formatId, null)));
		} catch (Exception exc) {
			state.setError();
			// Other errors are passed to aavax.xml.stream.a_2.z, along with the read-error text
			// (with the file name in place of $1) and the state.
			aavax.xml.stream.a_2.z(exc, new StringBuilder()
					.append(context.getString(R.string.txt_importFileReadError)
							.replace("$1", format(formatId, null)))
					.append(" "), " ", state);
		}
	}
	
	
	/**
	 * Read and import the rows from a {@code SpreadsheetWriter}.
	 * 
	 * @param context To get a resource string.
	 * @param writer Some SpreadsheetWriter subclass.
	 * @param formatId Format Id: 2 = Excel, 1 = CSV.
	 * @param infoOnly If true nothing is saved, only the number of 
	 * entries is reported.
	 */
	public final void importRows(Context context, SpreadsheetWriter writer, int formatId, boolean infoOnly) {
		try {
			int count = 0;
		    
			// CashboxDbHelper.lock is held for the whole loop and until the commit. The
			// transaction is opened even in info mode, where no setter is called.
			synchronized (CashboxDbHelper.lock) {
				CashboxDbHelper.openTransaction();
				// The loop ends only when nextRow returns false. A row whose read throws is logged
				// and skipped, so one bad row does not end the import.
				for ( ; ; ) {
					if (!active) {
						writer.close();
						return;
					}
					
	    			//--- Get the next data row ---
					boolean success;
					try {
						success = writer.nextRow();
					} catch (Exception exc) {
						AppLogger.errorTagged("Speedy", "BasicSettingsExImport: ignore a row. Exception "
		        				+ exc.getClass() + " " + exc.getMessage());
						continue;
					}
	    			if (!success) {
			    		break;
	    			}

	    			//--- Read the item name ---
	    			String keyName = writer.getString(nameHeader, "").trim();
					if (keyName.length() == 0) {
						AppLogger.errorTagged("Speedy", "BasicSettingsExImport: ignore an empty row");
						continue;
					} else if (keyName.startsWith("//")) {
						AppLogger.errorTagged("Speedy", "BasicSettingsExImport: ignore a comment row");
						continue;
					}

	    			//--- Find the setting by its label, else by its key name ---
	    			SettingKey importedItem = null;
					// The localized label is tried first, which matches what apply writes.
					// SettingKey.fromName on the key name is the fallback, which matches rows that
					// apply wrote for settings with an empty label.
					for (SettingKey member : SettingKey.values()) {
						if (context.getString(member.labelResId).equals(keyName)) {
							importedItem = member;
							break;
						}
					}
    				if (importedItem == null) {
	    				importedItem = SettingKey.fromName(keyName);
	    			}
    				
    				// Unknown names are logged and not counted. Only settings of scope 3 or 4 are
    				// accepted; any others are skipped without a log entry.
    				if (importedItem == null) {
    					AppLogger.error("BasicSettingsExImport.importInternal: ignore unknown entry '" + keyName + "'.");
    				} else if (importedItem.scope == 3 ||
    						   importedItem.scope == 4) {
    					if (!infoOnly) {
			        		//--- Save the new value to the database ---
			        		switch (BarcodeTypes.typeOf(importedItem.valueType)) {
			        		case 0: // string
			        			importedItem.setStringValue(writer.getString(valueHeader, ""), true);
			        			break;
			        		case 1: // int
			        			importedItem.setLongValue(writer.getInt(valueHeader, 0));
			        			break;
			        		case 2: // double
			        			importedItem.setDoubleValue(writer.getDouble(valueHeader));
			        			break;
			        		case 3: // boolean
			        			importedItem.setBooleanValue(Utility.isYes(writer.getString(valueHeader, "")));
			        			break;
			        		case 4: // date
			        			importedItem.setDateValue(
			        					Utility.parseDateTime(writer.getString(valueHeader, ""),
			        							CashboxDbHelper.timestampFormat, false));
			        			break;
			        		case 5: // long
			        			importedItem.setLongValue(writer.getLong(0L, valueHeader));
			        			break;
			        		default: break;
			        		}
    					}

    					// Accepted rows are counted in info mode as well, so the info text says
    					// how many settings a real import would set.
    					++count;
	        		}
				}
				// The transaction is committed once after the last row, so all imported values are
				// stored together.
				CashboxDbHelper.commitTransaction(false);
			}
			writer.close();
        
			state.setInfo();
			if (infoOnly) {
				state.setText(context.getString(R.string.txt_importInfo)
						.replace("$1", Integer.toString(count))
						.replace("$2", format(formatId, null)));
			} else {
				state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(count)));
			}
		} catch (Exception exc) {
			// On failure the writer is closed and the same commitTransaction call as on success
			// ends the transaction before the error is reported.
			writer.close();
			CashboxDbHelper.commitTransaction(false);
			state.setError();
			if (exc.getMessage() == null) {
				aavax.xml.stream.a_2.s(exc, state);
			} else {
				state.setText(exc.getMessage());
			}
		}
	}
}
