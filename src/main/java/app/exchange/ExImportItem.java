/*
 * Exports and imports spreadsheet files, CSV for type 1 and XLSX for type 2, in one of two modes
 * fixed by the constructor: mode 0 handles customer credit balances and mode 1 handles users. Each
 * constructor loads localized column header texts into shared fields whose meaning differs per
 * mode, and those same texts key every cell that is written or read. apply writes a file built
 * from database records, or in preview only reports the record count and file name. update opens
 * the file named by format and hands a reader to importCustomerCredits or importUsers. Counts,
 * successes and errors are all reported through messages, and the long loops stop early once the
 * inherited active flag turns false.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import text.util.StringUtils;
import androidx.emoji2.text.AccountResultCallback;
import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.group.SortComparator;
import app.group.User;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import app.files2.Message2;

/**
 * One object serves one mode for its whole life, since mode and every header field are final; the
 * switch statements pick the behaviour, and any mode other than 0 takes the default branch, which
 * holds the user logic.
 */
public final class ExImportItem extends AbstractHolder
{
  /**
   * 0 when built by the constructor taking an ExImportActivity and a User (customer credits), 1
   * when built from a plain Context (users); nothing else assigns it.
   */
  public final int mode;
  // generic to both modes ...
  public final WeakReference<Context> contextRef;
  /**
   * Returned by getKey in both modes; in mode 0 it also starts the export file name and forms part
   * of the memo and payment method on the credit import receipt.
   */
  public final String label;
  /**
   * In mode 0 this is the text returned by getDescription; in mode 1 it is the base of the file
   * name built by format.
   */
  public final String helpText;
  /**
   * This field and the nine after it hold localized column header texts whose contents do not
   * follow the field names in mode 0, where numberField holds the customer ID header,
   * groupIdValueField the product ID header, sortIndexField the current credit value header and
   * statusField the additive credit value header.
   */
  public final String groupIdField;
  public final String nameField;
  public final String numberField;
  public final String imagePathField;
  public final String colorField;
  public final String groupIdValueField;
  public final String passwordField;
  public final String sortIndexField;
  public final String statusField;
  public final String memoField;
  /**
   * Holds the User passed to the mode 0 constructor, cast back to User when credit receipt
   * positions are created, and the cashboxes header String in mode 1, cast to String wherever it
   * names a column; each cast has to match the mode.
   */
  public final Object cashboxesField;
  // the holder's state, under the name this class reports through
  public final Message2 messages = state;

  /**
   * Builds a mode 0 item for customer credits; every header text is read from string resources
   * once, here, so the column names expected in files follow the context's resources at
   * construction time.
   */
  public ExImportItem(ExImportActivity context, User object)
  {
    super();
    this.mode = 0;
    this.contextRef = new WeakReference<>(context);
    this.cashboxesField = object;
    // The zero-width space is stripped from the credit label so it does not end up in the file
    // name, the key or the import receipt texts built from label.
    this.label = context.getString(R.string.lbl_credit).replace("\u200B","");
    this.helpText = context.getString(R.string.helpTxt_exImportCustomerCreditImport);
    this.groupIdField = context.getString(R.string.lbl_fieldNameCustomerGroupID);
    this.nameField = context.getString(R.string.lbl_fieldNameCustomerGroupText);
    this.numberField = context.getString(R.string.lbl_fieldNameCustomerID);
    this.imagePathField = context.getString(R.string.lbl_fieldNameCustomerNumber);
    this.colorField = context.getString(R.string.lbl_fieldNameCustomerName);
    this.groupIdValueField = context.getString(R.string.lbl_fieldNameProductID);
    this.passwordField = context.getString(R.string.lbl_product);
    this.sortIndexField = context.getString(R.string.lbl_creditCurrentValue);
    this.statusField = context.getString(R.string.lbl_creditAdditiveValue);
    this.memoField = context.getString(R.string.lbl_fieldNameCurrency);
  }

  /**
   * Builds a mode 1 item for users; here helpText holds the users file name text and
   * cashboxesField the cashboxes header text.
   */
  public ExImportItem(Context context)
  {
    super();
    this.mode = 1;
    this.contextRef = new WeakReference<>(context);
    this.label = context.getString(R.string.lbl_users);
    this.helpText = context.getString(R.string.lbl_fileNameUsers);
    this.groupIdField = context.getString(R.string.lbl_fieldNameUserID);
    this.nameField = context.getString(R.string.lbl_fieldNameUserName);
    this.numberField = context.getString(R.string.lbl_fieldNameUserNumber);
    this.imagePathField = context.getString(R.string.lbl_fieldNameImagePath);
    this.colorField = context.getString(R.string.lbl_fieldNameBackgroundColor);
    this.groupIdValueField = context.getString(R.string.lbl_fieldNameUserGroupID);
    this.passwordField = context.getString(R.string.lbl_fieldNamePassword);
    this.sortIndexField = context.getString(R.string.lbl_fieldNameSortIndex);
    this.statusField = context.getString(R.string.lbl_fieldNameStatus);
    this.memoField = context.getString(R.string.lbl_fieldNameMemoText);
    this.cashboxesField = context.getString(R.string.lbl_fieldNameCashboxes);
  }

