/*
 * Declares a keyed row cursor over a header-based table: callers open or set headers, then move
 * with nextRow or appendRow, read or write cells by header name, and finish with
 * writeToOutputStream.
 */
package app.files;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public interface SpreadsheetWriter {
	// open:
	public void openForReading(FileInputStream inputStream)
			throws Exception;

	////////////////////////////////////////
	// Member functions - cell writer operations:

	public void close();

	public boolean nextRow()
			throws IOException;

	/**
	 * Unlike getInt and getString, the default value comes before the key here.
	 */
	public long getLong(long defaultVal, String key);

	public boolean getBoolean(String key);

	public double getDouble(String key);

	public int getInt(String key, int defaultValue);

	public void writeToOutputStream()
			throws IOException;

	public void put(Object value, String key);

 	public void putString(String key, String value);

	public void appendRow()
			throws IOException;

	public void putInt(int value, String key);

	public void putNumber(String key, double value);

	public void putCurrency(String key, double value);

	public void putPercent(String key, double value);

	public void putLong(long value, String key);

	public String getString(String key, String defaultValue);

	public boolean hasHeader(String key);

	public void setHeaders(ArrayList value)
			throws IOException;
}
