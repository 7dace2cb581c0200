/*
 * Creates the subitems.csv table of a DSFinV-K export, with its full header of sub-item columns.
 * open writes only the header, and write never adds rows: it checks that open succeeded and
 * records the id of the object passed as daldaFen in lastVersion. finish closes the writer and
 * returns the file, so the finished file holds the header line alone. The lifecycle is the same as
 * in the other export writers, with the same four fields shared between open, write and finish.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import dateformat.DateFormatFactory;
import app.db.CommonUtils;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import csvformat.CsvFormat;
import io.csv.CsvWriter;
import logging.ExceptionLogger;
import app.files2.Message2;

public final class SubitemsExport implements ExportWriter {
    static {
        DateFormatFactory.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /**
     * Id of the last daldaFen seen by write; open resets it to -1 so the first write always
     * records a new id.
     */
    public long lastVersion;
    public File file;
    public CsvWriter csvWriter;
    public String[] headers;
    public HashMap rowValues;

    @Override
    public final File finish() {
        try {
            // Closes only a writer that open created; a close error is logged and finish returns
            // null.
            if (csvWriter != null) {
                csvWriter.close();
            }
            return file;
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("DSFinVKExport_File_BonposZusatzinfo_Subitems.closeFile: failed with "), " ",
                    "Speedy");
            return null;
        }
    }

    @Override
    public final Message2 open(final File folder) {
        try {
            // reset the last seen closing run
            lastVersion = -1;
            // create CSV
            file = new File(folder.getAbsolutePath() + File.separator + "subitems.csv");
            CsvFormat format = new CsvFormat(59, "\r\n");
            // Passing false overwrites any earlier subitems.csv in the folder.
            OutputStream outStream = new FileOutputStream(file, false);
            // Encoded as ISO-8859-1, like the other export files.
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream, "ISO-8859-1");
            csvWriter = new CsvWriter(outStreamWriter, format.build());
            List headerList = new ArrayList();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("BON_ID");
            headerList.add("POS_ZEILE");
            headerList.add("ZI_ART_NR");
            headerList.add("ZI_GTIN");
            headerList.add("ZI_NAME");
            headerList.add("ZI_WARENGR_ID");
            headerList.add("ZI_WARENGR");
            headerList.add("ZI_MENGE");
            headerList.add("ZI_FAKTOR");
            headerList.add("ZI_EINHEIT");
            headerList.add("ZI_UST_SCHLUESSEL");
            headerList.add("ZI_BASISPREIS_BRUTTO");
            headerList.add("ZI_BASISPREIS_NETTO");
            headerList.add("ZI_BASISPREIS_UST");
            headers = (String[]) headerList.toArray(new String[0]);
            // The header line is the only content this writer produces; nothing else is written to
            // the file before close.
            csvWriter.writeHeader(headers);
            // Assigned last, so a failed first open leaves it null for write's guard.
            rowValues = new HashMap();
            return Message2.frozenInstance;
        } catch (Exception e) {
            Message2 message = eu.elnerex.mapi.opi.ch.a_2.e(e,
                    new StringBuilder("DSFinVKExport_File_BonposZusatzinfo_Subitems.createFile: failed with "), " ",
                    "Speedy");
            aavax.xml.stream.a_2.t(e, new StringBuilder("subitems.csv open: "), " ", message);
            return message;
        }
    }

    @Override
    public final Message2 write(final DaldaFen daldaFen, final Receipt receipt,
                                        final JSONObject externalReceipt,
                                        final JSONObject fiscalReceipt) {
        // Returns an internal-error message when open has not succeeded, even though no row would
        // be written.
        if (file == null || csvWriter == null || rowValues == null || headers == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy",
                        "DSFinVKExport_File_BonposZusatzinfo_Subitems.write: some things are null!");
        }
        // no rows are written; only the last seen closing run is tracked
        if (daldaFen.id == lastVersion) {
            return Message2.frozenInstance;
        }
        // Records the new id so the next call with the same daldaFen takes the early return above.
        lastVersion = daldaFen.id;
        return Message2.frozenInstance;
    }

}
