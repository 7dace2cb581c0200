package app.exchange;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import androidx.emoji2.text.CsvSpreadsheetWriter;

import text.util.StringUtils;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.cashbox.data.Discount;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.group.UserGroup;
import app.group.UserPermission;
import app.log.AppLogger;
import app.settings3.LicenseManager;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides handler routines for import and export of discount and user group data.
 */
public final class ExImportHandler2 extends AbstractHolder
{
	//// region public fields

	public final WeakReference<Context> contextRef;

	/** Type of exchange data to process. */
	public final int mode;

	/** Localized title of this item, also returned as its key. */
	public final String title;

	/** Localized default file name to process. */
	public final String fileName;

	//#region file fields

	public final String idFieldName;

	public final String textFieldName;

	public final String valueFieldName;

	public final String statusFieldName;

	public final String memoFieldName;

	public final String extraFieldName;

	public final String permissionsFieldName;

	public final String cashboxesFieldName;

	//#endregion file fields

	//endregion public fields

	//// region constructors

	/**
	 * Create new instance.
	 */
	public ExImportHandler2(Context context, int mode)
	{
		super();
		this.mode = mode;

		switch(mode)
		{
		// Every mode other than 1 gets the discount column names, but update and apply run the
		// discount routines only for mode 0, so only modes 0 and 1 pair the names with the
		// matching routines.
		default:
			// discounts (used for every mode other than user groups)
			// weak context reference to prevent memory leaks
			this.contextRef = new WeakReference<>(context);

			this.title = context.getString(R.string.lbl_discounts);
			this.fileName = context.getString(R.string.lbl_fileNameDiscounts);
			this.idFieldName = context.getString(R.string.lbl_fieldNameDiscountID);
			this.textFieldName = context.getString(R.string.lbl_fieldNameDiscountText);
			this.valueFieldName = context.getString(R.string.lbl_fieldNameDiscountPercentage);
			this.statusFieldName = context.getString(R.string.lbl_fieldNameDiscountType);
			this.memoFieldName = context.getString(R.string.lbl_fieldNameDiscountUsage);
			// use SortIndex from the standard field name string resources
			this.extraFieldName = context.getString(R.string.lbl_fieldNameSortIndex);
			// use Status from the standard field name string resources
			this.permissionsFieldName = context.getString(R.string.lbl_fieldNameStatus);
			// use Memo text from the standard field name string resources
			this.cashboxesFieldName = context.getString(R.string.lbl_fieldNameMemoText);
			break;

		case 1:
			// user groups
			// weak context reference to prevent memory leaks
			this.contextRef = new WeakReference<>(context);

			this.title = context.getString(R.string.lbl_userGroups);
			this.fileName = context.getString(R.string.lbl_fileNameUserGroups);
			this.idFieldName = context.getString(R.string.lbl_fieldNameUserGroupID);
			this.textFieldName = context.getString(R.string.lbl_fieldNameUserGroupText);
			// use SortIndex from the standard field name string resources
			this.valueFieldName = context.getString(R.string.lbl_fieldNameSortIndex);
			// use Status from the standard field name string resources
			this.statusFieldName = context.getString(R.string.lbl_fieldNameStatus);
			// use Memo text from the standard field name string resources
			this.memoFieldName = context.getString(R.string.lbl_fieldNameMemoText);
			// IsAdmin status
			this.extraFieldName = context.getString(R.string.lbl_fieldNameUserGroupIsAdmin);
			// user permissions to transfer as semicolon and newline separated pairs:
			//   'PermissionName;permission value\n'
			this.permissionsFieldName = context.getString(R.string.lbl_fieldNameUserGroupPermissions);
			// cashboxes of the group
			this.cashboxesFieldName = context.getString(R.string.lbl_fieldNameCashboxes);
			break;
		}
	}

	//// endregion constructors

	//// region public methods

	@Override
	public final String getKey()
	{
		// The key is the localized title, so it differs between app languages.
		return this.title;
	}

