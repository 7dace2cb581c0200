/*
 * Keeps the cash box settings as one enum constant per key, each backed by a row of the Settings
 * table, and holds every value as text in memory. The first access of any key loads all rows at
 * once under one static lock; getters then parse that text into a number, flag, date or per-user
 * entry and fall back to the key's default when there is no row or the text does not parse.
 * Setters either write the row at once or mark the key dirty for the next saveAll, and both write
 * paths stamp the row as changed locally. Two listener lists per key run outside the lock after a
 * value really changes, and after reloadAll. Per-user keys keep a JSON object of user id to value
 * in the same row.
 */
package app.settings3;

import android.content.ContentValues;
import android.database.Cursor;

import com.pepperm.cashbox.demo.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.async.SystemClock2;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import app.log.AppLogger;
import time.DateTime;

/**
 * The basic settings of the cash box. Each key is one row of the Settings table (Name, Value);
 * values are kept as text, read from the table on first use and written back on save. A key that
 * has no row yields its default value. valueType: 1 text, 2 int, 3 double, 4 boolean, 5 date and
 * time, 6 long. scope: 1 internal, 2 exported only, 3 imported only, 4 exported and imported.
 * syncDirection: 1 none, 2 sent, 3 received, 4 sent and received.
 */
public enum SettingKey {
    /**
     * The arguments are, in order: Settings name, valueType, default, scope, syncDirection, label
     * resource, minimum, maximum, readOnly. For this key, the text type with default "" means
     * getString returns "" until a row exists.
     */
    ACCOUNTING_DEFAULT_ACCOUNTS("accountingDefaultAccounts", 1, "", 1, 4, R.string.lbl_accountingDefaultAccounts, null, null, false),
    ACCOUNTING_SIMULATION_TEXTSIZE("accountingSimulationTextSize", 2, Integer.valueOf(14), 4, 4, R.string.lbl_accountingSimulationTextSize, null, null, false),
    ACCOUNTING_SYSTEM("accountingSystem", 1, "", 4, 4, R.string.lbl_accountingSystem, null, null, false),
    ADDON_TEXT("addonText", 1, "", 4, 4, R.string.lbl_addonText, null, null, false),
    API_ENABLED("apiEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_apiEnabled, null, null, false),
    API_PASSWORD("apiPassword", 1, "", 4, 1, R.string.lbl_apiPassword, null, null, false),
    API_PORT_NUMBER("apiPortNumber", 2, Integer.valueOf(8080), 4, 1, R.string.lbl_apiPortNumber, null, null, false),
    API_PORT_NUMBER_HTTPS("apiPortNumberHttps", 2, Integer.valueOf(8443), 4, 1, R.string.lbl_apiPortNumberHttps, null, null, false),
    API_USER("apiUser", 1, "", 4, 1, R.string.lbl_apiUser, null, null, false),
    APP_THEME("appTheme", 1, "", 4, 1, R.string.lbl_appTheme, null, null, false),
    APP_UUID("appUUID", 1, "", 1, 1, R.string.lbl_appUUID, null, null, true),
    /**
     * Bounds 0 and 100 are kept in minValue and maxValue; within this enum only getMax reads the
     * upper bound, and the setters store whatever number they are given, so setInt(150) stores
     * "150".
     */
    AUDIO_VOLUME_ERROR_SOUND("audioVolumeErrorSound", 2, Integer.valueOf(80), 4, 1, R.string.lbl_audioVolumeErrorSound, Integer.valueOf(0), Integer.valueOf(100), false),
    AUDIO_VOLUME_SUCCESS_SOUND("audioVolumeSuccessSound", 2, Integer.valueOf(80), 4, 1, R.string.lbl_audioVolumeSuccessSound, Integer.valueOf(0), Integer.valueOf(100), false),
    BACKGROUND("background", 1, "", 4, 1, R.string.lbl_background, null, null, false),
    BACKUP_DIRECTORY("backupDirectory", 1, "", 4, 1, R.string.lbl_backupDirectory, null, null, false),
    BACKUP_MAX_COUNT("backupMaxCount", 2, Integer.valueOf(10), 4, 1, R.string.lbl_backupMaxCount, Integer.valueOf(1), Integer.valueOf(100), false),
    BANNER_HOR_FILEPATH("bannerHorFilePath", 1, "", 4, 1, R.string.lbl_bannerHorFilePath, null, null, false),
    BANNER_VER_FILEPATH("bannerVerFilePath", 1, "", 4, 1, R.string.lbl_bannerVerFilePath, null, null, false),
    BARCODE_SCANNER_DRIVER_ADDRESS("barcodeScannerDriverAddress", 1, "", 4, 1, R.string.lbl_barcodeScannerDriverAddress, null, null, false),
    BARCODE_SCANNER_DRIVER_TYPE("barcodeScannerDriverType", 1, "", 4, 1, R.string.lbl_barcodeScannerDriverType, null, null, false),
    BUSINESS_DAY_SHIFT_HOURS("businessDayShiftHours", 2, Integer.valueOf(0), 4, 1, R.string.lbl_businessDayShiftHours, Integer.valueOf(0), Integer.valueOf(23), false),
    BUTTON_TEXT_SIZE("buttonTextSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_buttonTextSize, Integer.valueOf(6), Integer.valueOf(60), false),
    BUTTON_TRANSPARENCY("buttonTransparency", 2, Integer.valueOf(0), 4, 1, R.string.lbl_buttonTransparency, Integer.valueOf(0), Integer.valueOf(100), false),
    CANCEL_REASON_TEXTS("cancelReasonTexts", 1, "", 4, 4, R.string.lbl_cancelReasonTexts, null, null, false),
    CASHBACK_MYCARD_ENABLED("cashbackMyCardEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_cashbackMyCardEnabled, null, null, false),
    CASHBACK_MYCARD_PROVISION_PERCENTAGE_LIST("cashbackMyCardProvisionPercentageList", 1, "", 4, 1, R.string.lbl_cashbackMyCardProvisionPercentageList, null, null, false),
    CASHBACK_MYCARD_TRANSMISSION_QUEUE("cashbackMyCardTransmissionQueue", 1, "", 1, 1, R.string.lbl_cashbackMyCardTransmissionQueue, null, null, false),
    /**
     * A long key (type 6) with scope 1; while there is no row, getLong parses the default text "0"
     * and returns 0.
     */
    CASHBOX_ID("cashBoxID", 6, Long.valueOf(0L), 1, 1, R.string.lbl_cashboxID, null, null, false),
    CASHBOX_LOCATION_CITY("cashBoxLocationCity", 1, "", 4, 1, R.string.lbl_cashBoxLocationCity, null, null, false),
    CASHBOX_LOCATION_EMAIL("cashBoxLocationEmail", 1, "", 4, 1, R.string.lbl_cashBoxLocationEmail, null, null, false),
    CASHBOX_LOCATION_NAME("cashBoxLocationName", 1, "", 4, 1, R.string.lbl_cashBoxLocationName, null, null, false),
    CASHBOX_LOCATION_PHONE_NUMBER("cashBoxLocationPhoneNumber", 1, "", 4, 1, R.string.lbl_cashBoxLocationPhoneNumber, null, null, false),
    CASHBOX_LOCATION_POSTALCODE("cashBoxLocationPostalCode", 1, "", 4, 1, R.string.lbl_cashBoxLocationPostalCode, null, null, false),
    CASHBOX_LOCATION_STREET("cashBoxLocationStreet", 1, "", 4, 1, R.string.lbl_cashBoxLocationStreet, null, null, false),
    /**
     * With no row, getString returns "Cashbox". A row whose Value column is NULL is read as "" by
     * loadAll, and then getString returns "" rather than this default.
     */
    CASHBOX_NAME("cashBoxName", 1, "Cashbox", 4, 1, R.string.lbl_cashboxName, null, null, false),
    CASHBOX_NAME_LIST("cashBoxNameList", 1, "", 1, 1, R.string.lbl_cashBoxNameList, null, null, false),
    /**
     * Boolean defaults become "0" or "1" through defaultText, so getBoolean on a key with no row
     * returns false here.
     */
    CASHBOX_STARTED("cashBoxStarted", 4, Boolean.FALSE, 1, 1, R.string.lbl_cashBoxStarted, null, null, false),
    CERTIFICATE_ID_NEXT("certificateIDNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_certificateIDNext, null, null, false),
    COMMAND_BTN_HEIGHT("commandBtnHeight", 2, Integer.valueOf(60), 4, 1, R.string.lbl_commandBtnHeight, Integer.valueOf(20), Integer.valueOf(300), false),
    COMMAND_CONFIG("commandConfig", 1, "", 4, 1, R.string.lbl_commandConfig, null, null, false),
    COMMAND_LIST1("commandList1", 1, "RECEIPT_CASH;RECEIPT_PRINT;RECEIPT_NEW;RECEIPT_CANCEL;MORE", 4, 1, R.string.lbl_commandList1, null, null, false),
    COMMAND_LIST1_HIDE_INACTIVE("commandList1HideInactive", 4, Boolean.FALSE, 4, 1, R.string.lbl_commandList1HideInactive, null, null, false),
    COMMAND_LIST2("commandList2", 1, "RECEIPT_DISCOUNT;RECEIPT_CUSTOMER;RECEIPT_PARK;RECEIPT_COPY", 4, 1, R.string.lbl_commandList2, null, null, false),
    COMMAND_LIST2_HIDE_INACTIVE("commandList2HideInactive", 4, Boolean.FALSE, 4, 1, R.string.lbl_commandList2HideInactive, null, null, false),
    COMMAND_LIST3("commandList3", 1, "RECEIPT_SELECT_OPEN;RECEIPT_SELECT;LOCKSCREEN;CLOSING_RUN;EXIT", 4, 1, R.string.lbl_commandList3, null, null, false),
    COMMAND_LIST3_HIDE_INACTIVE("commandList3HideInactive", 4, Boolean.FALSE, 4, 1, R.string.lbl_commandList3HideInactive, null, null, false),
    COMPANY_BANK_ACCOUNT_HOLDER("companyBankAccountHolder", 1, "", 4, 4, R.string.lbl_companyBankAccountHolder, null, null, false),
    COMPANY_BANK_NAME("companyBankName", 1, "", 4, 4, R.string.lbl_companyBankName, null, null, false),
    COMPANY_BIC("companyBIC", 1, "", 4, 4, R.string.lbl_companyBIC, null, null, false),
    COMPANY_CITY("companyCity", 1, "", 4, 4, R.string.lbl_companyCity, null, null, false),
    COMPANY_FISCALTAXID("companyFiscalTaxID", 1, "", 4, 4, R.string.lbl_companyFiscalTaxID, null, null, false),
    COMPANY_IBAN("companyIBAN", 1, "", 4, 4, R.string.lbl_companyIBAN, null, null, false),
    COMPANY_NAME("companyName", 1, "", 4, 4, R.string.lbl_companyName, null, null, false),
    COMPANY_POSTALCODE("companyPostalCode", 1, "", 4, 4, R.string.lbl_companyPostalCode, null, null, false),
    COMPANY_RECEIPT_DUEDATE("companyReceiptDueDate", 2, Integer.valueOf(14), 4, 4, R.string.lbl_companyReceiptDueDate, Integer.valueOf(0), Integer.valueOf(365), false),
    COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION("companyReceiptPaymentTermsDescription", 1, "", 4, 4, R.string.lbl_companyReceiptPaymentTermsDescription, null, null, false),
    COMPANY_STREET("companyStreet", 1, "", 4, 4, R.string.lbl_companyStreet, null, null, false),
    COMPANY_VATNUMBER("companyVatNumber", 1, "", 4, 4, R.string.lbl_companyVATNumber, null, null, false),
    CORNER_RADIUS("cornerRadius", 2, Integer.valueOf(8), 4, 1, R.string.lbl_cornerRadius, Integer.valueOf(0), Integer.valueOf(100), false),
    COUNTRY("country", 1, "DE", 4, 4, R.string.lbl_country, null, null, false),
    COUPON_ENABLE_NUMBERING("couponEnableNumbering", 4, Boolean.FALSE, 4, 1, R.string.lbl_couponEnableNumbering, null, null, false),
    COUPON_NUMBER_FORMATTING("couponNumberFormatting", 1, "000000", 4, 1, R.string.lbl_couponNumberFormatting, null, null, false),
    COUPON_NUMBER_NEXT("couponNumberNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_couponNumberNext, null, null, false),
    COUPON_VALIDITY_DAYS("couponValidityDays", 2, Integer.valueOf(0), 4, 1, R.string.lbl_couponValidityDays, null, null, false),
    COUPON_VALIDITY_MONTHS("couponValidityMonths", 2, Integer.valueOf(12), 4, 1, R.string.lbl_couponValidityMonths, null, null, false),
    /**
     * getUnitLabel returns this text trimmed, so the default yields "€".
     */
    CURRENCY("currency", 1, "€", 4, 4, R.string.lbl_currency, null, null, false),
    CUSTOMER_BUTTON_FONT_SIZE("customerButtonFontSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_customerButtonFontSize, Integer.valueOf(6), Integer.valueOf(60), false),
    CUSTOMER_BUTTON_HEIGHT("customerButtonHeight", 2, Integer.valueOf(80), 4, 1, R.string.lbl_customerButtonHeight, Integer.valueOf(20), Integer.valueOf(400), false),
    CUSTOMER_BUTTON_WIDTH("customerButtonWidth", 2, Integer.valueOf(120), 4, 1, R.string.lbl_customerButtonWidth, Integer.valueOf(20), Integer.valueOf(600), false),
    CUSTOMER_DISPLAY_AUDIO_VOLUME("customerDisplayAudioVolume", 2, Integer.valueOf(50), 4, 1, R.string.lbl_customerDisplayAudioVolume, Integer.valueOf(0), Integer.valueOf(100), false),
    CUSTOMER_DISPLAY_BACKGROUND("customerDisplayBackground", 1, "", 4, 1, R.string.lbl_customerDisplayBackground, null, null, false),
    CUSTOMER_DISPLAY_DRIVER_ADDRESS("customerDisplayDriverAddress", 1, "", 4, 1, R.string.lbl_customerDisplayDriverAddress, null, null, false),
    CUSTOMER_DISPLAY_DRIVER_TYPE("customerDisplayDriverType", 1, "", 4, 1, R.string.lbl_customerDisplayDriverType, null, null, false),
    CUSTOMER_DISPLAY_FONT_COLOR("customerDisplayFontColor", 1, "#FFFFFF", 4, 1, R.string.lbl_customerDisplayFontColor, null, null, false),
    CUSTOMER_DISPLAY_FONT_SIZE("customerDisplayFontSize", 2, Integer.valueOf(40), 4, 1, R.string.lbl_customerDisplayFontSize, Integer.valueOf(8), Integer.valueOf(200), false),
    CUSTOMER_DISPLAY_PROMOTION_CYCLE("customerDisplayPromotionCycle", 2, Integer.valueOf(10), 4, 1, R.string.lbl_customerDisplayPromotionCycle, Integer.valueOf(1), Integer.valueOf(3600), false),
    CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH("customerDisplayPromotionImageDirPath", 1, "", 4, 1, R.string.lbl_customerDisplayPromotionImageDirPath, null, null, false),
    CUSTOMER_DISPLAY_PROMOTION_IMAGE_DURATION("customerDisplayPromotionImageDuration", 2, Integer.valueOf(10), 4, 1, R.string.lbl_customerDisplayPromotionImageDuration, Integer.valueOf(1), Integer.valueOf(3600), false),
    CUSTOMER_DISPLAY_TEXT_EXIT("customerDisplayTextExit", 1, "", 4, 1, R.string.lbl_customerDisplayTextExit, null, null, false),
    CUSTOMER_DISPLAY_TEXT_WELCOME("customerDisplayTextWelcome", 1, "", 4, 1, R.string.lbl_customerDisplayTextWelcome, null, null, false),
    CUSTOMER_DISPLAY_TRANSPARENCY("customerDisplayTransparency", 2, Integer.valueOf(0), 4, 1, R.string.lbl_customerDisplayTransparency, Integer.valueOf(0), Integer.valueOf(100), false),
    CUSTOMER_HANDLING("customerHandling", 2, Integer.valueOf(0), 4, 1, R.string.lbl_customerHandling, null, null, false),
    CUSTOMER_OVERVIEW_ZOOM_LANDSCAPE("customerOverviewZoomLandscape", 2, Integer.valueOf(100), 4, 1, R.string.lbl_customerOverviewZoomLandscape, Integer.valueOf(10), Integer.valueOf(400), false),
    CUSTOMER_OVERVIEW_ZOOM_PORTRAIT("customerOverviewZoomPortrait", 2, Integer.valueOf(100), 4, 1, R.string.lbl_customerOverviewZoomPortrait, Integer.valueOf(10), Integer.valueOf(400), false),
    CUSTOMER_ZOOM_PERCENTAGE("customerZoomPercentage", 2, Integer.valueOf(100), 4, 1, R.string.lbl_customerZoomPercentage, Integer.valueOf(10), Integer.valueOf(400), false),
    CUSTOMER_ZOOM_PERCENTAGE_LANDSCAPE("customerZoomPercentageLandscape", 2, Integer.valueOf(100), 4, 1, R.string.lbl_customerZoomPercentageLandscape, Integer.valueOf(10), Integer.valueOf(400), false),
    DALDAFEN_AUTO_SEND("daldaFenAutoSend", 4, Boolean.FALSE, 4, 1, R.string.lbl_daldaFenAutoSend, null, null, false),
    DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON("daldaFenDefaultCancelReceiptsReason", 1, "", 4, 1, R.string.lbl_daldaFenDefaultCancelReceiptsReason, null, null, false),
    DALDAFEN_DEFAULT_MEMO("daldaFenDefaultMemo", 1, "", 4, 1, R.string.lbl_daldaFenDefaultMemo, null, null, false),
    DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION("daldaFenDefaultOpenReceiptsAction", 1, "", 4, 1, R.string.lbl_daldaFenDefaultOpenReceiptsAction, null, null, false),
    DALDAFEN_ID_NEXT("daldaFenIDNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_daldaFenIDNext, null, null, false),
    DALDAFEN_MEMOTEXT_APPENDIX("daldaFenMemoTextAppendix", 1, "", 4, 1, R.string.lbl_daldaFenMemoTextAppendix, null, null, false),
    DALDAFEN_NUMBER_NEXT("daldaFenNumberNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_daldaFenNumberNext, null, null, false),
    DALDAFEN_PAYMENT_STRATEGY("daldaFenPaymentStrategy", 1, "", 4, 1, R.string.lbl_daldaFenPaymentStrategy, null, null, false),
    DALDAFEN_PAYMENT_STRATEGY_SETTINGS("daldaFenPaymentStrategySettings", 1, "", 4, 1, R.string.lbl_daldaFenPaymentStrategySettings, null, null, false),
    DALDAFEN_PRINTMODE("daldaFenPrintMode", 1, "PRODUCTS", 4, 1, R.string.lbl_daldaFenPrintMode, null, null, false),
    DALDAFEN_SEND_EMAIL_ADDRESS("daldaFenEmailAddress", 1, "", 4, 1, R.string.lbl_daldaFenEmailAddress, null, null, false),
    DALDAFEN_SEND_FILETYPE("daldaFenSendFileType", 1, "EXCEL", 4, 1, R.string.lbl_daldaFenSendFileType, null, null, false),
    DALDAFEN_SHOW_CASH_COUNT("daldaFenShowCashCount", 4, Boolean.TRUE, 4, 1, R.string.lbl_daldaFenShowCashCount, null, null, false),
    DALDAFEN_SHOW_FINAL_CHECK("daldaFenShowFinalCheck", 4, Boolean.TRUE, 4, 1, R.string.lbl_daldaFenShowFinalCheck, null, null, false),
    DALDAFEN_SHOW_MEMO("daldaFenShowMemo", 4, Boolean.FALSE, 4, 1, R.string.lbl_daldaFenShowMemo, null, null, false),
    DALDAFEN_SHOW_OPEN_RECEIPTS("daldaFenShowOpenReceipts", 4, Boolean.TRUE, 4, 1, R.string.lbl_daldaFenShowOpenReceipts, null, null, false),
    DALDAFEN_SHOW_PAYMENT("daldaFenShowPayment", 4, Boolean.TRUE, 4, 1, R.string.lbl_daldaFenShowPayment, null, null, false),
    DALDAFEN_SHOW_PREVIEW("daldaFenShowPreview", 4, Boolean.TRUE, 4, 1, R.string.lbl_daldaFenShowPreview, null, null, false),
    DALDAFEN_SHOW_SETTLEMENT_PREVIEW("daldaFenShowSettlementPreview", 4, Boolean.FALSE, 4, 1, R.string.lbl_daldaFenShowSettlementPreview, null, null, false),
    DELTA_SYNC_ENABLED("deltaSyncEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_deltaSyncEnabled, null, null, false),
    DELTA_SYNC_WINDOW("deltaSyncWindow", 2, Integer.valueOf(1000), 4, 1, R.string.lbl_deltaSyncWindow, null, null, false),
    DEVICE_ID("deviceID", 1, "", 1, 1, R.string.lbl_deviceID, null, null, true),
    DIGITAL_RECEIPT_DRIVER_DATA("digitalReceiptDriverData", 1, "", 4, 1, R.string.lbl_digitalReceiptDriverData, null, null, false),
    DIGITAL_RECEIPT_DRIVER_TYPE("digitalReceiptDriverType", 1, "", 4, 1, R.string.lbl_digitalReceiptDriverType, null, null, false),
    DIGITAL_RECEIPT_HINT_TEXT("digitalReceiptHintText", 1, "", 4, 1, R.string.lbl_digitalReceiptHintText, null, null, false),
    DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY("digitalReceiptShowOnCashBoxDisplay", 4, Boolean.FALSE, 4, 1, R.string.lbl_digitalReceiptShowOnCashBoxDisplay, null, null, false),
    DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY("digitalReceiptShowOnCustomerDisplay", 4, Boolean.FALSE, 4, 1, R.string.lbl_digitalReceiptShowOnCustomerDisplay, null, null, false),
    DIGITAL_RECEIPT_SHOW_ON_PRINTOUT("digitalReceiptShowOnPrintout", 4, Boolean.FALSE, 4, 1, R.string.lbl_digitalReceiptShowOnPrintout, null, null, false),
    DISABLE_AUTO_CASH_PAYMENT("disableAutoCashPayment", 4, Boolean.FALSE, 4, 1, R.string.lbl_disableAutoCashPayment, null, null, false),
    DOCUMENT_ID_NEXT("documentIDNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_documentIDNext, null, null, false),
    EMAIL_ADDRESS("emailAddress", 1, "", 4, 1, R.string.lbl_emailAddress, null, null, false),
    EMAIL_SENDER_ADDRESS("emailSenderAddress", 1, "", 4, 1, R.string.lbl_emailSenderAddress, null, null, false),
    ENABLE_CASH_DIALOG("enableCashDialog", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableCashDialog, null, null, false),
    ENABLE_DEPOSIT_HANDLING("enableDepositHandling", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableDepositHandling, null, null, false),
    ENABLE_FORCE_DRAWER_CLOSE("enableForceDrawerClose", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableForceDrawerClose, null, null, false),
    ENABLE_FULLSCREEN("enableFullscreen", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableFullscreen, null, null, false),
    ENABLE_INVOICE_AUTO_DISPLAY("enableInvoiceAutoDisplay", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableInvoiceAutoDisplay, null, null, false),
    ENABLE_INVOICE_PRINT("enableInvoicePrint", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableInvoicePrint, null, null, false),
    ENABLE_NOTIFICATION_SOUND("enableNotificationSound", 4, Boolean.TRUE, 4, 1, R.string.lbl_enableNotificationSound, null, null, false),
    ENABLE_PELSAVIO_AUTO_DISPLAY("enablePelsaVioAutoDisplay", 4, Boolean.FALSE, 4, 1, R.string.lbl_enablePelsaVioAutoDisplay, null, null, false),
    ENABLE_PRODUCTGROUP_AUTO_HOME("enableProductGroupAutoHome", 4, Boolean.TRUE, 4, 1, R.string.lbl_enableProductGroupAutoHome, null, null, false),
    ENABLE_PRODUCT_AUTOCREATE("enableProductAutoCreate", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableProductAutoCreate, null, null, false),
    ENABLE_RECEIPT_AUTOCREATE("enableReceiptAutoCreate", 4, Boolean.TRUE, 4, 1, R.string.lbl_enableReceiptAutoCreate, null, null, false),
    ENABLE_RECEIPT_AUTOPARK("enableReceiptAutoPark", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableReceiptAutoPark, null, null, false),
    ENABLE_RECEIPT_AUTO_PARK_AFTER_PAYMENT("enableReceiptAutoParkAfterPayment", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableReceiptAutoParkAfterPayment, null, null, false),
    ENABLE_RECEIPT_OPTIMIZATION_AFTER_PAYMENT("enableReceiptOptimizationAfterPayment", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableReceiptOptimizationAfterPayment, null, null, false),
    ENABLE_VOUCHER_PRINT("enableVoucherPrint", 4, Boolean.FALSE, 4, 1, R.string.lbl_enableVoucherPrint, null, null, false),
    F4("f4", 2, Integer.valueOf(0), 1, 1, R.string.lbl_f4, null, null, false),
    FINAL_PAYMENT_TEXT("finalPaymentText", 1, "", 4, 1, R.string.lbl_finalPaymentText, null, null, false),
    FOOTER_TEXT("footerText", 1, "", 4, 4, R.string.lbl_footerText, null, null, false),
    HEADER_TEXT("headerText", 1, "", 4, 4, R.string.lbl_headerText, null, null, false),
    INFO_CORNER_BASE_SIZE("infoCornerBaseSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_infoCornerBaseSize, null, null, false),
    INIT_VALUE("initValue", 6, Long.valueOf(0L), 1, 1, R.string.lbl_initValue, null, null, false),
    INPUT_PROCESSING("inputProcessing", 1, "", 4, 1, R.string.lbl_inputProcessing, null, null, false),
    INPUT_PROCESSING_PATTERNS("inputProcessingPatterns", 1, "", 4, 1, R.string.lbl_inputProcessingPatterns, null, null, false),
    INSTALL_SERVER_BASEURL("installServerBaseURL", 1, "", 4, 1, R.string.lbl_installServerBaseURL, null, null, false),
    KEYBOARD_CONFIG("keyboardConfig", 1, "", 4, 1, R.string.lbl_keyboardConfig, null, null, false),
    KEYBOARD_DELIMITER_BOOKINGTEXT("keyboardDelimiterBookingText", 1, "#", 4, 1, R.string.lbl_keyboardDelimiterBookingText, null, null, false),
    KEYBOARD_DELIMITER_CUSTOMER("keyboardDelimiterCustomer", 1, "/", 4, 1, R.string.lbl_keyboardDelimiterCustomer, null, null, false),
    KEYBOARD_DELIMITER_DISCOUNT("keyboardDelimiterDiscount", 1, "%", 4, 1, R.string.lbl_keyboardDelimiterDiscount, null, null, false),
    KEYBOARD_DELIMITER_PRICE("keyboardDelimiterPrice", 1, "=", 4, 1, R.string.lbl_keyboardDelimiterPrice, null, null, false),
    KEYBOARD_DELIMITER_PRODUCT("keyboardDelimiterProduct", 1, "+", 4, 1, R.string.lbl_keyboardDelimiterProduct, null, null, false),
    KEYBOARD_DELIMITER_QUANTITY("keyboardDelimiterQuantity", 1, "*", 4, 1, R.string.lbl_keyboardDelimiterQuantity, null, null, false),
    KEYBOARD_ENTER_BOOKINGTEXT("keyboardEnterBookingText", 4, Boolean.FALSE, 4, 1, R.string.lbl_keyboardEnterBookingText, null, null, false),
    KEYBOARD_ENTER_CUSTOMER("keyboardEnterCustomer", 4, Boolean.TRUE, 4, 1, R.string.lbl_keyboardEnterCustomer, null, null, false),
    KEYBOARD_ENTER_DISCOUNT("keyboardEnterDiscount", 4, Boolean.TRUE, 4, 1, R.string.lbl_keyboardEnterDiscount, null, null, false),
    KEYBOARD_ENTER_PRICE("keyboardEnterPrice", 4, Boolean.TRUE, 4, 1, R.string.lbl_keyboardEnterPrice, null, null, false),
    KEYBOARD_ENTER_PRODUCT("keyboardEnterProduct", 4, Boolean.TRUE, 4, 1, R.string.lbl_keyboardEnterProduct, null, null, false),
    KEYBOARD_ENTER_QUANTITY("keyboardEnterQuantity", 4, Boolean.TRUE, 4, 1, R.string.lbl_keyboardEnterQuantity, null, null, false),
    KEYBOARD_FONT_SIZE("keyboardFontSize", 2, Integer.valueOf(20), 4, 1, R.string.lbl_keyboardFontSize, Integer.valueOf(8), Integer.valueOf(60), false),
    KEYBOARD_HEIGHT_PERCENTAGE("keyboardHeightPercentage", 2, Integer.valueOf(40), 4, 1, R.string.lbl_keyboardHeightPercentage, Integer.valueOf(10), Integer.valueOf(100), false),
    KEYBOARD_LAYOUT("keyboardLayout", 2, Integer.valueOf(0), 4, 1, R.string.lbl_keyboardLayout, null, null, false),
    KEYBOARD_ORIENTATION_LANDSCAPE("keyboardOrientationLandscape", 4, Boolean.FALSE, 4, 1, R.string.lbl_keyboardOrientationLandscape, null, null, false),
    KEYBOARD_POSITION("keyboardPosition", 2, Integer.valueOf(0), 4, 1, R.string.lbl_keyboardPosition, null, null, false),
    KEYBOARD_PRICE_NO_DECIMAL("keyboardPriceNoDecimal", 4, Boolean.FALSE, 4, 1, R.string.lbl_keyboardPriceNoDecimal, null, null, false),
    KEYBOARD_TYPE("keyboardType", 1, "", 4, 1, R.string.lbl_keyboardType, null, null, false),
    KEYBOARD_WIDTH_PERCENTAGE("keyboardWidthPercentage", 2, Integer.valueOf(100), 4, 1, R.string.lbl_keyboardWidthPercentage, Integer.valueOf(10), Integer.valueOf(100), false),
    /**
     * Date keys (type 5) have a null default, which defaultText turns into "", so getDateTime
     * parses an empty string until a timestamp is stored.
     */
    LAST_ARCHIVE_TIME("lastArchiveTime", 5, null, 1, 1, R.string.lbl_lastArchiveTime, null, null, false),
    /**
     * The default -1 comes back from getLong as -1 through the text "-1", because Long.parseLong
     * accepts the sign.
     */
    LAST_CLOSING_ID("lastClosingID", 6, Long.valueOf(-1L), 1, 1, R.string.lbl_lastClosingID, null, null, false),
    LAST_CLOSING_RUN_ID("lastClosingRunID", 6, Long.valueOf(-1L), 1, 1, R.string.lbl_lastClosingRunID, null, null, false),
    LAST_DALDAFEN_ID("daldaFenIDLast", 6, Long.valueOf(-1L), 1, 1, R.string.lbl_daldaFenIDLast, null, null, false),
    LAST_LICENSE_CHECK("lastLicenseCheck", 5, null, 1, 1, R.string.lbl_lastLicenseCheck, null, null, true),
    LAST_RECORD_ID("lastRecordID", 6, Long.valueOf(-1L), 1, 1, R.string.lbl_lastRecordID, null, null, false),
    LAYOUT_MODE("layoutMode", 2, Integer.valueOf(0), 4, 1, R.string.lbl_layoutMode, null, null, false),
    LICENSE_DATA("licenseData", 1, "", 1, 1, R.string.lbl_licenseData, null, null, true),
    LICENSE_DATA_CHK("licenseDataChk", 1, "", 1, 1, R.string.lbl_licenseDataChk, null, null, true),
    LICENSE_LAST_CHECK("licenseLastCheck", 5, null, 1, 1, R.string.lbl_licenseLastCheck, null, null, true),
    LICENSE_SERVER_BASEURL("licenseServerBaseURL", 1, "", 4, 1, R.string.lbl_licenseServerBaseURL, null, null, false),
    LOCK_PASSWORD("lockPassword", 1, "", 4, 1, R.string.lbl_lockPassword, null, null, false),
    MANUALLY_CLOSE_CASH_CALC("manuallyCloseCashCalc", 4, Boolean.FALSE, 4, 1, R.string.lbl_manuallyCloseCashCalc, null, null, false),
    MAX_RESULTS("maxResults", 2, Integer.valueOf(100), 4, 1, R.string.lbl_maxResults, null, null, false),
    MAX_RESULTS_STEP("maxResultsStep", 2, Integer.valueOf(100), 4, 1, R.string.lbl_maxResultsStep, null, null, false),
    NFCSENSOR_DRIVER_ADDRESS("nfcSensorDriverAddress", 1, "", 4, 1, R.string.lbl_nfcSensorDriverAddress, null, null, false),
    NFCSENSOR_DRIVER_TYPE("nfcSensorDriverType", 1, "", 4, 1, R.string.lbl_nfcSensorDriverType, null, null, false),
    NOTIFICATION_SOUND_ENABLED("notificationSoundEnabled", 4, Boolean.TRUE, 4, 1, R.string.lbl_notificationSoundEnabled, null, null, false),
    /**
     * 999999999 is below Integer.MAX_VALUE, so getInt returns the same number that getLong does.
     */
    NUMBER_RANGE_MAX_ID("numberRangeMax", 6, Long.valueOf(999999999L), 1, 1, R.string.lbl_numberRangeMax, null, null, false),
    NUMBER_RANGE_MIN_ID("numberRangeMin", 6, Long.valueOf(1L), 1, 1, R.string.lbl_numberRangeMin, null, null, false),
    OPEN_RECEIPTS_ONLY("openReceiptsOnly", 4, Boolean.FALSE, 1, 1, R.string.lbl_openReceiptsOnly, null, null, false),
    PAYMENT_BOOKING_TEMPLATES("paymentBookingTemplates", 1, "", 1, 4, R.string.lbl_paymentBookingTemplates, null, null, false),
    PAYMENT_METHODS("paymentMethods", 1, "", 1, 4, R.string.lbl_paymentMethods, null, null, false),
    PAYMENT_PROCESS_MODE("paymentProcessMode", 2, Integer.valueOf(0), 4, 1, R.string.lbl_paymentProcessMode, null, null, false),
    PRINTER_LOGO_FILEPATH("printerLogoFilePath", 1, "", 4, 1, R.string.lbl_printerLogoFilePath, null, null, false),
    PRODUCT_BOOKING_FOCUS("productBookingFocus", 2, Integer.valueOf(0), 4, 1, R.string.lbl_productBookingFocus, null, null, false),
    PRODUCT_BUTTON_CORNER_RADIUS("productButtonCornerRadius", 2, Integer.valueOf(8), 4, 1, R.string.lbl_productButtonCornerRadius, Integer.valueOf(0), Integer.valueOf(100), false),
    PRODUCT_BUTTON_FONT_SIZE("productButtonFontSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_productButtonFontSize, Integer.valueOf(6), Integer.valueOf(60), false),
    PRODUCT_BUTTON_HEIGHT("productButtonHeight", 2, Integer.valueOf(80), 4, 1, R.string.lbl_productButtonHeight, Integer.valueOf(20), Integer.valueOf(400), false),
    PRODUCT_BUTTON_SIZE("productButtonSize", 2, Integer.valueOf(120), 4, 1, R.string.lbl_productButtonSize, Integer.valueOf(20), Integer.valueOf(600), false),
    PRODUCT_BUTTON_STYLE("productButtonStyle", 1, "", 4, 1, R.string.lbl_productButtonStyle, null, null, false),
    PRODUCT_BUTTON_TEXT_SIZE("productButtonTextSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_productButtonTextSize, Integer.valueOf(6), Integer.valueOf(60), false),
    PRODUCT_BUTTON_TRANSPARENCY("productButtonTransparency", 2, Integer.valueOf(0), 4, 1, R.string.lbl_productButtonTransparency, Integer.valueOf(0), Integer.valueOf(100), false),
    PRODUCT_IMAGE_TRANSPARENCY("productImageTransparency", 2, Integer.valueOf(0), 4, 1, R.string.lbl_productImageTransparency, Integer.valueOf(0), Integer.valueOf(100), false),
    PRODUCT_INFO_PRINT_TEMPLATE("productInfoPrintTemplate", 1, "", 4, 1, R.string.lbl_productInfoPrintTemplate, null, null, false),
    PRODUCT_PRICE_LEVEL1("productPriceLevel1", 1, "", 4, 4, R.string.lbl_productPriceLevel1, null, null, false),
    PRODUCT_PRICE_LEVEL2("productPriceLevel2", 1, "", 4, 4, R.string.lbl_productPriceLevel2, null, null, false),
    PRODUCT_PRICE_LEVEL3("productPriceLevel3", 1, "", 4, 4, R.string.lbl_productPriceLevel3, null, null, false),
    PRODUCT_PRICE_LEVEL4("productPriceLevel4", 1, "", 4, 4, R.string.lbl_productPriceLevel4, null, null, false),
    PRODUCT_PRICE_LEVEL_MODE("productPriceLevelMode", 2, Integer.valueOf(0), 4, 4, R.string.lbl_productPriceLevelMode, null, null, false),
    PRODUCT_RATING_TYPE("productRatingType", 2, Integer.valueOf(0), 4, 1, R.string.lbl_productRatingType, null, null, false),
    PRODUCT_VARIANT_BUTTON_FONT_SIZE("productVariantButtonFontSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_productVariantButtonFontSize, Integer.valueOf(6), Integer.valueOf(60), false),
    PRODUCT_VARIANT_BUTTON_HEIGHT("productVariantButtonHeight", 2, Integer.valueOf(80), 4, 1, R.string.lbl_productVariantButtonHeight, Integer.valueOf(20), Integer.valueOf(400), false),
    PRODUCT_VARIANT_BUTTON_WIDTH("productVariantButtonWidth", 2, Integer.valueOf(120), 4, 1, R.string.lbl_productVariantButtonWidth, Integer.valueOf(20), Integer.valueOf(600), false),
    PRODUCT_VARIANT_FONT_SIZE("productVariantFontSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_productVariantFontSize, Integer.valueOf(6), Integer.valueOf(60), false),
    QUICK_USER_SWITCH("quickUserSwitch", 4, Boolean.FALSE, 4, 1, R.string.lbl_quickUserSwitch, null, null, false),
    RATING_MODE("ratingMode", 2, Integer.valueOf(0), 4, 1, R.string.lbl_ratingMode, null, null, false),
    RECEIPTEDIT_PASSWORD("receiptEditPassword", 1, "", 4, 1, R.string.lbl_receiptEditPassword, null, null, false),
    RECEIPTS_FILTER_OPTION("receiptsFilterOption", 1, "", 4, 1, R.string.lbl_receiptsFilterOption, null, null, false),
    RECEIPT_AGE_HINT_MINUTES("receiptAgeHintMinutes", 2, Integer.valueOf(15), 4, 1, R.string.lbl_receiptAgeHintMinutes, null, null, false),
    RECEIPT_AGE_ORANGE_MINUTES("receiptAgeOrangeMinutes", 2, Integer.valueOf(30), 4, 1, R.string.lbl_receiptAgeOrangeMinutes, null, null, false),
    RECEIPT_AGE_RED_MINUTES("receiptAgeRedMinutes", 2, Integer.valueOf(60), 4, 1, R.string.lbl_receiptAgeRedMinutes, null, null, false),
    RECEIPT_AGE_WARNING_MINUTES("receiptAgeWarningMinutes", 2, Integer.valueOf(30), 4, 1, R.string.lbl_receiptAgeWarningMinutes, null, null, false),
    RECEIPT_FONT_SIZE("receiptFontSize", 2, Integer.valueOf(16), 4, 1, R.string.lbl_receiptFontSize, Integer.valueOf(8), Integer.valueOf(40), false),
    RECEIPT_ID_NEXT("receiptIDNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_receiptIDNext, null, null, false),
    RECEIPT_LAST_SIGNATURE("receiptLastSignature", 1, "", 1, 1, R.string.lbl_receiptLastSignature, null, null, false),
    RECEIPT_LIST_POS_PREVIEW("receiptListPosPreview", 2, Integer.valueOf(3), 4, 1, R.string.lbl_receiptListPosPreview, null, null, false),
    RECEIPT_NUMBER_FORMATTING("receiptNumberFormatting", 1, "000000", 4, 1, R.string.lbl_receiptNumberFormatting, null, null, false),
    RECEIPT_NUMBER_HANDLING("receiptNumberHandling", 2, Integer.valueOf(0), 4, 1, R.string.lbl_receiptNumberHandling, null, null, false),
    RECEIPT_NUMBER_NEXT("receiptNumberNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_receiptNumberNext, null, null, false),
    RECEIPT_NUMBER_NEXT_SIGN("receiptNumberNextSign", 6, Long.valueOf(1L), 1, 1, R.string.lbl_receiptNumberNextSign, null, null, false),
    RECEIPT_POS_PREVIEW_LINES("receiptPosPreviewLines", 2, Integer.valueOf(3), 4, 1, R.string.lbl_receiptPosPreviewLines, Integer.valueOf(0), Integer.valueOf(20), false),
    RECEIPT_WIDTH("receiptWidth", 2, Integer.valueOf(400), 4, 1, R.string.lbl_receiptWidth, Integer.valueOf(100), Integer.valueOf(2000), false),
    RESET_AFTER_IMPORT("resetAfterImport", 6, Long.valueOf(0L), 1, 1, R.string.lbl_resetAfterImport, null, null, false),
    SCALE_DISPLAY_MODE("scaleDisplayMode", 2, Integer.valueOf(0), 4, 1, R.string.lbl_scaleDisplayMode, null, null, false),
    SCALE_DRIVER_ADDRESS("scaleDriverAddress", 1, "", 4, 1, R.string.lbl_scaleDriverAddress, null, null, false),
    SCALE_DRIVER_TYPE("scaleDriverType", 1, "", 4, 1, R.string.lbl_scaleDriverType, null, null, false),
    SCALE_FIX_TARE_CONFIG("scaleFixTareConfig", 1, "", 4, 1, R.string.lbl_scaleFixTareConfig, null, null, false),
    SCALE_MANUAL_TARE_ENABLED("scaleManualTareEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_scaleManualTareEnabled, null, null, false),
    SCALE_RESET_TARE_ENABLED("scaleResetTareEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_scaleResetTareEnabled, null, null, false),
    SCALE_SET_TARE_ENABLED("scaleSetTareEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_scaleSetTareEnabled, null, null, false),
    SEARCH_BY_PRODUCT_MEMOTEXT("searchByProductMemoText", 4, Boolean.FALSE, 4, 1, R.string.lbl_searchByProductMemoText, null, null, false),
    SEARCH_BY_PRODUCT_NUMBER("searchByProductNumber", 4, Boolean.TRUE, 4, 1, R.string.lbl_searchByProductNumber, null, null, false),
    SEARCH_BY_PRODUCT_NUMBER_EXACTLY("searchByProductNumberExactly", 4, Boolean.FALSE, 4, 1, R.string.lbl_searchByProductNumberExactly, null, null, false),
    SEARCH_BY_PRODUCT_SALESPRICE("searchByProductSalesPrice", 4, Boolean.FALSE, 4, 1, R.string.lbl_searchByProductSalesPrice, null, null, false),
    SEARCH_BY_PRODUCT_TEXTLONG("searchByProductTextLong", 4, Boolean.TRUE, 4, 1, R.string.lbl_searchByProductTextLong, null, null, false),
    SEARCH_BY_PRODUCT_TEXTSHORT("searchByProductTextShort", 4, Boolean.TRUE, 4, 1, R.string.lbl_searchByProductTextShort, null, null, false),
    SECRET_AES_KEY_BASE64("secretAESKeyBase64", 1, "", 1, 1, R.string.lbl_secretAESKeyBase64, null, null, true),
    SECURITY_HANDLING("securityHandling", 2, Integer.valueOf(0), 4, 1, R.string.lbl_securityHandling, null, null, false),
    SELECTED_DATE_INTERVAL("selectedDateInterval", 1, "", 1, 1, R.string.lbl_selectedDateInterval, null, null, false),
    SELECTED_EXPORT_DIR("selectedExportDir", 1, "", 1, 1, R.string.lbl_selectedExportDir, null, null, false),
    SELECTED_EXPORT_FILETYPE("selectedExportFileType", 1, "EXCEL", 4, 1, R.string.lbl_selectedExportFileType, null, null, false),
    SELECTED_EXPORT_TARGET("selectedExportTarget", 2, Integer.valueOf(0), 1, 1, R.string.lbl_selectedExportTarget, null, null, false),
    SELECTED_IMAGE_DIR("selectedImageDir", 1, "", 1, 1, R.string.lbl_selectedImageDir, null, null, false),
    SELECTED_IMPORT_DIR("selectedImportDir", 1, "", 1, 1, R.string.lbl_selectedImportDir, null, null, false),
    SELECTED_IMPORT_FILETYPE("selectedImportFileType", 1, "EXCEL", 4, 1, R.string.lbl_selectedImportFileType, null, null, false),
    SELECTED_RECEIPT_SEND_CONFIG("selectedReceiptSendConfig", 1, "", 1, 1, R.string.lbl_selectedReceiptSendConfig, null, null, false),
    SERVICE_ACCOUNT_NAME("srvAccountName", 1, "", 4, 1, R.string.lbl_srvAccountName, null, null, false),
    SERVICE_ACCOUNT_PASSWD("srvAccountPasswd", 1, "", 1, 1, R.string.lbl_srvAccountPasswd, null, null, false),
    SERVICE_ARCHIVE_ENABLED("srvArchiveEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvArchiveEnabled, null, null, false),
    SERVICE_ARCHIVE_LAST_RUN("srvArchiveLastRun", 5, null, 1, 1, R.string.lbl_srvArchiveLastRun, null, null, false),
    SERVICE_ARCHIVE_RETENTIONTIME("srvArchiveRetentionTime", 2, Integer.valueOf(90), 4, 1, R.string.lbl_srvArchiveRetentionTime, null, null, false),
    SERVICE_ARCHIVE_RETENTION_DAYS("srvArchiveRetentionDays", 2, Integer.valueOf(90), 4, 1, R.string.lbl_srvArchiveRetentionDays, null, null, false),
    SERVICE_DIGITAL_RECEIPTS_ARCHIVE_KEY("srvDigitalReceiptsArchiveKey", 1, "", 1, 1, R.string.lbl_srvDigitalReceiptsArchiveKey, null, null, false),
    SERVICE_SERVER_BASEURL("srvServerBaseURL", 1, "", 4, 1, R.string.lbl_srvServerBaseURL, null, null, false),
    SERVICE_SERVER_TIMEOUT("srvServerTimeout", 2, Integer.valueOf(30), 4, 1, R.string.lbl_srvServerTimeout, null, null, false),
    SERVICE_SYNC_DIR_ADDITIONAL("srvSyncDirAdditional", 1, "", 4, 1, R.string.lbl_srvSyncDirAdditional, null, null, false),
    SERVICE_SYNC_DIR_CUSTOMERS("srvSyncDirCustomers", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncDirCustomers, null, null, false),
    SERVICE_SYNC_DIR_FAVORITES("srvSyncDirFavorites", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncDirFavorites, null, null, false),
    SERVICE_SYNC_DIR_PRODUCTS("srvSyncDirProducts", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncDirProducts, null, null, false),
    SERVICE_SYNC_DIR_PROTOCOL("srvSyncDirProtocol", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncDirProtocol, null, null, false),
    SERVICE_SYNC_DIR_RECEIPTS("srvSyncDirReceipts", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncDirReceipts, null, null, false),
    SERVICE_SYNC_DIR_USERS("srvSyncDirUsers", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncDirUsers, null, null, false),
    SERVICE_SYNC_ENABLED("srvSyncEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncEnabled, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_AUTO_PAYMENT_ENABLED("srvSyncExternalOrdersAutoPaymentEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncExternalOrdersAutoPaymentEnabled, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_AUTO_PAY_ENABLED("srvSyncExternalOrdersAutoPayEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncExternalOrdersAutoPayEnabled, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_DELIVERY_TIME("srvSyncExternalOrdersDeliveryTime", 2, Integer.valueOf(30), 4, 1, R.string.lbl_srvSyncExternalOrdersDeliveryTime, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_ENABLED("srvSyncExternalOrdersEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncExternalOrdersEnabled, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_NOTIFICATIONS_ENABLED("srvSyncExternalOrdersNotificationsEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncExternalOrdersNotificationsEnabled, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_PICKUP_TIME("srvSyncExternalOrdersPickupTime", 2, Integer.valueOf(15), 4, 1, R.string.lbl_srvSyncExternalOrdersPickupTime, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_PREVIEW_PRINT_ENABLED("srvSyncExternalOrdersPreviewPrintEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncExternalOrdersPreviewPrintEnabled, null, null, false),
    SERVICE_SYNC_EXTERNAL_ORDERS_VOUCHER_PRINT_ENABLED("srvSyncExternalOrdersVoucherPrintEnabled", 4, Boolean.FALSE, 4, 1, R.string.lbl_srvSyncExternalOrdersVoucherPrintEnabled, null, null, false),
    SERVICE_SYNC_GRANTLOCK_ENTITYTYPES("srvSyncGrantLockEntityTypes", 1, "", 4, 1, R.string.lbl_srvSyncGrantLockEntityTypes, null, null, false),
    SERVICE_SYNC_INTERVAL_IDLE_CYCLES("srvSyncIntervalIdleCycles", 2, Integer.valueOf(10), 4, 1, R.string.lbl_srvSyncIntervalIdleCycles, null, null, false),
    SERVICE_SYNC_INTERVAL_SECS("srvSyncIntervalSecs", 2, Integer.valueOf(60), 4, 1, R.string.lbl_srvSyncIntervalSecs, null, null, false),
    SERVICE_SYNC_LAST_SYNC_ATTEMPT_TIMESTAMP("srvSyncLastSyncAttemptTimestamp", 5, null, 1, 1, R.string.lbl_srvSyncLastSyncAttemptTimestamp, null, null, false),
    SERVICE_SYNC_LAST_SYNC_SERVER("srvSyncLastSyncServer", 1, "", 1, 1, R.string.lbl_srvSyncLastSyncServer, null, null, false),
    SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP("srvSyncLastSyncSuccessTimestamp", 5, null, 1, 1, R.string.lbl_srvSyncLastSyncSuccessTimestamp, null, null, false),
    SERVICE_SYNC_MODE("srvSyncMode", 2, Integer.valueOf(0), 4, 1, R.string.lbl_srvSyncMode, null, null, false),
    SERVICE_SYNC_TIMEOUT_SECS("srvSyncTimeoutSecs", 2, Integer.valueOf(30), 4, 1, R.string.lbl_srvSyncTimeoutSecs, null, null, false),
    SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS("srvSystemClockSyncIntervalSecs", 2, Integer.valueOf(3600), 4, 1, R.string.lbl_srvSystemClockSyncIntervalSecs, null, null, false),
    SERVICE_TIMEOUT("srvTimeout", 2, Integer.valueOf(30), 4, 1, R.string.lbl_srvTimeout, null, null, false),
    SETTINGS_PASSWORD("settingsPassword", 1, "", 4, 1, R.string.lbl_settingsPassword, null, null, false),
    SHOW_ALL_RECEIPTS("showAllReceipts", 4, Boolean.FALSE, 1, 1, R.string.lbl_showAllReceipts, null, null, false),
    SHOW_BY_PRODUCT_GROUPS("showByProductGroups", 4, Boolean.TRUE, 4, 1, R.string.lbl_showByProductGroups, null, null, false),
    SHOW_CUSTOMER_IMAGE("showCustomerImage", 4, Boolean.TRUE, 4, 1, R.string.lbl_showCustomerImage, null, null, false),
    /**
     * The name is one of the three exact names the constructor marks perUser, so this key keeps
     * one value per user id in userValues.
     */
    SHOW_MY_RECEIPTS_ONLY("showMyReceiptsOnly", 4, Boolean.FALSE, 1, 1, R.string.lbl_showMyReceiptsOnly, null, null, false),
    SHOW_POSITION_QUANTITY_BUTTONS("showPositionQuantityButtons", 4, Boolean.FALSE, 4, 1, R.string.lbl_showPositionQuantityButtons, null, null, false),
    SHOW_PRODUCT_BALANCE("showProductBalance", 4, Boolean.FALSE, 4, 1, R.string.lbl_showProductBalance, null, null, false),
    SHOW_PRODUCT_IMAGE("showProductImage", 4, Boolean.TRUE, 4, 1, R.string.lbl_showProductImage, null, null, false),
    SHOW_PRODUCT_NUMBER("showProductNumber", 4, Boolean.FALSE, 4, 1, R.string.lbl_showProductNumber, null, null, false),
    SHOW_PRODUCT_PRICE("showProductPrice", 4, Boolean.TRUE, 4, 1, R.string.lbl_showProductPrice, null, null, false),
    SHOW_PRODUCT_PRICES("showProductPrices", 4, Boolean.TRUE, 4, 1, R.string.lbl_showProductPrices, null, null, false),
    SHOW_PRODUCT_PRICE_LEVEL("showProductPriceLevel", 4, Boolean.FALSE, 4, 1, R.string.lbl_showProductPriceLevel, null, null, false),
    SHOW_PRODUCT_TEXT("showProductText", 4, Boolean.TRUE, 4, 1, R.string.lbl_showProductText, null, null, false),
    SHOW_PRODUCT_VARIANT_PRICE("showProductVariantPrice", 4, Boolean.TRUE, 4, 1, R.string.lbl_showProductVariantPrice, null, null, false),
    /**
     * Every name starting with "showReceipt" is perUser, so this key and the next four keep their
     * values per user as a JSON object.
     */
    SHOW_RECEIPT_CASHBOX_FILTER("showReceiptCashBoxFilter", 1, "", 1, 1, R.string.lbl_showReceiptCashBoxFilter, null, null, false),
    SHOW_RECEIPT_DATETIME_FILTER("showReceiptDateTimeFilter", 2, Integer.valueOf(0), 1, 1, R.string.lbl_showReceiptDateTimeFilter, null, null, false),
    SHOW_RECEIPT_ORDER("showReceiptOrder", 2, Integer.valueOf(0), 1, 1, R.string.lbl_showReceiptOrder, null, null, false),
    SHOW_RECEIPT_ORDER_DIR("showReceiptOrderDir", 2, Integer.valueOf(0), 1, 1, R.string.lbl_showReceiptOrderDir, null, null, false),
    SHOW_RECEIPT_STATUS("showReceiptStatus", 2, Integer.valueOf(0), 1, 1, R.string.lbl_showReceiptStatus, null, null, false),
    SMARTCARD_ADDRESS("smartcardAddress", 1, "", 4, 1, R.string.lbl_smartcardAddress, null, null, false),
    SMARTCARD_DRIVER("smartcardDriver", 1, "", 4, 1, R.string.lbl_smartcardDriver, null, null, false),
    SMARTCARD_PIN("smartcardPin", 1, "", 1, 1, R.string.lbl_smartcardPin, null, null, false),
    SMARTCARD_PUK("smartcardPuk", 1, "", 1, 1, R.string.lbl_smartcardPuk, null, null, false),
    SOUND_VOLUME_TTS("soundVolumeTTS", 2, Integer.valueOf(80), 4, 1, R.string.lbl_soundVolumeTTS, Integer.valueOf(0), Integer.valueOf(100), false),
    STATISTICS_PASSWORD("statisticsPassword", 1, "", 4, 1, R.string.lbl_statisticsPassword, null, null, false),
    SUPPORTEMAIL_SERVER_BASEURL("supportEmailServerBaseURL", 1, "", 4, 1, R.string.lbl_supportEmailServerBaseURL, null, null, false),
    TAX_ALTERNATIVE_HANDLING("taxAlternativeHandling", 2, Integer.valueOf(0), 4, 4, R.string.lbl_taxAlternativeHandling, null, null, false),
    TAX_ALTERNATIVE_LABEL1("taxAlternativeLabel1", 1, "", 4, 4, R.string.lbl_taxAlternativeLabel1, null, null, false),
    TAX_ALTERNATIVE_LABEL2("taxAlternativeLabel2", 1, "", 4, 4, R.string.lbl_taxAlternativeLabel2, null, null, false),
    TAX_HANDLING("taxHandling", 2, Integer.valueOf(0), 4, 4, R.string.lbl_taxHandling, null, null, false),
    /**
     * The stored text is returned as is; getValues splits on commas only, so the default "19;7;0"
     * comes back as one entry.
     */
    TAX_PERCENTAGES("taxPercentages", 1, "19;7;0", 4, 4, R.string.lbl_taxPercentages, null, null, false),
    TEXT_STRINGS("textStrings", 1, "", 1, 1, R.string.lbl_textStrings, null, null, true),
    TIMERECORDTASK_ID_NEXT("timeRecordTaskIDNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_timeRecordTaskIDNext, null, null, false),
    TIMERECORD_ID_NEXT("timeRecordIDNext", 6, Long.valueOf(1L), 1, 1, R.string.lbl_timeRecordIDNext, null, null, false),
    TORRATEC_DRIVER_ADDRESS("torraTecDriverAddress", 1, "", 4, 1, R.string.lbl_torraTecDriverAddress, null, null, false),
    TORRATEC_DRIVER_TYPE("torraTecDriverType", 1, "", 4, 1, R.string.lbl_torraTecDriverType, null, null, false),
    TRANSPARENCY("transparency", 2, Integer.valueOf(0), 4, 1, R.string.lbl_transparency, Integer.valueOf(0), Integer.valueOf(100), false),
    TRUSTED_SERVER_CERTIFICATES("trustedServerCertificates", 1, "", 1, 1, R.string.lbl_trustedServerCertificates, null, null, true),
    /**
     * The only double key (type 3) shown; its default Double 0.0 becomes the text "0.0", which
     * getDouble parses to 0.0 and getLong reaches through the Double fallback as 0.
     */
    TURNOVER_CASH_SUM_SIGN("turnoverCashSumSign", 3, Double.valueOf(0.0), 1, 1, R.string.lbl_turnoverCashSumSign, null, null, false),
    USER_ID_RANGE_MIN("userIDRangeMin", 6, Long.valueOf(1L), 1, 1, R.string.lbl_userIDRangeMin, null, null, false),
    WAREHOUSE_DEFAULT_ID("warehouseDefaultID", 6, Long.valueOf(-1L), 4, 1, R.string.lbl_warehouseDefaultID, null, null, false);

    /** The columns of the Settings table, as the service sync reads them. */
    public static final String[] COLUMNS = {"Name", "Value", "ChangedDateTimeUTC", "IsChangedLocally"};

    /**
     * One monitor guards loading, saving and every value of all keys together; Java monitors are
     * reentrant, so methods that already hold it may call ensureLoaded and getString.
     */
    private static final Object lock = new Object();
    /**
     * Set only at the end of a successful loadAll; if the query throws, it stays false and the
     * next access tries to load again.
     */
    private static boolean loaded = false;

    /**
     * The row name in the Settings table, which fromName matches case-sensitively; it differs from
     * the constant name, e.g. CASHBOX_ID is stored as "cashBoxID".
     */
    public final String name;
    /**
     * valueType, scope and syncDirection use the codes listed in the enum's doc comment; within
     * this enum they are only copied into type and access, not used to parse.
     */
    public final int valueType;
    public final Object defaultValue;
    public final int scope;
    public final int syncDirection;
    public final int labelResId;
    /**
     * Bounds are null for keys without limits; getMax turns a null maxValue into
     * Integer.MAX_VALUE.
     */
    public final Integer minValue;
    public final Integer maxValue;
    public final boolean readOnly;
    /** Same as valueType and scope, under the names the plugin API and the export use. */
    public final int type;
    public final int access;
    public final String keyName;
    /** A per-user key keeps one value per user id, as a JSON object in userValues. */
    public final boolean perUser;
    /**
     * Starts as "{}" so that a per-user key whose row is missing or empty parses as an empty JSON
     * object; loadAll and setString keep it in step with value for perUser keys.
     */
    public String userValues = "{}";

    /**
     * Null means the table has no row for this key and the default applies; an empty string is a
     * stored value and does not fall back to the default.
     */
    private String value;
    /**
     * True while value holds text that saveAll still has to write; setString sets it, and every
     * write or reload clears it.
     */
    private boolean dirty;
    /**
     * Listeners added with addListener or addAction; notifyObservers and notifyChanged run them.
     */
    private final List<Action> observers = new ArrayList<>();
    /**
     * Listeners added with addChangeListener; fireValueChanged runs only these, and only when the
     * old and new text differ.
     */
    private final List<Action> changeListeners = new ArrayList<>();

    /**
     * Each constant copies its arguments into the aliased fields as well, so type equals
     * valueType, access equals scope and keyName equals name.
     */
    SettingKey(String name, int valueType, Object defaultValue, int scope, int syncDirection, int labelResId,
               Integer minValue, Integer maxValue, boolean readOnly) {
        this.name = name;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.scope = scope;
        this.syncDirection = syncDirection;
        this.labelResId = labelResId;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.readOnly = readOnly;
        this.type = valueType;
        this.access = scope;
        this.keyName = name;
        // Example: "showReceiptOrder" matches the prefix and "showAllReceipts" matches exactly, so
        // both are perUser, while "showProductImage" is not.
        this.perUser = name.startsWith("showReceipt") || name.equals("showMyReceiptsOnly")
                || name.equals("showAllReceipts") || name.equals("openReceiptsOnly");
    }

    // ---------------------------------------------------------------- lookup

    /** The key stored under the given Settings name, or null. */
    public static SettingKey fromName(String name) {
        // A null name has no key; the check also keeps the equals call below from running with a
        // null argument, which would match nothing anyway.
        if (name == null) {
            return null;
        }
        // A linear search over all constants; names are unique, so the first match is the only
        // one.
        for (SettingKey key : values()) {
            if (key.name.equals(name)) {
                return key;
            }
        }
        return null;
    }

    /** Like fromName, but also accepts the constant's own name. */
    public static SettingKey findByName(String name) {
        SettingKey key = fromName(name);
        // The fallback runs only when the Settings name did not match. Example: "cashBoxName" is
        // found by fromName, while "cashbox_name" fails there and then matches the constant
        // CASHBOX_NAME ignoring case.
        if (key == null && name != null) {
            for (SettingKey k : values()) {
                if (k.name().equalsIgnoreCase(name)) {
                    return k;
                }
            }
        }
        return key;
    }

    // ---------------------------------------------------------------- loading and saving

    private static void ensureLoaded() {
        // Every public reader and writer comes here while already holding lock, so two threads
        // cannot both run loadAll on first use.
        synchronized (lock) {
            if (!loaded) {
                loadAll();
            }
        }
    }

    private static void loadAll() {
        // Clears all keys first, so a key whose row has been deleted since the last load returns
        // to its default instead of keeping an old value.
        for (SettingKey key : values()) {
            key.value = null;
            key.dirty = false;
        }
        SQLiteDatabase db = CashboxDbHelper.getDatabase();
        // Reads all rows in one query; rows whose name matches no key are skipped, and if a name
        // occurs twice the later row wins.
        Cursor cursor = db.rawQuery("SELECT Name, Value FROM Settings", null);
        try {
            while (cursor.moveToNext()) {
                SettingKey key = fromName(cursor.getString(0));
                if (key != null) {
                    // A NULL Value column is kept as "" rather than null, so the key counts as
                    // stored and getString does not fall back to the default.
                    key.value = cursor.isNull(1) ? "" : cursor.getString(1);
                }
            }
            // Per-user keys take their JSON text from the loaded value, and an absent or empty row
            // becomes "{}" so that userObject always gets a parsable object.
            for (SettingKey key : values()) {
                if (key.perUser) {
                    key.userValues = key.value == null || key.value.isEmpty() ? "{}" : key.value;
                }
            }
        } finally {
            cursor.close();
        }
        // Marked loaded only after the cursor has been read and closed without an exception.
        loaded = true;
    }

    /** Writes every changed value to the Settings table. */
    public static void saveAll() {
        synchronized (lock) {
            // Before the first load no key can be dirty, because every setter calls ensureLoaded
            // first, so there is nothing to write.
            if (!loaded) {
                return;
            }
            SQLiteDatabase db = null;
            for (SettingKey key : values()) {
                if (key.dirty) {
                    // The database is fetched only once a dirty key is found, so a saveAll with
                    // nothing changed does not touch it.
                    if (db == null) {
                        db = CashboxDbHelper.getDatabase();
                    }
                    // For a dirty key, value was set by setString and is not null, so getString
                    // returns that text rather than the default; the lock is reentrant, so the
                    // nested call does not block.
                    write(db, key.name, key.getString());
                    // Cleared after each row, so if a write throws, the keys that were already
                    // written stay clean and the rest stay dirty for a later saveAll.
                    key.dirty = false;
                }
            }
        }
    }

    /** Writes one row, marked as changed locally so that the service sync sends it. */
    private static void write(SQLiteDatabase db, String name, String text) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Value", text);
        // The change time is taken from SystemClock2 in UTC, not from the local clock, and
        // formatted by Utility.
        values.put("ChangedDateTimeUTC", Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()));
        // The same marker that getBoolean reads as true; the Settings columns in COLUMNS include
        // this flag for the service sync.
        values.put("IsChangedLocally", -1);
        db.insertWithOnConflict("Settings", null, values, 5); // 5: replace an existing row
    }

    /**
     * save, saveSettings, commit and persist are all the same call as saveAll.
     */
    public static void save() {
        saveAll();
    }

    public static void saveSettings() {
        saveAll();
    }

    public static void commit() {
        saveAll();
    }

    public static void persist() {
        saveAll();
    }

    /** Drops unsaved values and reads all keys again from the Settings table. */
    public static void reloadAll() {
        synchronized (lock) {
            // loadAll resets every key's value and dirty flag, so values set without save are lost
            // here.
            loadAll();
        }
        // Runs outside the lock and for every key, changed or not, running first the change
        // listeners and then the observers of each.
        for (SettingKey key : values()) {
            key.notifyChanged();
        }
    }

    public static void reload() {
        reloadAll();
    }

    // ---------------------------------------------------------------- listeners

    public void addListener(Action listener) {
        synchronized (observers) {
            // Adding the same listener twice has no effect; contains compares with equals.
            if (!observers.contains(listener)) {
                observers.add(listener);
            }
        }
    }

    public void removeListener(Action listener) {
        synchronized (observers) {
            // Removing a listener that was never added leaves the list unchanged.
            observers.remove(listener);
        }
    }

    public void addAction(Action listener) {
        addListener(listener);
    }

    public void addChangeListener(Action listener) {
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    public void removeChangeListener(Action listener) {
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }

    private static void run(List<Action> list) {
        Action[] copy;
        synchronized (list) {
            // Works on a copy taken under the list's monitor, so a listener may add or remove
            // listeners while the list runs without a ConcurrentModificationException.
            copy = list.toArray(new Action[0]);
        }
        for (Action listener : copy) {
            // Listeners run in the order they were added; an exception from one propagates and the
            // rest of the copy does not run.
            listener.perform();
        }
    }

    /** Tells the change listeners, when the value went from oldValue to another one. */
    public void fireValueChanged(String oldValue, String newValue) {
        // Compares null-safely. Example: old "0", new "1" runs the change listeners; old null, new
        // null runs nothing; old null, new "" counts as a change.
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
            run(changeListeners);
        }
    }

    /** Tells the listeners added with addListener or addAction. */
    public void notifyObservers() {
        run(observers);
    }

    /** Runs every listener of this key. */
    public void notifyChanged() {
        // Change listeners run before the observers; unlike fireValueChanged, there is no
        // comparison here.
        run(changeListeners);
        run(observers);
    }

    // ---------------------------------------------------------------- reset

    /** Deletes the stored row, so the key yields its default value again. */
    public void resetValue() {
        synchronized (lock) {
            // Loading first means the in-memory state is read before the row goes, so the null
            // assigned below is not replaced by a later first load.
            ensureLoaded();
            // Deletes the row directly instead of marking the key dirty; no listener runs, even
            // though getString may now return a different text.
            CashboxDbHelper.getDatabase().delete("Settings", "Name=?", new String[]{name});
            // Null makes getString return defaultText again; for a perUser key, userValues keeps
            // its last text until the next load.
            value = null;
            dirty = false;
        }
    }

    /** Drops a value that was set but not saved, and reads the stored one again. */
    public void resetState() {
        synchronized (lock) {
            // Before the first load nothing can have been set, and the next access reads the table
            // anyway.
            if (!loaded) {
                return;
            }
            Cursor cursor = CashboxDbHelper.getDatabase().rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{name});
            try {
                // Three outcomes: no row gives null and thus the default, a NULL column gives "",
                // and otherwise the stored text.
                value = cursor.moveToFirst() ? (cursor.isNull(0) ? "" : cursor.getString(0)) : null;
            } finally {
                cursor.close();
            }
            dirty = false;
        }
    }

    // ---------------------------------------------------------------- reading

    private String defaultText() {
        // Date keys have a null default, so their default text is "".
        if (defaultValue == null) {
            return "";
        }
        // Flags default to "1" or "0", the same text that setBoolean writes, so getBoolean reads a
        // default and a saved value alike.
        if (defaultValue instanceof Boolean) {
            return ((Boolean) defaultValue) ? "1" : "0";
        }
        return String.valueOf(defaultValue);
    }

    /** The value as text; the default value while the key has no row. */
    public String getString() {
        synchronized (lock) {
            ensureLoaded();
            // Only a null value falls back to the default; an empty stored string is returned as
            // "".
            return value != null ? value : defaultText();
        }
    }

    /**
     * getValue, getStringValue, stringValue, get, n, getKey and getName all return getString, the
     * stored value and not the Settings name.
     */
    public String getValue() {
        return getString();
    }

    public String getStringValue() {
        return getString();
    }

    public String stringValue() {
        return getString();
    }

    public String get() {
        return getString();
    }

    public String n() {
        return getString();
    }

    public String getKey() {
        return getString();
    }

    public String getName() {
        return getString();
    }

    /** The value shown after an amount, e.g. the currency sign. */
    public String getUnitLabel() {
        // Surrounding spaces are dropped, so a stored " EUR " yields "EUR".
        return getString().trim();
    }

    public long getLong() {
        // Trimmed first, so " 42 " parses as 42.
        String text = getString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                // The fallback accepts a decimal comma and truncates toward zero. Example: "12,7"
                // fails Long.parseLong, becomes "12.7" and returns 12; "-3.9" returns -3.
                return (long) Double.parseDouble(text.replace(',', '.'));
            } catch (NumberFormatException e2) {
                // When neither parse works, e.g. for "" or "abc", a numeric default is used, and
                // keys with a text or flag default give 0.
                return defaultValue instanceof Number ? ((Number) defaultValue).longValue() : 0L;
            }
        }
    }

    public long getLongValue() {
        return getLong();
    }

    public long getValueLong() {
        return getLong();
    }

    public long getNumber() {
        return getLong();
    }

    public long m() {
        return getLong();
    }

    /** The comma-separated entries of the value, each trimmed; empty entries are left out. */
    public java.util.List<String> getValues() {
        java.util.List<String> values = new java.util.ArrayList<>();
        // Splits on commas and drops blank parts. Example: "a, ,b," yields [a, b]; an empty value
        // yields an empty list.
        for (String part : getString().split(",")) {
            if (part.trim().length() > 0) {
                values.add(part.trim());
            }
        }
        return values;
    }

    public int getInt() {
        // The cast keeps only the low 32 bits of the long. Example: 4294967297 becomes 1, and
        // values between the int bounds are unchanged.
        return (int) getLong();
    }

    public int getIntValue() {
        return getInt();
    }

    public int intValue() {
        return getInt();
    }

    public int getNumberValue() {
        return getInt();
    }

    public int k() {
        return getInt();
    }

    public float getFloatValue() {
        return (float) getDouble();
    }

    /** The default value as a number, 0 for a key whose default is not a number. */
    /** The largest value the key takes, Integer.MAX_VALUE when it has no limit. */
    public int getMax() {
        // Unboxes maxValue when it is set; keys created with null bounds report Integer.MAX_VALUE.
        return maxValue != null ? maxValue : Integer.MAX_VALUE;
    }

    public int getDefaultValue() {
        // Long defaults are narrowed with intValue, and text, flag and date defaults give 0;
        // getValue(long) falls back to this number.
        return defaultValue instanceof Number ? ((Number) defaultValue).intValue() : 0;
    }

    public double getDouble() {
        String text = getString().trim();
        try {
            // A decimal comma is accepted, so "2,5" gives 2.5; "" and other unparsable text fall
            // back to the numeric default or 0.0.
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue instanceof Number ? ((Number) defaultValue).doubleValue() : 0.0d;
        }
    }

    public boolean getBoolean() {
        String text = getString().trim();
        // Only "1", "true" in any case and "-1" count as true; "0", "", "yes" and any other text
        // give false.
        return text.equals("1") || text.equalsIgnoreCase("true") || text.equals("-1");
    }

    public boolean getBooleanValue() {
        return getBoolean();
    }

    public boolean booleanValue() {
        return getBoolean();
    }

    public boolean isEnabled() {
        return getBoolean();
    }

    public boolean g() {
        return getBoolean();
    }

    public double getDoubleValue() {
        return getDouble();
    }

    public DateTime getDateValue() {
        return getDateTime();
    }

    /** The stored date and time, or DateTime(0) while none is stored. */
    public DateTime getDateTime() {
        // Parses with the same CashboxDbHelper.timestampFormat that setTimestamp writes, so a
        // stored timestamp reads back as the same DateTime.
        return Utility.parseDateTime(getString(), CashboxDbHelper.timestampFormat, false);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Sets the value. With save the Settings row is written at once, else on the next saveAll.
     * Listeners are told when the value changes.
     */
    public void setString(String newValue, boolean save) {
        // Null is stored as "", which counts as a stored value, so the default no longer applies
        // afterwards.
        String text = newValue == null ? "" : newValue;
        String oldValue;
        synchronized (lock) {
            ensureLoaded();
            // The old value includes the default, so setting CASHBOX_NAME to "Cashbox" while it
            // has no row still writes the row but runs no listener.
            oldValue = getString();
            value = text;
            // For a perUser key the whole per-user JSON is replaced by the given text, and an
            // empty text becomes "{}".
            if (perUser) {
                userValues = text.isEmpty() ? "{}" : text;
            }
            dirty = true;
            // Either way the key is first marked dirty; with save the row is written now and the
            // flag cleared, so a failing write leaves it dirty for the next saveAll.
            if (save) {
                write(CashboxDbHelper.getDatabase(), name, text);
                dirty = false;
            }
        }
        // Listeners run after the lock is released, so other threads can read and write settings
        // while they run; change listeners go first, then observers.
        if (!text.equals(oldValue)) {
            fireValueChanged(oldValue, text);
            notifyObservers();
        }
    }

    public void setString(String newValue) {
        // The one-argument setters write the row at once; only the two-argument forms with save
        // false defer it.
        setString(newValue, true);
    }

    public void setStringValue(String newValue, boolean save) {
        setString(newValue, save);
    }

    public void setText(String newValue, boolean save) {
        setString(newValue, save);
    }

    public void setValue(String newValue, boolean save) {
        setString(newValue, save);
    }

    public void setValue(String newValue) {
        setString(newValue, true);
    }

    public void setValue(long newValue) {
        setLong(newValue);
    }

    public void setLong(long newValue) {
        // Every numeric and int setter ends here and saves immediately; the number is stored in
        // decimal, e.g. -1 as "-1".
        setString(Long.toString(newValue), true);
    }

    public void setLongValue(long newValue) {
        setLong(newValue);
    }

    public void setNumber(long newValue) {
        setLong(newValue);
    }

    public void setInt(int newValue) {
        setLong(newValue);
    }

    public void setIntValue(int newValue) {
        setLong(newValue);
    }

    public void w(int newValue) {
        setLong(newValue);
    }

    public void setDouble(double newValue) {
        // Double.toString decides the text, e.g. 0.1 gives "0.1" and 1.0E7 gives "1.0E7", both of
        // which getDouble reads back.
        setString(Double.toString(newValue), true);
    }

    public void setDoubleValue(double newValue) {
        setDouble(newValue);
    }

    public void setBoolean(boolean newValue) {
        // Flags are stored as "1" or "0", matching defaultText and getBoolean.
        setString(newValue ? "1" : "0", true);
    }

    public void setBooleanValue(boolean newValue) {
        setBoolean(newValue);
    }

    public void setFlag(boolean newValue) {
        setBoolean(newValue);
    }

    public void B(boolean newValue) {
        setBoolean(newValue);
    }

    public void set(String newValue, boolean save) {
        setString(newValue, save);
    }

    public void setTimestamp(DateTime time) {
        // A null time stores "", which getDateTime then reads as an empty date.
        setString(time == null ? "" : time.format(CashboxDbHelper.timestampFormat), true);
    }

    public void setDateValue(DateTime time) {
        setTimestamp(time);
    }

    // ---------------------------------------------------------------- per-user values

    /** Writes userValues to the Settings table, without telling any listener. */
    public void store() {
        synchronized (lock) {
            ensureLoaded();
            // value follows userValues so that getString and saveAll see the same JSON that is
            // written here.
            value = userValues;
            write(CashboxDbHelper.getDatabase(), name, userValues);
            dirty = false;
        }
    }

    private JSONObject userObject() {
        synchronized (lock) {
            ensureLoaded();
            try {
                // Parses under the lock so userValues is not replaced halfway by setString or
                // loadAll on another thread.
                return new JSONObject(userValues == null || userValues.isEmpty() ? "{}" : userValues);
            } catch (JSONException e) {
                // Unparsable text is logged and treated as an empty object; a later setUserValue
                // then writes an object holding only the new entry, replacing the old text.
                AppLogger.error("SettingKey.userObject: invalid user values of " + name + ": " + e.getMessage());
                return new JSONObject();
            }
        }
    }

    /** The value of the given user; a key that is not per user has one value for everybody. */
    public String getUserValue(long userId) {
        if (!perUser) {
            return getString();
        }
        // The user id is the JSON field name in decimal. Example: with userValues {"42":"1"}, user
        // 42 gets "1", while user 7 gets the default text, such as "0" for a flag key.
        return userObject().optString(Long.toString(userId), defaultText());
    }

    public void setUserValue(long userId, String newValue) {
        if (!perUser) {
            setString(newValue, true);
            return;
        }
        JSONObject values = userObject();
        // A user without an entry compares against the default text, so setting a user to the
        // default value does nothing.
        String oldValue = values.optString(Long.toString(userId), defaultText());
        // An unchanged value writes no row and runs no listener.
        if (oldValue.equals(newValue)) {
            return;
        }
        try {
            values.put(Long.toString(userId), newValue);
        } catch (JSONException e) {
            AppLogger.error("SettingKey.setUserValue: " + e.getMessage());
            return;
        }
        // The whole object is turned back into text, so every user's entry is kept and the one
        // entry is replaced or added.
        userValues = values.toString();
        // Writes the row at once; store itself runs no listener, so the two calls below do it
        // after the lock is released.
        store();
        fireValueChanged(oldValue, newValue);
        notifyObservers();
    }

    public int getValue(long userId) {
        // Reads the per-user text, or the shared value for a key that is not per user.
        String text = getUserValue(userId).trim();
        try {
            // Only plain integers parse here; unlike getLong, "12,7" or "1.5" fail and fall back
            // to getDefaultValue.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return getDefaultValue();
        }
    }

    /**
     * The value comes first and the user id second, the reverse of setUserValue; the int is stored
     * as decimal text.
     */
    public void setValue(int newValue, long userId) {
        setUserValue(userId, Integer.toString(newValue));
    }

    public boolean isEnabled(long userId) {
        String text = getUserValue(userId).trim();
        // The same rule as getBoolean, applied to the value of the given user.
        return text.equals("1") || text.equalsIgnoreCase("true") || text.equals("-1");
    }

    public boolean isEnabledFor(long userId) {
        return isEnabled(userId);
    }

    public void setEnabledFor(long userId, boolean enabled) {
        // Stores "1" or "0" for the user, so isEnabled(userId) reads it back.
        setUserValue(userId, enabled ? "1" : "0");
    }
}
