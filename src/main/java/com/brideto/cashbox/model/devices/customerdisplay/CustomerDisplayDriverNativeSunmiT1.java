/*
 * Sends title/content text to the Sunmi customer screen through the DSKernel SDK. Each display
 * method builds two strings and hands them to writeToLCD. writeToLCD creates the kernel on first
 * use, wraps the pair as JSON and has UPacketFactory.buildShowText embed it in a Gson-serialised
 * Data envelope with DataModel.TEXT. It then sends the packet to DSKernel.getDSDPackageName().
 * Send, connection and receive callbacks only log or ignore events, so no result flows back to
 * callers.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;

import com.google.gson.Gson;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.async.ReceiptStatus;
import app.async.SystemClock2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.product.Product;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import app.files2.Utility;
import sunmi.ds.DSKernel;
import sunmi.ds.SF;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSData.DataType;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataPacket;

public class CustomerDisplayDriverNativeSunmiT1 extends DeviceDriver implements CustomerDisplay {
    /**
     * Created by connect on first use and reused after that; null means no kernel has been created
     * yet.
     */
    private DSKernel mDSKernel=null;

    public CustomerDisplayDriverNativeSunmiT1(String settingId) {
        super(settingId);
    }

    /**
     * Creates a new kernel when none exists or force is true. The field is assigned before init,
     * so writeToLCD sends through it straight away, whether or not connectionCallback has reported
     * onConnected yet.
     */
    private void connect(boolean force) {
        if (mDSKernel == null || force) {

            mDSKernel = DSKernel.newInstance();

            // 调用此方法初始化SDK
            Context context = DbUtility.requireContext();
            mDSKernel.init(context, connectionCallback);

            // 消息接收监听器，注意这不是一个回调，如要删除该监听器，请使用DSKernel.removeReceiveCallback()；
            mDSKernel.addReceiveCallback(receiveCallback);
        }
    }

    /**
     * A JSONException from put is only printed, leaving whatever keys were already added. Any
     * Throwable from packet building or sendData is caught and handed to aavax.xml.stream.a_2.x
     * with a class-name prefix, so display errors never reach the caller.
     */
    private void writeToLCD(String title, String content) {
        connect(false);
        if( mDSKernel!=null ) {
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("title", title);
                jsonObject.put("content", content);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            try {
                String data = jsonObject.toString();

                // The packet type comes from buildShowText (DATA), not from the CMD type stored on
                // DataModel.TEXT.
                DataPacket pack = UPacketFactory.buildShowText( DSKernel.getDSDPackageName(), data, sendCallback);

                mDSKernel.sendData(pack);
            } catch (Throwable t) {
                aavax.xml.stream.a_2.x(t, new StringBuilder("CustomerDisplayDriverNativeSunmiT1: "), " ", "Speedy");
            }
        }
    }

    @Override
    public void clearDisplay() {
        writeToLCD("", "");
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float x, float y, int size) {
        // not supported
    }

    @Override
    public void showExitScreen() {
        // The configured exit text is used first; an unset or empty setting falls back to the
        // lbl_thanks resource.
        String s = SettingKey.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
        if( s==null || s.length()==0 ) {
            s=DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_thanks);
        }
        writeToLCD(s, "");
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        // Before payment the title is the total label and the content the gross sum rounded to 2
        // places plus a space and the currency, e.g. 12.5 becomes "12.50 " followed by the
        // currency. Once the receipt is PAYED_READONLY, the title shows the amount given and the
        // content the change, both with currency.
        if (receipt.status != ReceiptStatus.PAYED_READONLY) {
            String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountTotal);
            writeToLCD(s,
                    ExceptionLogger.appendCurrency(SettingKey.CURRENCY, new StringBuilder().append(Utility.formatRounded(receipt.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" ")));
        } else {
            // only when already payed
            String given = ExceptionLogger.appendCurrency(SettingKey.CURRENCY,
                    new StringBuilder().append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptCashAmountGiven)).append(" ").append(Utility.formatRounded(receipt.getAmountGiven(), 2, Utility.twoDecimalFormat)).append(" "));
            StringBuilder changeBuilder = new StringBuilder();
            // "\n" is passed to appendResourceText along with the change label; the T1Mini driver
            // passes " " here.
            ExceptionLogger.appendResourceText(DbUtility.resources, R.string.lbl_receiptCashAmountDrawbackShort, changeBuilder, "\n");
            writeToLCD(given,
                    changeBuilder.append(Utility.formatRounded(receipt.amountChange, 2, Utility.twoDecimalFormat)).append(" ").append(SettingKey.CURRENCY.getValue()).toString());
        }
    }

    @Override
    public void showWelcomeScreen() {
        String s = SettingKey.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
        if( s==null || s.length()==0 ) {
            s=DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_welcome);
        }
        writeToLCD(s, "");
    }

    public void write(String text) {
        writeToLCD(text, "");
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPos) {
        // The product supplies the decimal places and number format for the quantity; it is looked
        // up even when the quantity prefix is skipped.
        Product product = Product.getById(receiptPos.productId);
        StringBuilder sb = new StringBuilder();
        String s;
        // Short texts of up to 20 characters give a two-line title: optional quantity and unit,
        // the text, then a line break and the position's gross total with currency. Longer texts
        // stay on one line with the price after three spaces.
        if (receiptPos.getPosTextShort().length() <= 20) {
            // Exact double comparison: only a quantity of exactly 1.0 omits the prefix; a
            // formatted quantity "2" with unit "pcs" puts "2 pcs " before the text.
            if (receiptPos.quantity != 1.0D) {
                sb.append(Utility.formatRounded(receiptPos.quantity, product.getDecimalPlaces(receiptPos.quantity), product.getNumberFormat())).append(" ").append(receiptPos.getQuantityUnit()).append(" ");
            }
            sb.append(receiptPos.getPosTextShort());
            sb.append("\n").append(Utility.formatRounded(receiptPos.getSalesTotalGross(), 2, Utility.twoDecimalFormat)).append(" ");
            s = ExceptionLogger.appendCurrency(SettingKey.CURRENCY, sb);
        } else {
            if (receiptPos.quantity != 1.0D) {
                sb.append(Utility.formatRounded(receiptPos.quantity, product.getDecimalPlaces(receiptPos.quantity), product.getNumberFormat())).append(" ").append(receiptPos.getQuantityUnit()).append(" ");
            }
            // Texts over 35 characters are cut to their first 35 and get "..." appended, so a
            // 40-character text becomes 38 characters; texts of 21 to 35 characters pass
            // unchanged.
            sb.append(receiptPos.getPosTextShort().length() > 35 ? new StringBuilder().append(receiptPos.getPosTextShort().substring(0, 35)).append("...").toString() : receiptPos.getPosTextShort());
            sb.append("   ").append(Utility.formatRounded(receiptPos.getSalesTotalGross(), 2, Utility.twoDecimalFormat)).append(" ");
            s = ExceptionLogger.appendCurrency(SettingKey.CURRENCY, sb);
        }
        // The content line is the whole receipt's gross total, looked up by receiptId, after the
        // total label with "\n" passed to appendResourceText.
        StringBuilder totalBuilder = new StringBuilder();
        ExceptionLogger.appendResourceText(DbUtility.resources, R.string.lbl_receiptCashAmountTotal, totalBuilder, "\n");
        Receipt r = Receipt.getById(receiptPos.receiptId);
        String s2 = ExceptionLogger.appendCurrency(SettingKey.CURRENCY, totalBuilder.append(Utility.formatRounded(r.getAmountSumGross(), 2, Utility.twoDecimalFormat)).append(" "));
        writeToLCD(s, s2);
    }

    @Override
    public void writeTestMessage() {
        writeToLCD(SettingKey.CASHBOX_NAME.getValue(), Utility.formatDateTimeOrNull(SystemClock2.getCurrentTime(), Utility.dotDateTimeSeconds,false));
    }


    /**
     * Connection events are only logged under the "Speedy" tag; nothing records whether the kernel
     * is connected.
     */
    private IConnectionCallback connectionCallback = new IConnectionCallback() {
        @Override
        public void onConnected(ConnState state) {
            AppLogger.warnTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: connected!");
        }

        @Override
        public void onDisConnect() {
            AppLogger.warnTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: disconnected!");
        }
    };

    /**
     * Attached to each text packet. Success and progress log as warnings and failures log the
     * error id and reason as wtf; none of them reaches the driver's caller.
     */
    private ISendCallback sendCallback = new ISendCallback() {
        @Override
        public void onSendSuccess(long packetId) {
            AppLogger.warnTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: send success!");
        }

        @Override
        public void onSendFail(int errorId,String errorReason) {
            AppLogger.wtfTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: send error! "+errorId+" "+errorReason);
        }

        @Override
        public void onSendProcess(long current, long total) {
            AppLogger.warnTagged("Speedy","CustomerDisplayDriverNativeSunmiT1: send process!");
        }
    };

    /**
     * Registered in connect; all incoming data, commands and files are ignored.
     */
    private IReceiveCallback receiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveData(DSData dsData) {

        }

        @Override
        public void onReceiveCMD(DSData dsData) {

        }

        @Override
        public void onReceiveFile(DSFile dsFile) {

        }

        @Override
        public void onReceiveFiles(DSFiles dsFiles) {

        }
    };

    /**
     * Static helpers that build DataPackets with DataPacket.Builder, each with isReport(true) and
     * the given send callback. Except for buildFilePacket, which sends the path as is, each
     * payload is the JSON from createJson. Only buildShowText is used by the driver.
     */
    public static class UPacketFactory {
        private static Gson gson = new Gson();

        private UPacketFactory() {
        }

        /**
         * Unlike the buildPack overload that takes a taskId, this one passes taskId to the
         * builder's fileId and always uses the CMD type.
         */
        public static DataPacket buildCMDPack(String recPackName, DataModel model, String data, long taskId, ISendCallback sendCallback) {
            String jsonData = createJson(model, data);
            DataPacket.Builder builder = new DataPacket.Builder(DSData.DataType.CMD);
            return builder.recPackName(recPackName)
                    .data(jsonData)
                    .fileId(taskId)
                    .addCallback(sendCallback)
                    .isReport(true)
                    .build();
        }

        public static DataPacket buildFilePacket(String recPackName, String path, ISendCallback sendCallback) {
            DataPacket.Builder builder = new DataPacket.Builder(DSData.DataType.FILE);
            return builder.recPackName(recPackName)
                    .data(path)
                    .addCallback(sendCallback)
                    .isReport(true)
                    .build();
        }

        public static DataPacket buildOpenApp(String packageName, ISendCallback sendCallback) {
            // Always addressed to SF.SUNMI_DSD_PACKNAME; the target packageName travels as the
            // data string.
            return buildPack(SF.SUNMI_DSD_PACKNAME, DataType.CMD, DataModel.OPEN_APP, packageName, sendCallback);
        }

        public static DataPacket buildPack(String recPackName, DataType dataType, DataModel model, String data, ISendCallback sendCallback) {
            String jsonData = createJson(model, data);
            DataPacket.Builder builder = new DataPacket.Builder(dataType);
            return builder.recPackName(recPackName)
                    .data(jsonData)
                    .addCallback(sendCallback)
                    .isReport(true)
                    .build();
        }

        public static DataPacket buildReadbrightness(String recPackName, String json, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.READ_BRIGHTNESS, json, sendCallback);
        }

        public static DataPacket buildReboot(String recPackName, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.REBOOT, "", sendCallback);
        }

        public static DataPacket buildScreenUnlock(String recPackName, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.SCREEN_UNLOCK, "", sendCallback);
        }

        public static DataPacket buildSecondScreenData(String recPackName, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.GET_SECOND_SCREEN_DATA, "", sendCallback);
        }

        public static DataPacket buildSetbrightness(String recPackName, int bright, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.SET_BRIGHTNESS, bright + "", sendCallback);
        }

        public static DataPacket buildShowSingleText(String recPackName, String json, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.DATA, DataModel.TEXT_SINGLE, json, sendCallback);
        }

        public static DataPacket buildShowText(String recPackName, String json, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.DATA, DataModel.TEXT, json, sendCallback);
        }

        public static DataPacket buildShutDown(String recPackName, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.SHUTDOWN, "", sendCallback);
        }

        /**
         * Gson writes the enum by its name and the content as a JSON string, so
         * createJson(DataModel.TEXT, "x") gives {"dataModel":"TEXT","data":"x"}. A JSON content
         * such as the title/content object ends up escaped inside that string. The shared static
         * Gson instance may be used from several threads.
         */
        public static String createJson(DataModel model, String content) {
            Data data = new Data();
            data.dataModel = model;
            data.data = content;
            return gson.toJson(data);
        }

        public static DataPacket deleteFolders(String recPackName, String json, ISendCallback sendCallback) {
            return buildPack(recPackName, DataType.CMD, DataModel.CLEAN_FILES, json, sendCallback);
        }

        public static DataPacket buildPack(String recPackName, long taskId, DataType dataType, DataModel model, String data, ISendCallback sendCallback) {
            String jsonData = createJson(model, data);
            DataPacket.Builder builder = new DataPacket.Builder(dataType);
            return builder.recPackName(recPackName)
                    .taskId(taskId)
                    .data(jsonData)
                    .addCallback(sendCallback)
                    .isReport(true)
                    .build();
        }

    }

    /**
     * Pairs each model with a DataType and a numeric code; TEXT and TEXT_SINGLE share code 49. The
     * dataType stored here does not set a packet's type, because buildPack takes that as a
     * separate argument.
     */
    public enum DataModel {
        RESULT(DataType.DATA, 17)
        , NORMOL(DataType.DATA, 33)
        , TEXT(DataType.CMD, 49)
        , TEXT_SINGLE(DataType.CMD, 49)
        , FILE(DataType.FILE, 65)
        , APK(DataType.CMD, 81)
        , OTA(DataType.CMD, 97)
        , IMAGE(DataType.CMD, 113)
        , IMAGES(DataType.CMD, 114)
        , VIDEO(DataType.CMD, 129)
        , AUDIO(DataType.CMD, 145)
        , READ_BRIGHTNESS(DataType.CMD, 257)
        , SET_BRIGHTNESS(DataType.CMD, 273)
        , SHUTDOWN(DataType.CMD, 289)
        , SCREEN_UNLOCK(DataType.CMD, 305)
        , QRCODE(DataType.CMD, 321)
        , GET_SECOND_SCREEN_DATA(DataType.CMD, 337)
        , SET_MUSIC_VOLUME(DataType.CMD, 353)
        , OPEN_APP(DataType.CMD, 369)
        , REBOOT(DataType.CMD, 385)
        , SHOW_IMG_WELCOME(DataType.CMD, 401)
        , SHOW_IMG_LIST(DataType.CMD, 513)
        , CLEAN_FILES(DataType.CMD, 518);


        DataType dataType;
        int modelCode;
        int dataModelCode;

        private DataModel(DataType dataType, int modelCode) {
            this.dataType = dataType;
            this.modelCode = modelCode;
            // dataModelCode is the bitwise AND of the type's typeCode and modelCode, computed once
            // per constant.
            this.dataModelCode = dataType.typeCode & modelCode;
        }


    }

    /**
     * Envelope that createJson fills and Gson serialises; the private constructor limits creation
     * to the enclosing class.
     */
    public static class Data {
        public DataModel dataModel;
        public String data;

        private Data() {
        }
    }

}