	@Override
	public final void update(String filePath, int fileType, boolean previewMode)
	{
		// Update method is switched dynamically based on the internal mode.
		switch(this.mode)
		{
		// Only mode 0 runs the discount import; every other mode, including 1, runs the user group
		// import.
		case 0:
			importDiscountData(filePath, fileType, previewMode);
			break;

		default:
			importUserGroupData(filePath, fileType, previewMode);
			break;
		}
	}

	@Override
	public final String format(int fileType, DateIntervalEnum ignored)
	{
		String fileNameStr = this.fileName;
		// Type 1 adds ".csv", type 2 adds ".xlsx", and any other type keeps the bare name; the
		// name is sanitized only after the extension is added.
		if(fileType == 1)
		{
			fileNameStr = StringUtils.concat(fileNameStr, ".csv");
		}
		else if(fileType == 2)
		{
			fileNameStr = StringUtils.concat(fileNameStr, ".xlsx");
		}

		return FileHelper.sanitizeFileName(fileNameStr);
	}

	@Override
	public final void apply(String filePath, int fileType, DateIntervalEnum ignored, boolean previewMode)
	{
		// Apply method is switched dynamically based on the internal mode.
		switch(this.mode)
		{
		// Only mode 0 runs the discount export; every other mode runs the user group export.
		case 0:
			exportDiscountData(filePath, fileType, previewMode);
			break;

		default:
			exportUserGroupData(filePath, fileType, previewMode);
			break;
		}
	}

