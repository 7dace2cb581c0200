/*
 * Exports coupon balances (balance type 2) to a CSV or Excel sheet and imports an edited sheet
 * back, updating coupon number, text, validity and value. exportData loads and sorts the coupons
 * and writes rows through exportLine. updateData opens the file and passes the reader to
 * importInternal, which applies every row inside one database transaction under
 * CashboxDbHelper.lock and books value changes on a single import receipt. Both directions use the
 * same localized labels as column headers and the same file name from format. Progress and results
 * go to the inherited state, and the inherited active flag is checked between rows so a run can
 * stop early.
 */
package app.exchange;

import android.content.Context;

import androidx.emoji2.text.CsvSpreadsheetWriter;

import app.async.DateIntervalEnum;
import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.customer.CustomerGroupComparator;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.group.User;
import app.log.AppLogger;
import app.product.Product;
import app.product.ProductGroup;
import app.product.ProductType;
import app.receipt.Balance;
import app.receipt.BalancePosition;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.position.ReceiptPositionProcedures;
import app.settings3.SettingKey;
import time.DateTime;
import app.time.DateTimeComparator;
import logging.ExceptionLogger;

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

import aavax.xml.stream.a_2;

// file types: 1 = CSV, 2 = Excel; balance type 2 = coupon
public final class CouponExImport extends AbstractExImportHolder {
	
	/**
	 * Held weakly so this holder does not keep the activity alive; each entry point returns early
	 * once it has been cleared.
	 */
	public final WeakReference<Context> activityRef;
	
	/**
	 * Passed as the user for every receipt position the import creates.
	 */
	public final User user;
	
	public final String overviewLabel;
	public final String importHelpText;
	
	/**
	 * These labels are the header titles on export and the column keys on import, so both
	 * directions depend on the same strings.
	 */
	public final String idColumnLabel;
	public final String couponNumberLabel;
	public final String couponTextLabel;
	public final String validityLabel;
	public final String productIdLabel;
	public final String productTextLabel;
	public final String currentValueLabel;
	public final String currencyLabel;
	
	/**
	 * Prefixes that exportLine puts before the product text to flag positions whose product is
	 * deleted or is not a coupon product.
	 */
	public final String wrongProductTypePrefix;
	public final String deletedMarker;
	
	/**
	 * Used on import so that validity is only rewritten when the date in the sheet differs from
	 * the stored one.
	 */
	public final DateTimeComparator dateComparator = DateTimeComparator.INSTANCE;

	/**
	 * All labels are read once here, so they follow the locale that is active when the holder is
	 * built. Text labels are joined without a separator.
	 */
	public CouponExImport(ExImportActivity activity, User loginUser) {
		super();
		activityRef = new WeakReference<Context>(activity);
		user = loginUser;
		overviewLabel = activity.getString(R.string.lbl_couponOverview);
		importHelpText = activity.getString(R.string.helpTxt_exImportCouponImport);
		
		idColumnLabel = activity.getString(R.string.lbl_id);
		couponNumberLabel = activity.getString(R.string.lbl_couponNumber);
		couponTextLabel = activity.getString(R.string.lbl_coupon) + activity.getString(R.string.lbl_text);
		validityLabel = activity.getString(R.string.lbl_validity);
		productIdLabel = activity.getString(R.string.lbl_fieldNameProductID);
		productTextLabel = activity.getString(R.string.lbl_product) + activity.getString(R.string.lbl_text);
		currentValueLabel = activity.getString(R.string.lbl_couponCurrentValue);
		currencyLabel = activity.getString(R.string.lbl_fieldNameCurrency);
		
		wrongProductTypePrefix = "<"+activity.getString(R.string.txt_couponWrongProductType) + "> ";
		deletedMarker = "<"+activity.getString(R.string.lbl_status_deleted) + "!> ";
	}
	