  /**
   * Builds the one file name used for both writing and reading: in mode 0 the label, a space and
   * the cashbox name setting, in mode 1 the helpText alone, then .csv for type 1, .xlsx for type 2
   * and no extension for other types, and finally FileHelper.sanitizeFileName. For example type 2
   * in mode 1 gives the users file text plus .xlsx. dataInterval is never read, so callers pass
   * null.
   */
  @Override
  public final String format(int type, DateIntervalEnum dataInterval)
  {
    switch(this.mode)
    {
      case 0:
        StringBuilder builder = new StringBuilder().append(this.label).append(" ");
        // appendSettingValue gets the builder already holding label and a space, and its return
        // value becomes the name, so in mode 0 a changed cashbox name setting changes which file
        // update looks for.
        String fileName = ExceptionLogger.appendSettingValue(SettingKey.CASHBOX_NAME, builder);
        if (type == 1)
        {
          fileName = fileName + ".csv";
        }
        else if (type == 2)
        {
          fileName = fileName + ".xlsx";
        }
        fileName = FileHelper.sanitizeFileName(fileName);
        return fileName;
      default:
        fileName = this.helpText;
        if (type == 1)
        {
          fileName = fileName + ".csv";
        }
        else if (type == 2)
        {
          fileName = fileName + ".xlsx";
        }
        fileName = FileHelper.sanitizeFileName(fileName);
        return fileName;
    }
  }

  /**
   * Every mode returns label, so the switch holds only a default branch.
   */
  @Override
  public final String getKey()
  {
    switch(this.mode)
    {
      default:
        return this.label;
    }
  }


  /**
   * Mode 0 supplies helpText as its description; other modes fall back to the inherited
   * description.
   */
  @Override
  public String getDescription()
  {
    switch(this.mode) {
      case 0:
        return this.helpText;
      default:
        return super.getDescription();
    }
  }


  /**
   * Exports every customer's credits (mode 0) or every user (mode 1) into dir under the name from
   * format, so update later finds the same file. With preview set, only the record count and file
   * name are reported and no file is opened. Type 1 writes CSV through AccountResultCallback, type
   * 2 fills the raw excel_template resource, and any other type is logged and abandoned.
   * Exceptions are caught and shown through messages.
   */
  @Override
  public final void apply(String dir, final int type, final DateIntervalEnum dataInterval, final boolean preview)
  {
    switch(this.mode)
    {
      case 0:
        Context context = this.contextRef.get();
      // messages is reset to an empty info text first, so a call that finds the item inactive or
      // the context gone leaves no stale result behind.
      messages.setInfo();
      messages.setText("");

      if (active && context != null)
      {
        DBManager.cleanupCaches();        

        try
        {
          List<Customer> customers = Customer.getAllCustomers();
          if(preview == false)
          {
        	// open export file
            String filePath = format(type, null);
            File file = new File(dir + File.separator + filePath);
            // Append is false, so an existing file of the same name is overwritten from the start.
            FileOutputStream outStream = new FileOutputStream(file, false);
                        
            SpreadsheetWriter spreadsheetWriter = null;
            if(type == 2)
            {
              spreadsheetWriter = new ExcelSpreadsheetWriter();
              ((ExcelSpreadsheetWriter) spreadsheetWriter).openForWriting(context.getResources().openRawResource(R.raw.excel_template), outStream);
            }
            else if(type == 1)
            {
              // CSV output is opened through the concrete AccountResultCallback type because
              // openCsvForWriting is called on it; the rest of the export uses only
              // SpreadsheetWriter methods.
              AccountResultCallback csvWriter = new AccountResultCallback(3);
              spreadsheetWriter = csvWriter;
              csvWriter.openCsvForWriting(null, outStream);
            }
            else
            {
              // Returning here leaves messages at the empty info text set above, so the caller
              // sees no error text for an unsupported type.
              AppLogger.wtf("Export: unsupported file type "+ExceptionLogger.typeName(type));
              return;
            }
            
            // write headers
            ArrayList<String> headers = new ArrayList<>();
            // Header order fixes the column order of the credit file: customer group ID, group
            // text, customer ID, customer number, customer name, product ID, product, current
            // value, additive value and currency; writeCustomerCreditRow fills cells by these
            // texts, not by position.
            headers.add(this.groupIdField);
            headers.add(this.nameField);
            headers.add(this.numberField);
            headers.add(this.imagePathField);
            headers.add(this.colorField);
            headers.add(this.groupIdValueField);
            headers.add(this.passwordField);
            headers.add(this.sortIndexField);
            headers.add(this.statusField);
            headers.add(this.memoField);
            spreadsheetWriter.setHeaders(headers);

            // sort the customers
            Collections.sort(customers, new SortComparator(28));

            // iterate all customers
            int exportedRows = 0;
            for(Customer customer: customers)
            {
              // Checked before each customer so a cancelled export stops promptly; it returns
              // before writeToOutputStream and sets no result text.
              if(active == false)
              {
            	spreadsheetWriter.close();
                return;
              }
              Balance balance = Balance.findByCustomer(customer.id, false);
              // A customer with a stored balance gets one row per balance line, so a balance with
              // no lines produces no row; a customer without one (null or id -1) still gets a
              // single row with no product and an amount of 0.
              if (balance != null && balance.id != -1L)
              {
                ArrayList<BalancePosition> balanceLines = balance.getLines();
                for (BalancePosition balanceLine : balanceLines)
                {
                  // Only rows whose writing raised no exception add to exportedRows, which is the
                  // number shown in the success text.
                  if (this.writeCustomerCreditRow(spreadsheetWriter, customer, balanceLine))
                  {
                    exportedRows++;
                  }
                }
              }
              else
              {
                if (this.writeCustomerCreditRow(spreadsheetWriter, customer, null))
                {
                  exportedRows++;
                }
              }
            }
            // Rows are appended during the loop and the output is written only here, after all
            // customers have been processed.
            spreadsheetWriter.writeToOutputStream();
            spreadsheetWriter.close();

            // Passes the finished file to FileHelper.updateFileInMediaStore with the activity
            // context; the user export passes the application context instead.
            FileHelper.updateFileInMediaStore(context, file);

            messages.setInfo();
            // $1 is replaced by the number of rows written, which can differ from the number of
            // customers.
            messages.setText(context.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(exportedRows)));
          }
          else
          {
            messages.setInfo();
            // Preview reports the customer count as $1 and the target file name as $2 without
            // touching the file system.
            messages.setText(context.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(customers.size())).replace("$2", this.format(type, null)));
          }
        }
        catch (Exception e)
        {
          // Any failure, including one from opening the file, ends here; the exception message is
          // used when present, otherwise StringUtils.showException fills messages from the
          // exception.
          messages.setError();
          if(e.getMessage() != null)
          {
            messages.setText(e.getMessage());
          }
          else
          {
        	StringUtils.showException(e, messages);
          }
        }
      }
        return;
      default:
        // The user export repeats the credit export's steps but returns early for preview and
        // writes exactly one row per user.
        Context ctx = this.contextRef.get();
        messages.setInfo();
        messages.setText("");