	private void importUserGroupData(String filePath, int fileType, boolean previewMode)
	{
		// memory context to prevent memory leaks
		Context context = this.contextRef.get();
		// initialize task state to show that task runs and no error occurred yet

		this.state.setInfo();
		this.state.setText("");
		// A cleared context returns without setting an error, leaving the info state with empty
		// text.
		if(!this.active || context == null)
		{
			// task has been cancelled or context is invalid; therefore ignore everything done so far
			return;
		}

		try
		{
			// The file name is always the default name from format; the caller supplies only the
			// directory.
			String currentPath = filePath + File.separator + this.format(fileType, null);

			// read file
			try(FileInputStream inputStream = new FileInputStream(currentPath))
			{
				SpreadsheetWriter reader;
				// Any other file type reads nothing and leaves the state as info with empty text.
				if(fileType == 2)
				{
					reader = new ExcelSpreadsheetWriter();
					reader.openForReading(inputStream);
					this.importUserGroupRows(context, reader, fileType, previewMode);
				}
				else if(fileType == 1)
				{
					reader = new CsvSpreadsheetWriter(3);
					reader.openForReading(inputStream);
					this.importUserGroupRows(context, reader, fileType, previewMode);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// handle file not found error
			this.state.setError();
			this.state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", this.format(fileType, null)));
		}
		catch(Exception e)
		{
			this.state.setError();
			StringUtils.appendExceptionText(e,
				new StringBuilder()
					.append(context.getString(R.string.txt_importFileReadError).replace("$1", this.format(fileType, null)))
					.append(" "),
				" ", this.state);
		}
	}

	/** Import rows of the given spreadsheet reader. */
	public void importUserGroupRows(Context context, SpreadsheetWriter reader, int fileType, boolean previewMode)
	{
		try
		{
			ArrayList<Long> groupIds = new ArrayList<>();
			StringBuilder identicalIds = new StringBuilder();
			int emptyIdsCount = 0;
			int rowCount = 0;
			// process whole file in one transaction
			synchronized(CashboxDbHelper.lock)
			{
				// The lock is held while the whole file is read, so other code synchronizing on it
				// waits until the import ends.
				CashboxDbHelper.openTransaction();
				boolean hasNext;
				while((hasNext = reader.nextRow()) == true)
				{
					// check thread status (ignore all processed data if task was canceled)
					if(!this.active)
					{
						// stop processing reader if the task was canceled
						reader.close();
						return;
					}
					// read ID field value
					String idFieldStr = "";
					// Without an id column every row is handled as a new group.
					if(reader.hasHeader(this.idFieldName))
					{
						idFieldStr = reader.getString(this.idFieldName, "").trim();
					}
					// validate group id; allow also '*' character as a placeholder for a new group
					UserGroup userGroup = null;
					// Empty or "*" ids are not tracked in groupIds, so every such row creates its
					// own new group; in preview mode userGroup stays null and the field block
					// below is skipped.
					if(idFieldStr.isEmpty() || "*".equals(idFieldStr))
					{
						// without id a new group is created
						if(!previewMode)
						{
							// create new instance for the group data
							userGroup = UserGroup.createNew();
						}
					}
					// convert id text to number (parse failures result in -1)
					else
					{
						// Text that is not a number becomes -1 and is then counted as an invalid
						// id.
						long logId = Utility.parseLongOrDefault(-1L, idFieldStr);
						// check if ID is valid
						if(!DBManager.isValidId(logId))
						{
							// if logId is not a valid id ignore this row
							++emptyIdsCount;
							// continue with next, not increment imported row count
							continue;
						}

						// collect ids that occur more than once in the file to warn the user about them
						if(groupIds.contains(logId))
						{
							// The length is checked before appending, so the list stops growing
							// once it has reached 50 characters and can end up longer; with
							// five-digit ids each entry adds 7 characters, and the eighth entry
							// takes it from 49 to 56.
							if(identicalIds.length() < 50)
							{
								identicalIds.append(logId).append(", ");
							}
							// Each further occurrence is listed again, so an id found three times
							// appears twice; the repeated row is skipped without counting in
							// rowCount or emptyIdsCount.
							continue;
						}
						else
						{
							groupIds.add(logId);
						}

						// get instance of the corresponding group by id
						userGroup = UserGroup.getById(logId);
						// create the group if no record with the given id exists
						if((userGroup == null || userGroup.groupId == -1L) && !previewMode)
						{
							// Reached only outside preview mode; in preview an unknown id still
							// counts as a row but nothing is created.
							userGroup = UserGroup.create(
								10,
								logId,
								"");
						}
					}

					// import fields only outside preview mode
					if(!previewMode)
					{
						// import each appropriate field to group instance
						if(reader.hasHeader(this.textFieldName))
						{
							// Each column is applied only when its header exists, so a missing
							// column leaves the stored value unchanged.
							userGroup.setText(reader.getString(this.textFieldName, ""));
						}
						if(reader.hasHeader(this.valueFieldName))
						{
							userGroup.setSortIndex(reader.getInt(this.valueFieldName, 0));
						}
						if(reader.hasHeader(this.statusFieldName))
						{
							userGroup.setStatus(ItemStatus.fromCode(reader.getInt(this.statusFieldName, 0)));
						}
						if(reader.hasHeader(this.memoFieldName))
						{
							String memoText = reader.getString(this.memoFieldName, "");
							if(memoText == null)
							{
								memoText = "";
							}
							// reset runs only when the memo text actually differs from the stored
							// one.
							if(!userGroup.memo.equals(memoText))
							{
								userGroup.memo = memoText;
								userGroup.save();
							}
						}
						if(reader.hasHeader(this.extraFieldName))
						{
							userGroup.setAdmin(Utility.isYes(reader.getString(this.extraFieldName, "")));
						}
						if(reader.hasHeader(this.permissionsFieldName))
						{
							// limit import of permissions to the preloaded permissions of the current group
							Map<String, UserPermission> permissionMap = UserPermission.getForGroup(userGroup.groupId);
							// lines are separated by newline, each containing semicolon separated pairs:
							//   'PermissionName;permission value\n'
							String permissionsData = reader.getString(this.permissionsFieldName, "");
							// For example "A;1\nB;0\n" gives the lines "A;1" and "B;0".
							String[] permissionLines = permissionsData.split("\n");
							for(String line : permissionLines)
							{
								// 0: permission name
								// 1: permission value
								String[] data = line.split(";");
								// Lines without exactly two fields are dropped without a log
								// entry; split drops trailing empty strings, so the final newline
								// adds no extra line, and "Name;" gives a single element and is
								// dropped as well.
								if(data.length != 2)
								{
									continue;
								}
								// permission name must be set
								if(data[0].isEmpty())
								{
									AppLogger.error("UserGroupExImport.importInternal: invalid data row '" + line + "'. No permission name.");
									continue;
								}
								// parse permission value
								int permValue = Utility.parseIntOrDefault(data[1], false, -1);
								// -1 is the parse fallback, so a literal value of -1 is rejected
								// the same way as text that is not a number.
								if(permValue == -1)
								{
									AppLogger.error("UserGroupExImport.importInternal: invalid data row '" + line + "'. Invalid permission value.");
									continue;
								}

								// find identical permission name
								UserPermission permission = permissionMap.get(data[0]);
								// Names missing from the group's current permission map are
								// ignored, so import only updates permissions and never adds new
								// ones.
								if(permission != null)
								{
									permission.setValue(permValue);
								}
							}
						}
						if(reader.hasHeader(this.cashboxesFieldName))
						{
							userGroup.setCashboxes(reader.getString(this.cashboxesFieldName, ""));
						}
					}
					// increment imported row counter
					++rowCount;
				}

				CashboxDbHelper.commitTransaction(false);
			}

			// no error (exception) occurred; closing reader
			reader.close();

			// set info task state
			this.state.setInfo();
			if(previewMode)
			{
				// in preview mode show only total count of rows that has been found inside the import file
				this.state.setText(context.getString(R.string.txt_importInfo)
					.replace("$1", Integer.toString(rowCount))
					.replace("$2", this.format(fileType, null)));
			}
			else
			{
				this.state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(rowCount)));
			}

			// print a list of all identical ids that were skipped above
			if(identicalIds.length() > 0)
			{
				// delete last separator from the end
				identicalIds.delete(identicalIds.length() - 2, identicalIds.length());
			}
			// mark a list that reached the length limit as truncated
			if(identicalIds.length() >= 48)
			{
				// After the trailing ", " is removed, a length of 48 or more means the list had
				// reached 50 and stopped taking ids, so the text ends like "12345, 67890,...".
				identicalIds.append(",...");
			}
			// warn about rows that have been skipped because of an invalid id
			if(emptyIdsCount > 0)
			{
				this.state.setError();
				// The warning is added to the existing text, so the imported row count stays
				// visible in front of it.
				this.state.setText(this.state.text + " "
					+ context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(emptyIdsCount)));
			}
			// warn user that some ids have been ignored due to their duplications in the import file
			if(identicalIds.length() > 0)
			{
				this.state.setError();
				this.state.appendText(" "
					+ context.getString(R.string.txt_importIdenticalIDsError).replace("$1", identicalIds.toString()));
			}
		}
		catch(Exception e)
		{
			AppLogger.errorException("UserGroupExImport.importInternal: failed.", e);

			reader.close();
			// The error path ends the transaction with the same call as the success path; no
			// rollback is issued here for rows handled before the exception.
			CashboxDbHelper.commitTransaction(false);

			this.state.setError();
			if(e.getMessage() != null)
			{
				this.state.setText(e.getMessage());
			}
			else
			{
				StringUtils.setExceptionText(e, this.state);
			}
		}
	}

	private void exportUserGroupData(String filePath, int fileType, boolean previewMode)
	{
		// memory context to prevent memory leaks
		Context context = this.contextRef.get();

		// initialize task state to show that task runs and no error occurred yet
		this.state.setInfo();
		this.state.setText("");
		if(!this.active || context == null)
		{
			// task has been cancelled or context is invalid; therefore ignore everything done so far
			return;
		}

		try
		{
			// get all user groups
			List<UserGroup> userGroups = UserGroup.getAll();

			// Preview returns before the output file is opened, so nothing on disk changes.
			if(previewMode)
			{
				// show actual total number of records that would be exported (= all)
				this.state.setInfo();
				this.state.setText(context.getString(R.string.txt_exportInfo)
						.replace("$1", Integer.toString(userGroups.size()))
						.replace("$2", this.format(fileType, null)));
				return;
			}

			// currently processed file
			String currentPath = filePath + File.separator + this.format(fileType, null);

			// create the file; if the file already exists its content will be overwritten
			FileOutputStream outputStream = new FileOutputStream(currentPath, false); // set append to false to override current file content
			SpreadsheetWriter writer;
			if(fileType == 2)
			{
				ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
				writer = excelWriter;
				InputStream templateStream = context.getResources().openRawResource(R.raw.excel_template);
				// open spreadsheet with the given template data
				excelWriter.openForWriting(templateStream, outputStream);
			}
			else if(fileType == 1)
			{
				CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
				writer = csvWriter;
				// open spreadsheet without template data
				csvWriter.openForWriting(null, outputStream);
			}
			else
			{
				// unsupported file type
				AppLogger.debug("UserGroupExImport.exportData: unsupported file type " + ExceptionLogger.fileTypeName(fileType));
				return;
			}

			// write headers
			ArrayList<String> headers = new ArrayList<>();
			// Header order sets the column order; here status comes before the sort index, while
			// the discount export writes the value column before status.
			headers.add(this.idFieldName);
			headers.add(this.textFieldName);
			headers.add(this.statusFieldName);
			headers.add(this.valueFieldName);
			headers.add(this.memoFieldName);
			headers.add(this.extraFieldName);
			headers.add(this.permissionsFieldName);
			// the cashboxes column is only written if the licensed feature is available
			if(LicenseManager.hasLicensedFeature(4))
			{
				headers.add(this.cashboxesFieldName);
			}
			writer.setHeaders(headers);

			// write data from all user groups
			for(UserGroup userGroup : userGroups)
			{
				// check thread status (ignore all processed data if task was canceled)
				if(!this.active)
				{
					// stop processing writer if the task was canceled
					writer.close();
					return;
				}

				writer.appendRow();

				// putLong and putInt take the value first and the column name second, the reverse
				// of putString.
				writer.putLong(userGroup.groupId, this.idFieldName);
				writer.putString(this.textFieldName, userGroup.text);
				// Status is written as its code, which the import maps back with
				// ItemStatus.fromCode.
				writer.putInt(userGroup.status.code, this.statusFieldName);
				writer.putInt(userGroup.sortIndex, this.valueFieldName);
				writer.putString(this.memoFieldName, userGroup.memo);
				// Written with yesNoLabel so the import can read it back with isYes.
				writer.putString(this.extraFieldName, Utility.yesNoLabel(userGroup.isAdmin));

				// combine all permissions
				Map<String, UserPermission> permissionMap = UserPermission.getForGroup(userGroup.groupId);
				ArrayList<UserPermission> permissions = new ArrayList<>(permissionMap.values());
				// sort permissions for the list
				permissions.sort(UserPermission.mapFactory);
				StringBuilder permissionBuilder = new StringBuilder();
				for(UserPermission permission : permissions)
				{
					// Only permissions that have a definition and a category, and whose filter is
					// absent or passes, are written; all others are left out of the cell.
					if(permission.permission != null && permission.permission.category != null && (permission.permission.filter == null || permission.permission.filter.check()))
					{
						// Each entry becomes "name;value\n", the format the import splits on
						// newline and semicolon.
						permissionBuilder.append(permission.permission.permissionName)
							.append(";")
							.append(permission.value)
							.append("\n");
					}
				}
				writer.putString(this.permissionsFieldName, permissionBuilder.toString());

				// add cashboxes of the group
				writer.putString(this.cashboxesFieldName, userGroup.cashboxes);
			}

			// save data to file
			// flush any changes to the underlying outputStream
			writer.writeToOutputStream();
			writer.close();

			// update file in media store
			FileHelper.updateFileInMediaStore(context.getApplicationContext(), new File(currentPath));

			// set success message
			this.state.setInfo();
			this.state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(userGroups.size())));
		}
		catch(Exception e)
		{
			this.state.setError();
			if(e.getMessage() != null)
			{
				this.state.setText(e.getMessage());
			}
			else
			{
				StringUtils.setExceptionText(e, this.state);
			}
		}
	}

	/** Import spreadsheet rows into the discount database. */
	public void importDiscountRows(Context context, SpreadsheetWriter reader, int fileType, boolean previewMode)
	{
		try
		{
			StringBuilder importIdenticalIds = new StringBuilder();
			int rowCount = 0;
			int emptyIdsCount = 0;
			// process whole file in one transaction
			synchronized(CashboxDbHelper.lock)
			{
				CashboxDbHelper.openTransaction();
				// keep a list of ids to check for duplications inside the import file
				ArrayList<Long> objectIDs = new ArrayList<>();
				boolean hasNext;
				while((hasNext = reader.nextRow()) == true)
				{
					// check thread status (ignore all processed data if task was canceled)
					if(!this.active)
					{
						// stop processing reader if the task was canceled
						reader.close();
						return;
					}

					// read ID field value
					String idFieldStr = "";
					if(reader.hasHeader(this.idFieldName))
					{
						idFieldStr = reader.getString(this.idFieldName, "").trim();
					}
					// validate discount id; allow also '*' character as a placeholder for a new discount
					Discount discount = null;
					// As with user groups, every empty or "*" id row creates a separate new
					// discount and is not checked for duplicates.
					if(idFieldStr.isEmpty() || "*".equals(idFieldStr))
					{
						if(!previewMode)
						{
							// create new instance for the discount data
							discount = Discount.create();
						}
					}
					// convert id text to number (parse failures result in -1)
					else
					{
						long discountId = Utility.parseLongOrDefault(-1L, idFieldStr);
						// check if ID is valid
						if(!DBManager.isValidId(discountId))
						{
							// if discountId is not a valid id ignore this row
							++emptyIdsCount;
							// continue with next, not increment imported row count
							continue;
						}
						// collect ids that occur more than once in the file to warn the user about them
						if(objectIDs.contains(discountId))
						{
							if(importIdenticalIds.length() < 50)
							{
								importIdenticalIds.append(discountId).append(", ");
							}
							continue;
						}
						else
						{
							objectIDs.add(discountId);
						}

						// get instance of the corresponding discount by id
						discount = Discount.getById(discountId);
						// create the discount if no record with the given id exists
						if(discount.id == -1 && !previewMode)
						{
							// A missing record is recognised by id -1 on the object returned by
							// getById; in preview mode that object is only checked and never
							// changed.
							discount = Discount.createWithId(discountId, "");
						}
					}

					if(!previewMode)
					{
						// import each appropriate field to discount instance
						if(reader.hasHeader(this.textFieldName))
						{
							discount.setText(reader.getString(this.textFieldName, ""));
						}
						if(reader.hasHeader(this.valueFieldName))
						{
							discount.setPercentage(reader.getDouble(this.valueFieldName));
						}
						if(reader.hasHeader(this.statusFieldName))
						{
							discount.setType(reader.getInt(this.statusFieldName, 0));
						}
						if(reader.hasHeader(this.memoFieldName))
						{
							// In discount mode the memo column holds the usage count; save runs
							// only when the count changed.
							int usage = reader.getInt(this.memoFieldName, 0);
							if(discount.usage != usage)
							{
								discount.usage = usage;
								discount.save();
							}
						}
						if(reader.hasHeader(this.extraFieldName))
						{
							// In discount mode extraFieldName is the sort index column.
							discount.setSortIndex(reader.getInt(this.extraFieldName, 0));
						}
						if(reader.hasHeader(this.permissionsFieldName))
						{
							// In discount mode permissionsFieldName is the status column, read as
							// a status code.
							discount.setStatus(ItemStatus.fromCode(reader.getInt(this.permissionsFieldName, 0)));
						}
						if(reader.hasHeader(this.cashboxesFieldName))
						{
							// In discount mode cashboxesFieldName is the memo text column.
							discount.setMemoText(reader.getString(this.cashboxesFieldName, ""));
						}
					}
					// increment imported row counter
					++rowCount;
				}

				CashboxDbHelper.commitTransaction(false);
			}

			// no error occurred; close stream reader
			reader.close();

			// set info task state
			this.state.setInfo();
			if(previewMode)
			{
				// in preview mode show only total count of rows that has been found inside the import file
				this.state.setText(
					context.getString(R.string.txt_importInfo).replace("$1", Integer.toString(rowCount)).replace("$2",
						this.format(fileType, null)));
			}
			else
			{
				this.state.setText(context.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(rowCount)));
			}

			// print a list of all identical ids that were skipped above
			if(importIdenticalIds.length() > 0)
			{
				// delete last separator from the end
				importIdenticalIds.delete(importIdenticalIds.length() - 2, importIdenticalIds.length());
			}
			// mark a list that reached the length limit as truncated
			if(importIdenticalIds.length() >= 48)
			{
				// Same limit as the user group import: 48 or more after the separator is removed
				// means the list had reached 50 characters.
				importIdenticalIds.append(",...");
			}
			// warn about rows that have been skipped because of an invalid id
			if(emptyIdsCount > 0)
			{
				this.state.setError();
				this.state.appendText(
					context.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(emptyIdsCount)));
			}
			// warn user that some ids have been ignored due to their duplications in the import file
			if(importIdenticalIds.length() > 0)
			{
				this.state.setError();
				this.state.appendText(
					context.getString(R.string.txt_importIdenticalIDsError).replace("$1", importIdenticalIds.toString()));
			}
		}
		catch(Exception e)
		{
			AppLogger.errorException("DiscountExImport.importInternal: failed.", e);

			reader.close();
			CashboxDbHelper.commitTransaction(false);

			this.state.setError();
			if(e.getMessage() != null)
			{
				this.state.setText(e.getMessage());
			}
			else
			{
				StringUtils.setExceptionText(e, this.state);
			}
		}
	}

	private void importDiscountData(String filePath, int fileType, boolean previewMode)
	{
		// memory context to prevent memory leaks
		Context context = this.contextRef.get();

		// initialize task state to show that task runs and no error occurred yet
		this.state.setInfo();
		this.state.setText("");
		if(!this.active || context == null)
		{
			// task has been cancelled or context is invalid; therefore ignore everything done so far
			return;
		}

		try
		{
			// currently processed file (use default file name)
			String currentPath = filePath + File.separator + this.format(fileType, null);

			FileInputStream inputStream = new FileInputStream(currentPath);
			SpreadsheetWriter reader;
			if(fileType == 2)
			{
				reader = new ExcelSpreadsheetWriter();
			}
			else if(fileType == 1)
			{
				reader = new CsvSpreadsheetWriter(3);
			}
			else
			{
				// unsupported file type
				return;
			}

			// open reader for input stream
			reader.openForReading(inputStream);

			// read all data from the reader into the database
			importDiscountRows(context, reader, fileType, previewMode);
		}
		catch(FileNotFoundException e)
		{
			// handle file not found error
			this.state.setError();
			this.state.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", this.format(fileType, null)));
		}
		catch(Exception e)
		{
			this.state.setError();
			StringUtils.appendExceptionText(e,
				new StringBuilder()
					.append(context.getString(R.string.txt_importFileReadError).replace("$1", this.format(fileType, null)))
					.append(" "),
				" ", this.state);
		}
	}

	private void exportDiscountData(String filePath, int fileType, boolean previewMode)
	{
		ArrayList<Discount> discounts;

		// memory context to prevent memory leaks
		Context context = this.contextRef.get();

		// initialize task state to show that task runs and no error occurred yet
		this.state.setInfo();
		this.state.setText("");

		// A cleared context returns without setting an error, leaving the info state with empty
		// text.
		if(!this.active || context == null)
		{
			// task has been cancelled or context is invalid; therefore ignore everything done so far
			return;
		}

		try
		{
			// get all discounts
			discounts = Discount.getAll();

			// Preview returns before the output file is opened, so nothing on disk changes.
			if(previewMode)
			{
				// show actual total number of records that would be exported (= all)
				this.state.setInfo();
				this.state.setText(context.getString(R.string.txt_exportInfo)
					.replace("$1", Integer.toString(discounts.size()))
					.replace("$2", this.format(fileType, null)));
				return;
			}

			// currently processed file
			String currentPath = filePath + File.separator + this.format(fileType, null);

			// create new outputstream
			FileOutputStream outputStream = new FileOutputStream(currentPath, false);

			SpreadsheetWriter writer;
			if(fileType == 2)
			{
				ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
				writer = excelWriter;
				InputStream templateStream = context.getResources().openRawResource(R.raw.excel_template);

				// open spreadsheet with the given template data
				excelWriter.openForWriting(templateStream, outputStream);
			}
			else if(fileType == 1)
			{
				CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
				writer = csvWriter;
				// open spreadsheet without template data
				csvWriter.openForWriting(null, outputStream);
			}
			else
			{
				// unsupported file type
				AppLogger.debug("DiscountExImport.exportData: unsupported file type " + ExceptionLogger.fileTypeName(fileType));
				return;
			}

			// add header fields
			ArrayList<String> headers = new ArrayList<>();
			// The value column comes before status here, the reverse of the user group header
			// order.
			headers.add(this.idFieldName);
			headers.add(this.textFieldName);
			headers.add(this.valueFieldName);
			headers.add(this.statusFieldName);
			headers.add(this.memoFieldName);
			headers.add(this.extraFieldName);
			headers.add(this.permissionsFieldName);
			headers.add(this.cashboxesFieldName);
			writer.setHeaders(headers);

			// write data from all discounts
			for(Discount discount : discounts)
			{
				// check thread status (ignore all processed data if task was canceled)
				if(!this.active)
				{
					// stop processing writer if the task was canceled
					writer.close();
					return;
				}

				writer.appendRow();

				writer.putLong(discount.id, this.idFieldName);
				writer.putString(this.textFieldName, discount.text);
				// The percentage is rounded to two decimals on export, while the import reads it
				// back with getDouble as stored in the file.
				writer.putPercent(this.valueFieldName, Utility.roundTo(discount.percentage, 2));
				writer.putInt(discount.type, this.statusFieldName);
				writer.putInt(discount.usage, this.memoFieldName);
				// The extra, permissions and cashboxes columns carry sort index, status code and
				// memo text in discount mode.
				writer.putInt(discount.sortIndex, this.extraFieldName);
				writer.putInt(discount.status.code, this.permissionsFieldName);
				// in discount mode this column holds the memo text
				writer.putString(this.cashboxesFieldName, discount.memoText);
			}

			// save data to file
			writer.writeToOutputStream();
			writer.close();

			// update file in media store
			FileHelper.updateFileInMediaStore(context, new File(currentPath));

			// set success message
			this.state.setInfo();
			this.state.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(discounts.size())));
		}
		catch(Exception e)
		{
			this.state.setError();
			if(e.getMessage() != null)
			{
				this.state.setText(e.getMessage());
			}
			else
			{
				StringUtils.setExceptionText(e, this.state);
			}
		}
	}

	//// endregion public methods
}