	@Override
	public final void exportData(String exportPath, int fileType, DateIntervalEnum dateInterval, boolean test) {
		final Context activity = activityRef.get();
		// State is reset before the early return, so a skipped run leaves an empty info message.
		state.setInfo();
		state.setText("");
		if (active == false || activity == null) 
			return;
		
		// clear caches before reading the coupons
		DBManager.cleanupCaches();
		
		SpreadsheetWriter wb;
		int zaehler = 0;
		int total = 0;
		File file = null;
		try {
			final ArrayList<Balance> allCoupons = Balance.findByType( 2 );
										
			Collections.sort(allCoupons, new CustomerGroupComparator(5));
			total = allCoupons.size();
			
			if( test ) {
				state.setInfo();
				final String infoText = 
							activity.getString(R.string.txt_exportInfo)
								.replace("$1", Integer.toString(total))
								.replace("$2", format(fileType, null))
								;
				state.setText(infoText);
				return;
			}
			
			// The file name comes from format, so a later import with the same file type looks for
			// this exact file. The stream is opened without append and replaces any old file.
			file = new File(exportPath + File.separator + format(fileType, null));
 			final FileOutputStream fos = new FileOutputStream(file, false );

 			if( fileType == 2 ) {
 				final ExcelSpreadsheetWriter excelWriter = new ExcelSpreadsheetWriter();
 				wb = excelWriter;
 				excelWriter.openForWriting(activity.getResources().openRawResource(R.raw.excel_template), fos);
			
			} else if( fileType == 1 ) {
				final CsvSpreadsheetWriter csvWriter = new CsvSpreadsheetWriter(3);
				wb = csvWriter;
				csvWriter.M(null, fos);
							
			} else {
				// An unsupported type is logged and the method returns without writing or
				// reporting success.
				AppLogger.wtf( "CouponExImport.exportData: unsupported file type " + ExceptionLogger.getTypeName(fileType) );
				return;
			}

	 		final ArrayList<String> couponColumnTitles = new ArrayList<String>();
	 		couponColumnTitles.add(idColumnLabel);
	 		couponColumnTitles.add(couponNumberLabel);
	 		couponColumnTitles.add(couponTextLabel);
	 		couponColumnTitles.add(validityLabel);
	 		couponColumnTitles.add(productIdLabel);
	 		couponColumnTitles.add(productTextLabel);
	 		couponColumnTitles.add(currentValueLabel);
	 		couponColumnTitles.add(currencyLabel);
	 		// The order of this list sets the column order in the file.
	 		wb.setHeaders(couponColumnTitles);
	 		
	 		for(Balance coupon : allCoupons) {
	 			// On cancel the writer is closed and the method returns, with no success message
	 			// and no media store update.
	 			if( active == false ) {
	 				wb.close();
	 				return;
	 			}
	 			
	 			// Each coupon takes its rows from the first stage below that matches anything:
	 			// positions with a non-zero amount, then positions of active coupon products, then
	 			// positions of coupon products that are not deleted, and finally a single row with
	 			// no product. Example: two zero positions, one for a deleted coupon product and
	 			// one for an active one, produce one row for the active one.
	 			boolean atLeastOnePositionFound = false;
	 			
	 			ArrayList<BalancePosition> positions = coupon.getLines();
	 			// positions with a non-zero amount
	 			for(BalancePosition pos : positions) {
	 				if( pos.getTotalAmount() != 0.0 ) {
	 					// zaehler counts rows, not coupons. exportLine returns it unchanged when a
	 					// row fails, so failed rows are not counted.
	 					zaehler = exportLine(wb, zaehler, coupon, pos);
	 					atLeastOnePositionFound = true;
	 				}
	 			}
	 			// active coupon products
	 			if( atLeastOnePositionFound == false ) {
		 			for(BalancePosition pos : positions) {
		 				if( Product.getById(pos.productId).productType == ProductType.COUPON &&
		 					Product.getById(pos.productId).status == ItemStatus.ACTIVE ) 
		 				{
		 					zaehler = exportLine(wb, zaehler, coupon, pos);
		 					atLeastOnePositionFound = true;
			 			}
		 			}
	 			}
	 			// coupon products that are not deleted
	 			if( atLeastOnePositionFound == false ) {
		 			for(BalancePosition pos : positions) {
			 				if( Product.getById(pos.productId).productType == ProductType.COUPON &&
			 					Product.getById(pos.productId).status != ItemStatus.DELETED ) 
		 				{
		 					zaehler = exportLine(wb, zaehler, coupon, pos);
		 					atLeastOnePositionFound = true;
			 			}
		 			}
	 			}
	 			// coupon without positions
	 			if( atLeastOnePositionFound == false ) {
	 				zaehler = exportLine(wb, zaehler, coupon, null);
	 			}
	 		}
	 		
 			// The data is written and the writer closed before the media store is told about the
 			// file.
 			wb.writeToOutputStream();
 			wb.close();
			FileHelper.updateFileInMediaStore(activity, file);

			state.setInfo();
			state.setText(
					activity.getString(R.string.txt_exportSuccess)
						.replace("$1", Integer.toString(zaehler)));
				
 		} catch (Exception e) {
			state.setError();
			if(e.getMessage() != null) {
				state.setText(e.getMessage());
			} else {
				a_2.s(e, state);
			}
		}
	}