        if (active && ctx != null)
        {
          try
          {
            // The size of this list is what both the preview text and the success text report.
            ArrayList<User> users = User.getAll(false);
            if (preview == true)
            {
              messages.setInfo();
              messages.setText(ctx.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(users.size())).replace("$2", this.format(type, null)));
              return;
            }

            // open export file
            File file = new File(dir + File.separator + this.format(type, null));
            FileOutputStream outStream = new FileOutputStream(file, false);

            SpreadsheetWriter spreadsheetWriter = null;
            if (type == 2)
            {
              spreadsheetWriter = new ExcelSpreadsheetWriter();
              ((ExcelSpreadsheetWriter) spreadsheetWriter).openForWriting(ctx.getResources().openRawResource(R.raw.excel_template), outStream);
            }
            else if (type == 1)
            {
              AccountResultCallback csvWriter = new AccountResultCallback(3);
              spreadsheetWriter = csvWriter;
              csvWriter.openCsvForWriting(null, outStream);
            }
            else
            {
              AppLogger.wtf("UserExImport.exportData: unsupported file type " + ExceptionLogger.typeName(type));
              return;
            }

            // write headers
            ArrayList<String> headers = new ArrayList<>();
            // User header order is ID, name, number, user group ID, password, status, sort index,
            // memo and image path, then the background color only when the licence version is at
            // least VERSION_3_7 and the cashboxes column only with licensed feature 4.
            headers.add(this.groupIdField);
            headers.add(this.nameField);
            headers.add(this.numberField);
            headers.add(this.groupIdValueField);
            headers.add(this.passwordField);
            headers.add(this.statusField);
            headers.add(this.sortIndexField);
            headers.add(this.memoField);
            headers.add(this.imagePathField);
            if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7))
            {
              headers.add(this.colorField);
            }
            if (LicenseManager.hasLicensedFeature(4))
            {
              headers.add((String) this.cashboxesField);
            }
            spreadsheetWriter.setHeaders(headers);

            for (User user : users)
            {
              if (active == false)
              {
                spreadsheetWriter.close();
                return;
              }
              spreadsheetWriter.appendRow();
              // putLong and putInt take the value first and the header second, while putString
              // takes the header first; keep that order when adding columns.
              spreadsheetWriter.putLong(user.id, this.groupIdField);
              spreadsheetWriter.putString(this.nameField, user.getName());
              spreadsheetWriter.putString(this.numberField, user.getUserNumber());
              spreadsheetWriter.putLong(user.userGroupId, this.groupIdValueField);
              spreadsheetWriter.putString(this.passwordField, user.password);
              // Status is stored as its numeric code, which importUsers turns back through
              // ItemStatus.fromCode.
              spreadsheetWriter.putInt(user.status.code, this.statusField);
              spreadsheetWriter.putInt(user.sortIndex, this.sortIndexField);
              String memoText = user.memoText;
              // A null memo is written as an empty string; the other string fields are passed on
              // unchanged.
              if (memoText == null)
              {
                memoText = "";
              }
              spreadsheetWriter.putString(this.memoField, memoText);
              spreadsheetWriter.putString(this.imagePathField, user.getImagePath());
              spreadsheetWriter.putString(this.colorField, user.bgColor);
              spreadsheetWriter.putString((String) this.cashboxesField, user.cashboxes);
            }
            spreadsheetWriter.writeToOutputStream();
            spreadsheetWriter.close();

            FileHelper.updateFileInMediaStore(ctx.getApplicationContext(), file);

            messages.setInfo();
            // Success reports the full list size, since every pass through the loop appends a row.
            messages.setText(ctx.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(users.size())));
          }
          catch (Exception e)
          {
            messages.setError();
            if (e.getMessage() != null)
            {
              messages.setText(e.getMessage());
            }
            else
            {
              StringUtils.showException(e, messages);
            }
          }
        }
        return;
    }
  }


  /**
   * Imports the file named by format from dir: it opens a FileInputStream, wraps it in an Excel
   * reader for type 2 or a CSV reader for type 1, and hands it to importCustomerCredits in mode 0
   * or importUsers otherwise, which report their own results. A missing file gets the
   * file-not-found text with the file name as $1; other exceptions are shown after the read-error
   * text. An unsupported type returns with the empty info text.
   */
  @Override
  public final void update(String dir, final int type, final boolean preview)
  {
    switch(this.mode) {
      case 0:
        Context context = this.contextRef.get();
    
        messages.setInfo();
        messages.setText("");

        if (active && context != null)
        {
          try
          {
            // open import file stream
            String filePath = format(type, null);
            // Unlike the mode 1 branch, this stream is not in a try-with-resources block; it is
            // handed to the reader, which importCustomerCredits closes when it finishes.
            FileInputStream fis = new FileInputStream(dir + File.separator + filePath);

            SpreadsheetWriter spreadsheetWriter = null;
            if(type == 2)
            {
              spreadsheetWriter = new ExcelSpreadsheetWriter();
            }
            else if(type == 1)
            {
              spreadsheetWriter = new AccountResultCallback(3);
            }
            else
            {
              return;
            }
            // The reader must be opened on the stream before importCustomerCredits, which starts
            // calling nextRow immediately.
            spreadsheetWriter.openForReading(fis);

            importCustomerCredits(context, spreadsheetWriter, type, preview);

          }
          catch (FileNotFoundException fnfE)
          {
            messages.setError();
            // FileNotFoundException is caught before the general Exception so a missing file gets
            // its own message naming the expected file.
            messages.setText(context.getString(R.string.txt_importFileNotFoundError).replace("$1", this.format(type, null)));

          }
          catch (Exception e)
          {
            messages.setError();
            StringUtils.showExceptionWithPrefix(e, context.getString(R.string.txt_importFileReadError).replace("$1", this.format(type, null))+" ", " ", this.messages);
          }
        }
        return;
      default:
        Context ctx = this.contextRef.get();

        messages.setInfo();
        messages.setText("");

        if (active && ctx != null)
        {
          // try-with-resources closes the input stream after importUsers returns or throws; for
          // types other than 1 and 2 the file is opened and nothing else happens.
          try (FileInputStream fis = new FileInputStream(dir + File.separator + this.format(type, null)))
          {
            ExcelSpreadsheetWriter excelWriter;
            AccountResultCallback csvWriter;
            SpreadsheetWriter spreadsheetWriter;
            if (type == 2)
            {
              excelWriter = new ExcelSpreadsheetWriter();
              spreadsheetWriter = excelWriter;
              spreadsheetWriter.openForReading(fis);
              this.importUsers(ctx,spreadsheetWriter, type, preview);
            }
            else
            {
              if (type == 1)
              {
                csvWriter = new AccountResultCallback(3);
                spreadsheetWriter = csvWriter;
                spreadsheetWriter.openForReading(fis);
                this.importUsers(ctx,spreadsheetWriter, type, preview);
              }
            }
          }
          catch (FileNotFoundException fnfE)
          {
            messages.setError();
            messages.setText(ctx.getString(R.string.txt_importFileNotFoundError).replace("$1", this.format(type, null)));
          }
          catch (Exception e)
          {
            messages.setError();
            StringUtils.showExceptionWithPrefix(e, ctx.getString(R.string.txt_importFileReadError).replace("$1", this.format(type, null))+" ", " ", this.messages);
          }
        }
        return;
    }
  }


  // ************************************************************************
  //  U S E R S
  // ************************************************************************

  public void importUsers(Context ctx, SpreadsheetWriter spreadsheetWriter, int type, boolean preview)
  {
    // Reads every row inside one database transaction guarded by CashboxDbHelper.lock, creating or
    // updating one user per row, or in preview only counting rows. identIDs remembers IDs already
    // seen in this file so a repeated ID is skipped and listed in identIDsFoundText, which only
    // grows while shorter than 50 characters.
    ArrayList identIDs = new ArrayList<>();
    StringBuilder identIDsFoundText = new StringBuilder();

    try
    {
      int rowCount = 0;
      int idErrCount = 0;

      synchronized (CashboxDbHelper.lock)
      {
        CashboxDbHelper.openTransaction();
        while (spreadsheetWriter.nextRow() == true)
        {
          // Cancellation closes the reader and returns before the commit and the result messages
          // below.
          if (this.active == false)
          {
            spreadsheetWriter.close();
            return;
          }

          String userIDStr = "";
          // Without an ID column userIDStr stays empty, so every row then creates a new user.
          if(spreadsheetWriter.hasHeader(this.groupIdField) == true)
          {
            userIDStr = spreadsheetWriter.getString(this.groupIdField, "").trim();
          }
    
          User user = null;
          // decide if auto-generate new user or read id from column
          if (userIDStr.isEmpty() == false && "*".equals(userIDStr) == false)
          {
            // read user id from column
            long userID = Utility.parseLongOrDefault(-1L, userIDStr);
            // Text that does not parse becomes -1; an ID that isValidId rejects is counted in
            // idErrCount and the row is skipped without adding to rowCount.
            if (DBManager.isValidId(userID) == false)
            {
              idErrCount++;
              continue;
            }
            // Example: IDs 5, 7, 5 give two accepted rows, and the third row is skipped with 5
            // added to the duplicate list.
            if (identIDs.contains(userID))
            {
              if (identIDsFoundText.length() < 50)
              {
                identIDsFoundText.append(userID).append(", ");
              }
              continue; // skipping because of identical ids
            }
            // read user object or use new one
            identIDs.add(userID);
            user = User.findById(userID);
            // A user whose id is -1 after findById is treated as not found; outside preview a user
            // with the file's ID is then created.
            if(user.id == -1L && preview == false)
            {
              user = User.create(userID, "", "", 10);
            }
          }
          else
          {
          	// An empty or * ID means a new user with a generated ID; in preview no user is made
          	// and user stays null, which the fill block below never reaches.
          	if(preview == false)
          	{
              user = User.createNew();
          	}
          }

          // rowCount includes preview rows and is reported as $1 in the result text.
          rowCount++;
          
          // fill data into user object if not in preview mode
          if(preview == false)
          {
            // Each field is updated only when its column exists in the file, so a file holding
            // just ID and name changes only the names of the listed users.
            if (spreadsheetWriter.hasHeader(this.nameField) == true)
            {
              user.setName(spreadsheetWriter.getString(this.nameField, ""));
            }
            if (spreadsheetWriter.hasHeader(this.numberField) == true)
            {
              user.setUserNumber(spreadsheetWriter.getString(this.numberField, ""));
            }
            if (spreadsheetWriter.hasHeader(this.imagePathField) == true)
            {
          	  user.setImagePath(spreadsheetWriter.getString(this.imagePathField, ""));
            }
            if (spreadsheetWriter.hasHeader(this.colorField) == true)
            {
              // The background color falls back to #ffcccccc as the getString default.
              user.setBgColor(spreadsheetWriter.getString(this.colorField, "#ffcccccc"));
            }
            if (spreadsheetWriter.hasHeader(this.groupIdValueField) == true)
            {
          	  // getLong takes the default first and the header second, matching the value-first
          	  // order of putLong.
          	  user.setUserGroupId(spreadsheetWriter.getLong(-1, this.groupIdValueField));
            }
            if (spreadsheetWriter.hasHeader(this.passwordField) == true)
            {
          	  String password = spreadsheetWriter.getString(this.passwordField, "");
              password = password == null ? "" : password;
              // The password is assigned directly and saved only when it differs, rather than
              // through a setter like the other fields.
              if(user.password.equals(password) == false)
              {
            	user.password = password;
            	user.save();
              }
            }
            if (spreadsheetWriter.hasHeader(this.sortIndexField) == true)
            {
              user.setSortIndex(spreadsheetWriter.getInt(this.sortIndexField, 0));
            }
            if (spreadsheetWriter.hasHeader(this.statusField) == true)
            {
              user.setStatus(ItemStatus.fromCode(spreadsheetWriter.getInt(this.statusField, 0)));
            }
            if (spreadsheetWriter.hasHeader(this.memoField) == true)
            {
              user.setMemoText(spreadsheetWriter.getString(this.memoField, ""));
            }
            if (spreadsheetWriter.hasHeader((String) this.cashboxesField) == true)
            {
          	  user.setCashboxes(spreadsheetWriter.getString((String) this.cashboxesField, ""));
            }
          }
        }
        // All rows of the file share this single commit, reached only when the loop finishes
        // without cancellation or exception.
        CashboxDbHelper.commitTransaction(false);
      }
      spreadsheetWriter.close();

      messages.setInfo();
      if(preview == false)
      {
        // Outside preview $1 is the processed row count; the preview text also fills $2 with the
        // file name.
        messages.setText(ctx.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(rowCount)));
      }
      else
      {
        messages.setText(ctx.getString(R.string.txt_importInfo).replace("$1", Integer.toString(rowCount)).replace("$2", this.format(type, null)));
      }
      if(identIDsFoundText.length() > 0)
      {
        // Drops the trailing comma and space left by the last append, so the list 5, 7 no longer
        // ends in a separator.
        identIDsFoundText.delete(identIDsFoundText.length()-2, identIDsFoundText.length());
      }
      // A trimmed list of 48 characters or more gets ,... appended to show that it may be
      // incomplete.
      if(identIDsFoundText.length() >= 48)
      {
        identIDsFoundText.append(",...");
      }
      if(idErrCount > 0)
      {
        messages.setError();
        // The invalid-ID note follows the success text after a space and switches the result to an
        // error, even though the valid rows were imported.
        messages.setText(messages.text + " " + ctx.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(idErrCount)));
      }
      if(identIDsFoundText.length() > 0)
      {
        messages.setError();
        messages.appendText(" " + ctx.getString(R.string.txt_importIdenticalIDsError).replace("$1", identIDsFoundText.toString()));
      }
    }
    catch (Exception e)
    {
      // On any exception the reader is closed and commitTransaction(false) is still called, as on
      // the normal path, before the exception is shown.
      AppLogger.errorException("UserExImport.importInternal: failed.", e);
      spreadsheetWriter.close();
      CashboxDbHelper.commitTransaction(false);

      messages.setError();
      if(e.getMessage() != null)
      {
        messages.setText(e.getMessage());
      }
      else
      {
    	StringUtils.showException(e, messages);
      }
    }
  }


  // ************************************************************************
  //  C U S T O M E R   C R E D I T S
  // ************************************************************************

  public void importCustomerCredits(Context ctx, SpreadsheetWriter spreadsheetWriter, int type, boolean preview)
  {
  	// Books credit changes from the file onto customer balances inside one database transaction,
  	// collecting every change as a position on a single receipt. Each row names a customer ID, a
  	// product ID of a CUSTOMER_CREDIT product, and either a value to set or a value to add;
  	// rejected rows are counted per reason and reported after the result text. In preview each row
  	// is only counted.
  	try
    {
      int importedRows = 0;
      int customerErrors = 0;
      int productErrors = 0;
      int productTypeErrors = 0;
      int priceErrors = 0;
      int valueErrors = 0;
      
      synchronized (CashboxDbHelper.lock)
      {
        CashboxDbHelper.openTransaction();
        // Created lazily at the first real booking, so an import that changes nothing creates no
        // receipt.
        Receipt creditUpdateReceipt = null; 
        
        while (spreadsheetWriter.nextRow() == true)
        {
          if (this.active == false)
          {
            spreadsheetWriter.close();
            return;
          }
          // Preview counts every row, empty or invalid ones included, without reading any cell.
          if (preview == true)
          {
            importedRows++;
            continue;
          }

          // Missing IDs read as -1, and the checks below rely on getById returning an object whose
          // id is -1 when nothing matches.
          Customer customer = Customer.getById(spreadsheetWriter.getLong(-1, this.numberField));
          Product product = Product.getById(spreadsheetWriter.getLong(-1, this.groupIdValueField));
          Balance balance = Balance.findById(-1L);
          // The raw strings tell an empty cell from a 0 value; the rounded numbers below stay null
          // when the column is missing or the cell is empty.
          String priceStr = spreadsheetWriter.getString(this.sortIndexField, "");
          String valueAdditiveStr = spreadsheetWriter.getString(this.statusField, "");
          Double valueToSet = null;
          if(spreadsheetWriter.hasHeader(this.sortIndexField) == true && spreadsheetWriter.getString(this.sortIndexField, "").length() > 0)
          {
            // Rounded to two decimals before any comparison with the stored credit.
            valueToSet = Utility.roundTo(spreadsheetWriter.getDouble(this.sortIndexField), 2);
          }
          Double addValue = null;
          if(spreadsheetWriter.hasHeader(this.statusField) == true && spreadsheetWriter.getString(this.statusField, "").length() > 0)
          {
            addValue = Utility.roundTo(spreadsheetWriter.getDouble(this.statusField), 2);
          }
            
          // check if necessary data is available
          boolean imported = false;
          // A row with no customer, no product and no non-zero value counts as the end of the
          // data: the else branch breaks out of the loop, so rows after it are never read.
          if(customer.id != -1L || product.id != -1L || (valueToSet != null && valueToSet != 0.0) || (addValue != null && addValue != 0.0))
          {
            // Checks run in this order and the first failure decides which counter grows: missing
            // customer, missing product, product not of type CUSTOMER_CREDIT, both values
            // non-zero, then both amount cells empty.
            if(customer.id == -1L)
            {
              customerErrors++;
              AppLogger.warn("CustomerCreditExImport.importInternal: no customer found with customer ID " + spreadsheetWriter.getLong(-1, this.numberField) + " can't import credit for this customer > skip row and count error");
            }
            else if(product.id == -1L)
            {
              productErrors++;
              AppLogger.warn("CustomerCreditExImport.importInternal: no product found with product ID " + spreadsheetWriter.getLong(-1, this.groupIdValueField) + " can't import credit for this product > skip row");
            }
            else if(product.productType != ProductType.CUSTOMER_CREDIT)
            {
              productTypeErrors++;
              AppLogger.warn("CustomerCreditExImport.importInternal: The product with ID " + spreadsheetWriter.getLong(-1, this.groupIdValueField) + " isn't a customer credit > skip row");
            }
            else if(valueToSet != null && valueToSet != 0.0 && addValue != null && addValue != 0.0)
            {
              valueErrors++;
              AppLogger.warn("CustomerCreditExImport.importInternal: The import file contains a value to set and a value to add. Only one should be given but not both at the same time > skip row");
            }
            else if (priceStr.isEmpty() && valueAdditiveStr.isEmpty())
            {
              // Reached when customer and credit product are found but neither amount cell holds
              // any text.
              priceErrors++;
              AppLogger.warn("CustomerCreditExImport.importInternal: The import file contains no amount value > skip row");
            }
            else
            {
              boolean neededResources = false;
              // If the customer has no stored balance, one is created with Balance.create(3) and
              // linked to the customer; neededResources records this so the row counts as imported
              // even when nothing is booked.
              if (balance.id == -1L)
              {
                balance = Balance.findByCustomer(customer.id, false); // try to open the customer's balance from the database
                if (balance.id == -1L)
                {
                  balance = Balance.create(3);
                  balance.setCustomer(customer.id);
                  AppLogger.warn("CustomerCreditExImport.importInternal: created new balance with ID " + balance.id);
                  neededResources = true;
                }
              }
              
              ArrayList<BalancePosition> balanceLines = balance.getLines();
    
              // find value for concerning product on credit in balance
              double currentAmount = 0;
              // Only the first balance line whose product matches is used, rounded to two
              // decimals; with no match the current amount stays 0.
              for (BalancePosition line : balanceLines)
              {
                Product prod = Product.getById(line.productId);
                if (prod.id == product.id)
                {
                  currentAmount = Utility.roundTo(line.getTotalAmount(), 2);
                  break;
                }
              }
              // imported value is set value if given or addition of import value with current credits
              double priceToBook = 0;
              // Set applies when no non-zero add value is present: current 30 and set 50 book 20,
              // while set 0 against current 30 books -30. Otherwise the add value is booked as
              // given, so add 5 books 5.
              if(valueToSet != null && (addValue == null || addValue == 0.0))
              {
                priceToBook = valueToSet - currentAmount;
              }
              else if(addValue != null)
              {
                priceToBook = addValue;
              }

              // A zero difference, such as setting the value already stored, books nothing;
              // re-importing an unchanged export therefore adds no positions.
              if (Math.abs(priceToBook) != 0.0) // nothing to book if the difference is zero
              {
                AppLogger.warn("CustomerCreditExImport.importInternal: book amount " + priceToBook + " on balanceID " + balance.id + ", balanceNumber " + balance.number);
                
                // create a new receipt if no update was initiated from already before
                if (creditUpdateReceipt == null)
                {
                  creditUpdateReceipt = Receipt.create(0, "req_ui");
                }

                // if a tax is present on product -> book tax free price
                if (product.taxPercentage != 0.0)
                {
                  double taxPercentage = product.taxPercentage;
                  taxPercentage = (taxPercentage / 100.0) + 1.0;
                  priceToBook = priceToBook / taxPercentage;
                }

                // Each booking adds one position of quantity 1.0 for the credit product at the
                // computed price, with the User from the mode 0 constructor; changeWarehouse then
                // points it at the customer's balance by its id.
                ReceiptPosition receiptPositionCreditChange = creditUpdateReceipt.createPosition(ctx, (User) this.cashboxesField, 0, product.id, 1.0, priceToBook, false);
                ReceiptPositionProcedures.changeWarehouse(receiptPositionCreditChange, balance.id); // the balance id is used to book on the correct balance
                // The memo holds the credit label, the customer label, the customer number in
                // parentheses when not empty, old and new amount to two decimals and the currency,
                // e.g. 30.00 -> 50.00 for a set; for an add the new amount is current plus the add
                // value.
                if (valueToSet != null && (addValue == null || addValue == 0.0)) // customer credit set to import price
                {
                  ReceiptPositionProcedures.setMemoText(receiptPositionCreditChange, (ctx.getString(R.string.lbl_credit) + " " + customer.getLabel() + (customer.customerNumber.isEmpty() ? "" : " (" + customer.customerNumber + ")") + " " + Utility.formatRounded(currentAmount, 2, Utility.twoDecimalFormat) + " -> " + Utility.formatRounded(valueToSet, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue()), true);
                }
                else  // add import value to current customer credit
                {
                  ReceiptPositionProcedures.setMemoText(receiptPositionCreditChange, ctx.getString(R.string.lbl_credit) + " " + customer.getLabel() + (customer.customerNumber.isEmpty() ? "" : " (" + customer.customerNumber + ")") + " " + Utility.formatRounded(currentAmount, 2, Utility.twoDecimalFormat) + " -> " + Utility.formatRounded(addValue + currentAmount, 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue(), true);
                }

                imported = true;
              }
              else
              {
                AppLogger.warn("CustomerCreditExImport.importInternal: imported value = current value > skip row with customerID " + customer.id);
                // A row with nothing to book still counts as imported when a new balance had to be
                // created for it.
                imported = neededResources;
              }
              if (imported)
              {
                importedRows++;
              }
            }
          }
          else
          {
            AppLogger.warn("CustomerCreditExImport.importInternal: Entry without customer or product or import value. Can't be imported > skip row.");
            break;
          }
        }
        
        // After the loop the shared receipt gets the import label as memo and payment method, an
        // amount given equal to its gross sum and PAYED_READONLY status, and is saved before the
        // commit.
        if (creditUpdateReceipt != null)
        {
          creditUpdateReceipt.setMemoText(ctx.getString(R.string.lbl_import) + " " + this.label);
          creditUpdateReceipt.setPaymentMethod(ctx.getString(R.string.lbl_import) + " " + this.label);
          creditUpdateReceipt.setAmountGiven(creditUpdateReceipt.getAmountSumGross());
          creditUpdateReceipt.setStatus(ReceiptStatus.PAYED_READONLY);
          creditUpdateReceipt.save();
          AppLogger.warn("CustomerCreditExImport.importInternal: done. Booked " + creditUpdateReceipt.posCount + " customer credit updates on receipt " + creditUpdateReceipt.getReceiptNumber());
        }

        CashboxDbHelper.commitTransaction(false);
      }
      spreadsheetWriter.close();
      messages.setInfo();
      if (preview == false)
      {
        messages.setText(ctx.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(importedRows)));
      }
      else
      {
        messages.setText(ctx.getString(R.string.txt_importInfo).replace("$1", Integer.toString(importedRows)).replace("$2", this.format(type, null)));
      }
      // Each error kind appends its own text and switches messages to error; rows skipped for
      // these reasons are not in importedRows.
      if(customerErrors > 0 )
      {
        messages.setError();
        messages.appendText(ctx.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(customerErrors)));
      }
      if(valueErrors > 0 )
      {
        messages.setError();
        messages.appendText(ctx.getString(R.string.txt_importWrongNumberOfValueColumnsError).replace("$1", Integer.toString(valueErrors)));
      }
      if(priceErrors > 0 )
      {
        messages.setError();
        messages.appendText(ctx.getString(R.string.txt_importRequiredInformationMissingError).replace("$1", Integer.toString(priceErrors)).replace("$2", ctx.getString(R.string.lbl_amounts)));
      }
      if(productTypeErrors > 0 )
      {
        messages.setError();
        messages.appendText(ctx.getString(R.string.txt_importWrongProductTypeError).replace("$1", Integer.toString(productTypeErrors)).replace("$2", ctx.getString(R.string.lbl_credit)));
      }
      if(productErrors > 0 )
      {
        messages.setError();
        messages.appendText(ctx.getString(R.string.txt_importRequiredInformationMissingError).replace("$1", Integer.toString(productErrors)).replace("$2", ctx.getString(R.string.lbl_fieldNameProductID)));
      }
    }
    catch (Exception e)
    {
      AppLogger.errorException("CustomerCreditExImport.importInternal: failure.", e);
      // Failure handling matches importUsers: log, close the reader, call
      // commitTransaction(false), then show the exception.
      spreadsheetWriter.close();
      CashboxDbHelper.commitTransaction(false);
      messages.setError();
      if(e.getMessage() != null)
      {
        messages.setText(e.getMessage());
      }
      else
      {
        StringUtils.showException(e, messages);
      }
    }
  }
    
  /**
   * Appends one credit row for a customer and, when line is not null, one of its balance lines;
   * with a null line the product text is empty, the product ID -1 and the current value 0. The
   * additive column is always 0.0, so on re-import the current value column acts as the value to
   * set. Any exception is logged and returned as false, keeping the row out of the caller's count.
   */
  public boolean writeCustomerCreditRow(SpreadsheetWriter spreadsheetWriter, Customer customer, BalancePosition line)
  {
    try
    {
      spreadsheetWriter.appendRow();
      spreadsheetWriter.putLong(customer.groupId, this.groupIdField);
      // The group text is looked up through CustomerGroup.getById for every row written.
      spreadsheetWriter.putString(this.nameField, CustomerGroup.getById(customer.groupId).getText());
      spreadsheetWriter.putLong(customer.id, this.numberField);
      spreadsheetWriter.putString(this.imagePathField, customer.customerNumber);
      spreadsheetWriter.putString(this.colorField, customer.getLabel());
      spreadsheetWriter.putString(this.passwordField, line == null ? "" : Product.getById(line.productId).textShort);
      // A product ID of -1 written here makes the credit import count that row as a product error
      // if the file is imported back.
      spreadsheetWriter.putLong(line == null ? -1L : Product.getById(line.productId).id, this.groupIdValueField);
      spreadsheetWriter.putCurrency(this.sortIndexField, Utility.roundTo(line == null ? 0.0 : line.getTotalAmount(), 2));
      spreadsheetWriter.putCurrency(this.statusField, 0.0);
      spreadsheetWriter.putString(this.memoField, SettingKey.CURRENCY.getValue());

      return true;
    }
    catch (Exception e)
    {
      AppLogger.errorException("CustomerCreditExImport.export: error.", e);
      return false;
    }
  }
}
