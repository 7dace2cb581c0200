/*
 * Reads and writes a one-sheet Excel table whose first row holds column headers, and every get and
 * put call finds its column by the key's position in the headers list. Reading loads an XLSX
 * workbook, takes row 0 as headers and steps through the data rows with nextRow. Writing builds a
 * streaming workbook, from a template when one is given, then needs setHeaders before appendRow
 * and the put calls, and ends with writeToOutputStream. Each put records its column's style, so
 * the last style written to a column becomes that column's default style when the file is written.
 */
package app.files;

import app.files2.Utility;
import app.log.AppLogger;
import app.settings3.SettingKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelSpreadsheetWriter implements SpreadsheetWriter
{
	/**
	 * Set only by openForWriting; writeToOutputStream writes into it, but nothing here closes it,
	 * and close() does nothing.
	 */
	public FileOutputStream outputStream = null;
	public SXSSFWorkbook workbook = null;
	public Sheet sheet = null;
	/**
	 * The row that the getters read from and the put methods write into; setHeaders sets it to row
	 * 0 and appendRow moves it down one row.
	 */
	public Row currentRow = null;
	public ArrayList headers = null; // saves the original header names
	public CellStyle headerStyle;
	public CellStyle textStyle;
	public CellStyle generalStyle;
	public CellStyle integerStyle;
	public CellStyle currencyStyle;
	public CellStyle percentStyle;
	// keep track of the default style for all the cells of the columns:
	public CellStyle[] columnStyles = null;

	@Override
	public final void openForReading(FileInputStream inputStream)
			throws Exception
	{
		AppLogger.warnTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: open input file as XSSFWorkbook...!");
		// The whole workbook is loaded into memory, and only its first sheet is used.
		XSSFWorkbook templateWorkbook = new XSSFWorkbook(inputStream); // load template file
		outputStream = null;
		sheet = templateWorkbook.getSheetAt(0);

		if (sheet == null) {
			AppLogger.reportTagged("Speedy", "SpreadsheetWriter_Excel.openFile: workbook has no sheets!!");
			throw new Exception("Excel template workbook has no sheets!");
		}
		// load all headers:
		headers = new ArrayList();
		// Header names are taken as cell text, and currentRow stays at row 0 so that the first
		// nextRow call moves to row 1.
		currentRow = sheet.getRow(0);
		if (currentRow != null) {
			for (Cell cell: currentRow) {
				headers.add(cell.toString());
			}
		}
		AppLogger.warnTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: done!");
	}

	@SuppressWarnings("deprecation") // for FontWeight.BOLD
	public final void openForWriting(InputStream templateStream, FileOutputStream outStream)
			throws Exception
	{
		// make sure the temporary directory exists:
		String tempdir = System.getProperty("java.io.tmpdir", ".");
		// SXSSFWorkbook writes flushed rows to temporary files, so a missing temp directory is
		// created here; if that fails it is only logged and opening goes on.
		if (tempdir != null) {
			File dir = new File(tempdir);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					AppLogger.wtf("SpreadsheetWriter_Excel.openFromStreamForReadAccess: Temporary directory does not exist and could not be created.");
				}
			}
		}
		// read the template file as XLSX workbook:
		XSSFWorkbook templateWorkbook = null;
		if (templateStream != null) {
			AppLogger.warnTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: open template file as XSSFWorkbook...!");
			templateWorkbook = new XSSFWorkbook(templateStream); // load template file
		} // ...the XSSFWorkbook can be <null> - it is passed to the SXSSFWorkbook constructor as is
		AppLogger.warnTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: create new target file as SXSSFWorkbook...!");
		this.workbook = new SXSSFWorkbook(templateWorkbook);
		// The stream is kept and only written at the end, in writeToOutputStream.
		outputStream = outStream; // this stream is written in writeToOutputStream()

		Font headerFont = workbook.createFont();
			headerFont.setFontHeightInPoints((short)11);
			headerFont.setFontName("ARIAL");
			headerFont.setColor(IndexedColors.BLACK.getIndex());
			headerFont.setBold(true);
		Font cellFont = workbook.createFont();
			cellFont.setFontHeightInPoints((short)11);
			cellFont.setFontName("ARIAL");
			cellFont.setColor(IndexedColors.BLACK.getIndex());

		headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			headerStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("text"));
			headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setVerticalAlignment(VerticalAlignment.TOP);

		generalStyle = workbook.createCellStyle();
			generalStyle.setFont(cellFont);
			generalStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("General"));
			generalStyle.setVerticalAlignment(VerticalAlignment.TOP);
		integerStyle = workbook.createCellStyle();
			integerStyle.setFont(cellFont);
			integerStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("General"));
			integerStyle.setVerticalAlignment(VerticalAlignment.TOP);
		textStyle = workbook.createCellStyle();
			textStyle.setFont(cellFont);
			textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
			textStyle.setVerticalAlignment(VerticalAlignment.TOP);

		// The setting text is quoted as a literal suffix after a two-decimal, thousands-grouped
		// number, so 1234.5 shows as 1,234.50 followed by that text.
		String currencyPattern = SettingKey.CURRENCY.getStringValue();
		currencyStyle = workbook.createCellStyle();
			currencyStyle.setFont(cellFont);
			currencyStyle.setDataFormat(
				workbook.createDataFormat().getFormat(
					"#,##0.00 \"" + currencyPattern + "\""));
			currencyStyle.setVerticalAlignment(VerticalAlignment.TOP);

		percentStyle = workbook.createCellStyle();
			percentStyle.setFont(cellFont);
			// The percent sign is a quoted literal, so the value is not scaled: 12 shows as 12 %
			// and 0.12 shows as 0 %.
			percentStyle.setDataFormat(
				workbook.createDataFormat().getFormat(
					"##0 \"" + "%" + "\""));
			percentStyle.setVerticalAlignment(VerticalAlignment.TOP);

		// workbook has sheets:
		sheet = workbook.getSheetAt(0);
		if (sheet == null) {
			AppLogger.errorTagged("Speedy", "SpreadsheetWriter_Excel.openFile: template workbook has no sheets!! Please add 1 sheet!");
			throw new Exception("Excel template workbook has no sheets!");
		}
		// Headers are cleared here, so setHeaders must be called before any put, get or appendRow
		// in write mode.
		headers = null;
		AppLogger.warnTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: done!");
	}

	////////////////////////////////////////////////////////////
	// Member functions


	@Override
	public final boolean getBoolean(String key)
	{
		// Any failure, such as a missing cell in this row, gives false, the same as an unknown
		// header.
		int idx = headers.indexOf(key);
		if (idx >= 0) {
			try {
				Cell cell = currentRow.getCell(idx);
				String val = cell.toString();
				return Utility.isYes(val);
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final double getDouble(String key)
	{
		int idx = headers.indexOf(key);
		if (idx >= 0) {
			try {
				Cell cell = currentRow.getCell(idx);
				// A missing cell or a text cell makes this throw, and the method then returns 0.
				return cell.getNumericCellValue();
			} catch (Exception e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public final int getInt(String key, int defaultValue)
	{
		int idx = headers.indexOf(key);
		if (idx >= 0) {
			try {
				Cell cell = currentRow.getCell(idx);
				// The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
				return (int)cell.getNumericCellValue(); // cast numeric value to "int" type
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	@Override
	public final boolean hasHeader(String key)
	{
		if (headers == null) {
			return false;
		}
		return headers.contains(key);
	}

	@Override
	public final void putPercent(String key, double value)
	{
		if (headers.contains(key)) {
			int idx = headers.indexOf(key);
			writeNumericCell(currentRow, percentStyle, idx, value);
			setColumnStyle(idx, percentStyle);
		}
	}


	@Override
	public final void close()
	{
	}

	@Override
	public final boolean nextRow()
	{
		if (sheet == null) {
			return false;
		}
		// A last row index of 0 means the sheet holds only the header row, or no rows at all, so
		// there is no data to step through.
		if (sheet.getLastRowNum() == 0) { // no rows after the header row
			return false;
		}
		if (currentRow == null) {
			currentRow = sheet.getRow(0); // Sheet.getRow() returns a <null> row reference if there is no row!
			return currentRow != null;
		}
		// Advances one row at a time; with a last row index of 3 and currentRow at 0, the calls
		// give rows 1, 2 and 3 and then false. A missing row in between ends the loop early,
		// because getRow returns null for it.
		if (currentRow.getRowNum() < sheet.getLastRowNum()) {
			currentRow = sheet.getRow(currentRow.getRowNum() + 1); // Sheet.getRow() returns a <null> row reference if there is no row!
			return currentRow != null;
		}
		return false;
	}

	@Override
	public final long getLong(long defaultVal, String key)
	{
		int idx = headers.indexOf(key);
		if (idx >= 0) {
			try {
				Cell cell = currentRow.getCell(idx);
				// The cell's text is parsed, and any exception, such as a missing cell, falls back
				// to defaultVal.
				return Utility.parseLongOrDefault(defaultVal, cell.toString());
			} catch (Exception e) {
				return defaultVal;
			}
		} else {
			return defaultVal;
		}
	}

	@Override
	public final void appendRow()
	{
		// Get the next row / create a new one as next row (but do not add a cell):
		currentRow = sheet.createRow(currentRow.getRowNum() + 1);
		currentRow.setHeightInPoints(16);
	}

	@Override
	public final void putCurrency(String key, double value)
	{
		if (headers.contains(key)) {
			int idx = headers.indexOf(key);
			writeNumericCell(currentRow, currencyStyle, idx, value);
			setColumnStyle(idx, currencyStyle);
		}
	}

	@Override
	public final String getString(String key, String defaultValue)
	{
		int idx = headers.indexOf(key);
		if (idx >= 0) {
			try {
				Cell cell = currentRow.getCell(idx);
				return cell.toString();
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	@Override
	public final void put(Object value, String key)
	{
		if (value == null) {
			// A null value is written as an empty text cell.
			value = "";
		}
		if (value instanceof String) {
			String str = (String)value;
			putString(key, str);
		}
		else if (value instanceof java.lang.Integer) {
			int i = (Integer)value;
			putInt(i, key);
		}
		else if (value instanceof java.lang.Long) {
			long l = (Long)value;
			putLong(l, key);
		}
		else if (value instanceof java.lang.Double) {
			double d = (Double)value;
			putNumber(key, d);
		}
		else { // unsupported with Excel
			// The value is dropped after logging, so types such as Boolean or Float write nothing.
			AppLogger.reportTagged("Speedy", "SpreadsheetWriter_Excel.put: unsupported data type");
		}
	}

	@Override
	public final void setHeaders(ArrayList value)
			throws IOException
	{
		int headerCount = value.size();
		// The list is stored by reference, so later changes to the caller's list change every key
		// lookup.
		headers = value; // keep copy for getLong() etc
		currentRow = sheet.createRow(0);
		currentRow.setHeightInPoints(16);

		for (int i = 0; i < headerCount; i++) {
			Cell cell = currentRow.createCell(i);
			cell.setCellStyle(headerStyle);
			cell.setCellValue((String)value.get(i));
		}
		currentRow.setHeightInPoints(16);

		// One slot for each header, filled by setColumnStyle and applied in writeToOutputStream.
		columnStyles = new CellStyle[headerCount];

		if ((sheet == null) ||
			(sheet.getRow(0) == null)) {
			AppLogger.reportTagged("Speedy", "SpreadsheetWriter_Excel.adjustEntireHeaderWidths: no sheet (row) !");
			return;
		}

		int lastCell = sheet.getRow(0).getPhysicalNumberOfCells();
		for(int i = 0; i < lastCell; i++) {
			// Column width is set from the header text length, in units of 1/256 of a character width:
			String headerStr = sheet.getRow(0).getCell(i).toString();
			// A header "Name" gives 8 + 4 = 12 characters, which is 3072 units.
			int width =  (8 + headerStr.length()); /* minimum 8 characters width */
			sheet.setColumnWidth(i, width * 256);
		}
	}

	@Override
	public final void writeToOutputStream()
			throws IOException
	{
		// Make the header row auto-filter-able:
		try {
			// With rows 0 to 10 and three headers, the filter covers A1:C11; a failure is only
			// logged, and the file is still written.
			CellRangeAddress range = new CellRangeAddress(
					sheet.getFirstRowNum(),
					sheet.getLastRowNum(),
					0,
					headers.size() -1 );
			sheet.setAutoFilter(range);
		} catch (Throwable e) {
			AppLogger.reportTagged("Speedy", "SpreadsheetWriter_Excel.writeToOutputStream: setAutoFilter failed with " + e.getClass().toString() + " " + e.getMessage());
			e.printStackTrace();
		}

		// After writing all the rows, we must set the cell style for each column:
		for (int i = 0; i < columnStyles.length; i++) {
			CellStyle style = columnStyles[i];
			if (style != null) {
				// Columns that never received a value keep the sheet's default style.
				sheet.setDefaultColumnStyle(i, style);
			}
		}

		workbook.write(outputStream);
	}

	/**
	 * createCell replaces any cell already in that column, so a second put with the same key on
	 * the same row overwrites the first.
	 */
	public static void writeNumericCell(
			Row row,
			CellStyle cellStyle,
			int column,
			double value)
	{
		Cell cell = row.createCell(column);
		cell.setCellStyle(cellStyle);
		cell.setCellValue(value);
	}

	public final void setColumnStyle(int colIdx, CellStyle style)
	{
		// The last style set for a column wins; indices past the header count are ignored.
		if (columnStyles != null && colIdx < columnStyles.length) {
			columnStyles[colIdx] = style;
		}
	}

	@Override
	public final void putString(String key, String value)
	{
		if (value == null) {
			value = "";
		}
		// With duplicate header names, indexOf picks the first one, so later duplicates are never
		// written.
		if (headers.contains(key)) {
			int idx = headers.indexOf(key);
			Cell cell = currentRow.createCell(idx);
			cell.setCellStyle(textStyle);
			cell.setCellValue(value);
			setColumnStyle(idx, textStyle);
		}
	}

	@Override
	public final void putNumber(String key, double value)
	{
		if (headers.contains(key)) {
			int idx = headers.indexOf(key);
			// integerStyle uses the General format, so fractions still show, for example 2.5 stays
			// 2.5.
			writeNumericCell(currentRow, integerStyle, idx, value);
			setColumnStyle(idx, integerStyle);
		}
	}

	@Override
	public final void putInt(int value, String key)
	{
		if (headers.contains(key)) {
			int idx = headers.indexOf(key);
			writeNumericCell(currentRow, integerStyle, idx, value);
			setColumnStyle(idx, integerStyle);
		}
	}

	@Override
	public final void putLong(long value, String key)
	{
		if (headers.contains(key)) {
			// The long is written as text, so values above 2^53 keep all their digits instead of
			// being rounded as in a numeric cell.
			putString(key, Long.toString(value));
  	}
	}
}