	/**
	 * Fills the current coupon columns for one row and returns zaehler plus one. If any step
	 * throws, it logs the error and returns zaehler unchanged, so the caller's count only covers
	 * rows that were written in full.
	 */
	public final int exportLine(SpreadsheetWriter wb, int zaehler, Balance coupon, BalancePosition position) {
		try {
	 		wb.appendRow();
	 		// putLong takes the value first and the label second, the reverse of putString.
	 		wb.putLong(coupon.id, idColumnLabel);
	 		wb.putString(couponNumberLabel, coupon.number);
	 		wb.putString(couponTextLabel, coupon.text);
	 		wb.putString(validityLabel, Utility.formatDateTimeOrNull(coupon.validTo, Utility.dotDate, false));
	 		
	 		final String columnNameProductId = productIdLabel;
	 		final String columnNameProductText = productTextLabel;
	 		final String columnNameValue = currentValueLabel;
	 		
	 		// A coupon with no usable position gets empty product cells and a value of 0.0.
	 		if( position == null ) {	
	 			wb.putString(columnNameProductId, "");
		 		wb.putString(columnNameProductText, "");
		 		wb.putCurrency(columnNameValue, 0.0);
		 		
	 		} else {
	 		
		 		if( position.productId == -1 ) 
		 			wb.putString(columnNameProductId, "");
		 		else 
		 			wb.putLong(position.productId, columnNameProductId);
		 		
		 		final Product product = Product.getById(position.productId);
		 		final String marker;
		 		// The deleted marker wins over the wrong-type marker, so a deleted product that is
		 		// not a coupon shows only the deleted marker.
		 		if( product.status == ItemStatus.DELETED )
		 			marker = deletedMarker;
		 		else
		 			if ( product.productType == ProductType.COUPON )
		 				marker = "";
		 			else
		 				marker = wrongProductTypePrefix;
		 		final String productText = marker+product.textShort;
		 		wb.putString(columnNameProductText, productText);
		 		// Rounded to two decimals. The import rounds the same way, so an unedited value
		 		// gives a difference of zero.
		 		wb.putCurrency(columnNameValue, Utility.roundTo(position.getTotalAmount(), 2));
			}
	 		
	 		// The currency column holds the current setting on every row, including rows without a
	 		// position.
	 		wb.putString(currencyLabel, SettingKey.CURRENCY.getString());
	 		
	 		return zaehler+1;
		} catch (Exception e) {
			if( position != null ) {
				long balancePosId = position.id;
				AppLogger.errorException("CouponExImport.export: error at BalanceID "+Balance.findById(balancePosId).id+", PosID "+balancePosId + ".", e );
			} else {
				AppLogger.errorException("CouponExImport.export: error.", e );
			}
			return zaehler;
		}
	}

	@Override
	public final void updateData(String importPath, int fileType, boolean test) {
		final Context activity = activityRef.get();
		state.setInfo();
		state.setText("");
		if (active == false || activity == null) 
			return;
		
		try {
			final File file = new File(importPath + File.separator + format(fileType, null));
			final FileInputStream fis = new FileInputStream(file);
			final SpreadsheetWriter wb;   
			if( fileType == 2 ) {
				wb = new ExcelSpreadsheetWriter();
			} else if( fileType == 1 ) {
				wb = new CsvSpreadsheetWriter(3);
			} else return;
				
			wb.openForReading(fis);
			importInternal(activity, wb, fileType, test);
			
		} catch (FileNotFoundException e) {
			state.setError();
			final String errorText = 
					activity.getString(R.string.txt_importFileNotFoundError)
						.replace("$1", format(fileType, null))
						;
			state.setText(errorText);

		} catch (Exception e) {
			state.setError();
			a_2.z(
					e, 
					new StringBuilder()
							.append(activity.getString(R.string.txt_importFileReadError)
									.replace("$1", format(fileType, null)))
							.append(" "), 
					" ", 
					state);
		}
	}


	/**
	 * In test mode rows are only counted. Otherwise each row may renumber, retext or revalidate a
	 * coupon and book a value change. zaehler counts rows that changed something, errorNoIdCounter
	 * counts rows skipped for a missing or duplicate number, and warningWrongProductTypeCounter
	 * counts rows skipped for a non-coupon product.
	 */
	public final void importInternal(final Context activity, SpreadsheetWriter wb, int fileType, boolean test) {
		int zaehler = 0, warningWrongProductTypeCounter = 0, errorNoIdCounter = 0;
		
		try {
			// All row changes, the setting increment for new numbers and the final receipt save
			// run under this lock inside one transaction. The catch path also commits.
			synchronized(CashboxDbHelper.lock) {
				CashboxDbHelper.openTransaction();
				// the import receipt is created on the first value change
				Receipt receipt = null;
				while( wb.nextRow() ) {
					if( ! active ) {
						wb.close();
						return;
					}
					
					if( test == false ) {
						boolean checkDirty = false;
						String importNumber;
						
						// A missing ID cell reads as -1. The code treats a coupon whose id is -1
						// as not found.
						Balance coupon = Balance.findById(wb.getLong(-1, idColumnLabel));
						importNumber = wb.getString(couponNumberLabel, "").trim();
						final String importText = wb.getString(couponTextLabel, "");
						final DateTime importValidTo = Utility.parseDateTime(wb.getString(validityLabel, null), Utility.dotDate, true);
						
						Product refProduct = Product.getById(wb.getLong(-1, productIdLabel));

						final Double couponAmount;
						// A null amount means the value stays unchanged. A present 0 sets the
						// coupon to zero.
						if( wb.hasHeader(currentValueLabel) == true && wb.getString(currentValueLabel, "").length() > 0 ) {
							couponAmount = Utility.roundTo(wb.getDouble(currentValueLabel), 2);
						} else {
							couponAmount = null;
						}
						
						// find existing coupon
						if( coupon.id != -1 && coupon.type == 2 ) {
							// A number is only changed when the sheet gives a non-empty, different
							// number that no other coupon uses. Stored numbers are trimmed before
							// comparing. A clash skips the whole row.
							if( importNumber.length() > 0 && importNumber.equals(coupon.number) == false ) {
								// check if importNumber is unique
								boolean isNotUnique = false;
								for(Balance c2 : (ArrayList<Balance>) Balance.findByType(2) ) {
									if( c2.number.trim().equals(importNumber) && c2.id != coupon.id ) {
										isNotUnique = true;
										break;
									}
								}
								if( isNotUnique == false ) {
									// update the coupon number
									AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: updated couponNumber '"+importNumber+" of couponID " + coupon.id);
									coupon.setNumber(importNumber);
									checkDirty = true;
								} else {
									AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: given couponNumber '"+importNumber+" is not unique! Cannot update coupon with ID " + coupon.id);
									errorNoIdCounter ++;
									continue; // next row
								}
							}
						} else {
							if( importNumber.length() > 0 ) {
								// Without a valid ID the number is matched against the stored
								// coupon numbers, and the first match is used.
								BalanceLoop: for(Balance c2 : (ArrayList<Balance>) Balance.findByType(2) ) {
									if( c2.number.trim().equals(importNumber) ) {
										AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: no couponID given. Found existing coupon ID "+c2.id+" for couponNumber '"+importNumber+"'");
										coupon = c2;
										break BalanceLoop;
									}
								}
								
							} else {
								// create coupon number
								if( SettingKey.COUPON_ENABLE_NUMBERING.getBoolean() == true ) {
									// The current next value is formatted and then the setting is
									// raised by one. Example: next value 41 yields a number from
									// 41 and leaves 42.
									importNumber = Utility.formatNumber(SettingKey.COUPON_NUMBER_NEXT.getLong(), SettingKey.COUPON_NUMBER_FORMATTING.getString());
									SettingKey.COUPON_NUMBER_NEXT.setValue(SettingKey.COUPON_NUMBER_NEXT.getValue()+1);
									AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: no couponID and no couponNumber given. Auto-created couponNumber '"+importNumber+"'");
								
								} else {
									errorNoIdCounter ++;
									AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: no couponID, no couponNumber and no couponNumber auto-creation. Ignore this import line.");
									continue; // next row
								}
							}
							
							// When no match is found a new coupon is created. Its validity is now
							// plus the configured number of days, and a validity given in the same
							// row replaces this below.
							if( coupon.id == -1 ) {
								// create new coupon
								coupon = Balance.create(2);
								coupon.setNumber(importNumber);
								coupon.setValidTo(SystemClock2.getCurrentTime().plusDays(SettingKey.COUPON_VALIDITY_DAYS.getIntValue()));
								checkDirty = true;
								AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: created new coupon with number '"+importNumber+"' and ID " + coupon.id);
							}
						}
						
						// An empty text cell never clears the stored text.
						if( importText.length() > 0 && importText.equals(coupon.text) == false ) {
							coupon.setText(importText);
							AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: updated couponText '"+importText+"' of couponID " + coupon.id);
							checkDirty = true;
						}

						if( importValidTo != null && dateComparator.compare(importValidTo, coupon.validTo) != 0 ) {
							coupon.setValidTo(importValidTo);
							AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: updated couponValidTo '"+importValidTo+" of couponID " + coupon.id);
							checkDirty = true;
						}
						
						if( refProduct.id != -1 ) {
							// auto-fix the coupon product type if possible
							if( refProduct.status == ItemStatus.DELETED ) {
								if( refProduct.productType != ProductType.COUPON ) {
									AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: automatically corrected product type of productID " + refProduct.id+" '" + refProduct.textShort+"'");
									refProduct.setProductType(ProductType.COUPON);
								}
							}
							// ignore products which are not coupons
							if( refProduct.productType != ProductType.COUPON ) {
								AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: productID "+refProduct.id+" '"+refProduct.textShort+"' of couponID " + coupon.id + " has not productType 'coupon'. Ignore this entry." );
								warningWrongProductTypeCounter++;
								continue; // next row
							}
						}

						// The old value comes from the position of the referenced product. If no
						// product is given, the first position is used and its product becomes the
						// reference. With no positions the old value stays 0.0.
						double oldCouponAmount = 0.0;
						ArrayList<BalancePosition> positions = coupon.getLines();
						// determine the coupon amount out of the balance position
						// by using the product id or the first entry, if no product given
						for(BalancePosition bp : positions) {
							if( refProduct.id == -1 ) {
								AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: determine coupon amount. No productID given, take the first entry");
								refProduct = Product.getById(bp.productId);
								oldCouponAmount = Utility.roundTo(bp.getTotalAmount(), 2);
								break;

							} else {
								final Product bpProduct = Product.getById(bp.productId);
								if( bpProduct.id == refProduct.id ) {
									oldCouponAmount = Utility.roundTo(bp.getTotalAmount(), 2);
									break;
								}
							}
						}
						
						double difference = 0.0;
						if( couponAmount != null ) {
							difference = couponAmount - oldCouponAmount;
						}
						
						// Differences below one cent count as no change. Example: sheet 25.00 and
						// stored 30.00 give -5.00 to book. couponAmount is never null past this
						// check, because a null amount leaves the difference at 0.0.
						if( Math.abs(difference) >= 0.01 ) {
							AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: book amount "+difference+" on couponID "+coupon.id+", couponNumber "+coupon.number);
							// The product to book is chosen in this order: the referenced product,
							// then the first coupon product, then a new coupon product created
							// here.
							Product product = null;
							if( refProduct.id != -1 ) {
								product = refProduct;
							} else {
								final ArrayList<Product> allCouponProducts = Product.getAllOfType(ProductType.COUPON);
								if( allCouponProducts.size() > 0 ) {
									product = allCouponProducts.get(0);
									AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: book amount, but no coupon product given. Take the first coupon product from product master "+product.id+" "+product.textShort);
								} else {
									AppLogger.errorTagged("Speedy", "CouponExImport.importInternal: book amount, but no coupon product given and found in product master. Auto-create coupon product (for convenience).");
									product = Product.createNew();
									product.setProductType(ProductType.COUPON);
									product.setTextShort(activity.getString(R.string.lbl_coupon));
									if( product.bookingMethod != 2 ) {
										product.bookingMethod = 2;
										product.toggleState();
									}
									final List<ProductGroup> groupMasters = ProductGroup.getAll();
									if( groupMasters.size() > 0 )
										product.setGroup(groupMasters.get(0).id);
								}
							}
									
							// Created on the first booking only, so an import without value
							// changes leaves no receipt, and all bookings share one receipt.
							if( receipt == null ) 
								receipt = Receipt.create(0, "req_ui");

							// The tax percentage is divided out of the difference. Example: -5.00
							// at 19 percent becomes about -4.2017.
							if( product.taxPercentage != 0.0 ) {
								final double factor = product.taxPercentage / 100.0 + 1.0;
								difference /= factor;
							}
							final ReceiptPosition rpos = receipt.createPosition(activity, user, 0, product.id, 1.0, difference, false);
							
							// The coupon id is passed to changeWarehouse for this position, and
							// the memo records the old and new value.
							ReceiptPositionProcedures.changeWarehouse(rpos, coupon.id);
							ReceiptPositionProcedures.setMemoText(rpos, activity.getString(R.string.lbl_couponCurrentValue) + " " + Utility.formatRounded(oldCouponAmount, 2, Utility.twoDecimalFormat)+ " -> " + Utility.formatRounded(couponAmount, 2, Utility.twoDecimalFormat)+ " " + SettingKey.CURRENCY.getString(), true);
							checkDirty = true;
						}
						
						// Rows that changed nothing are not counted.
						if( checkDirty == false ) {
							continue; // next row
						}
					}
					
					zaehler++;
				}

				// finally save the import receipt
				if( receipt != null ) {
					receipt.setMemoText(activity.getString(R.string.lbl_import) + " " + overviewLabel);
					receipt.setPaymentMethod(activity.getString(R.string.lbl_import) + " " + overviewLabel);
					receipt.setAmountGiven(receipt.getAmountSumGross());
					receipt.setStatus(ReceiptStatus.PAYED_READONLY);
					receipt.save();
					AppLogger.warnTagged("Speedy", "CouponExImport.importInternal: done. Booked "+receipt.posCount+" coupon updates on receipt "+receipt.getReceiptNumber());
				}
				
				CashboxDbHelper.commitTransaction(false);
			}
			// Runs after the lock is released.
			wb.close();
			state.setInfo();
			if( test == false ) {
				final String resultText = 
						activity.getString(R.string.txt_importSuccess)
							.replace("$1", Integer.toString(zaehler));
				state.setText(resultText);
			} else {
				final String infoText = 
						activity.getString(R.string.txt_importInfo)
							.replace("$1", Integer.toString(zaehler))
							.replace("$2", format(fileType, null));
				state.setText(infoText);
			}
			
			// The skip counters are appended to the success text and switch the state to error,
			// even when other rows were imported.
			if( errorNoIdCounter > 0 ) {
				state.setError();
				state.appendText(activity.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(errorNoIdCounter)));
			}
			if( warningWrongProductTypeCounter > 0 ) {
				state.setError();
				state.appendText(activity.getString(R.string.txt_importWrongProductTypeError)
						.replace("$1", Integer.toString(warningWrongProductTypeCounter))
						.replace("$2", activity.getString(R.string.lbl_coupon)));
			}
		} catch (Exception e) {
			AppLogger.errorException("CouponExImport.importInternal: failure.", e);
			wb.close();
			CashboxDbHelper.commitTransaction(false);
			state.setError();
			if(e.getMessage() != null) {
				state.setText(e.getMessage());
			} else {
				a_2.s(e, state);
			}
		}
	}

	
	@Override
	public final String format(int fileType, DateIntervalEnum dateInterval) {
		final StringBuilder builder = new StringBuilder().append(overviewLabel).append(" ");
		String ret = ExceptionLogger.buildName(SettingKey.CASHBOX_NAME, builder);
		if( fileType == 2 )
			ret = a_2.h(ret,  ".xlsx");
		else if( fileType == 1 )
			ret = a_2.h(ret,  ".csv");
		return FileHelper.sanitizeFileName(ret);
	}

	@Override
	public final String getKey() {
		// The localized overview label is used as the key, so the key depends on the current
		// language.
		return overviewLabel;
	}

	@Override
	public final String getDescription() {
		return importHelpText;
	}

}
