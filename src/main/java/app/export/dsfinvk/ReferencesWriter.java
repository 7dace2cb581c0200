/*
 * Creates references.csv with its eleven-column header for the DSFinVK export. open truncates the
 * file, writes the header and sets lastClosingId to -1. write only tracks the id of the latest
 * closing it sees and returns success. finish closes the writer and hands back the file for
 * zipping.
 */
package app.export.dsfinvk;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.db.CommonUtils;
import app.files2.Message2;
import io.csv.CsvWriter;
import csvformat.CsvFormat;
import dateformat.DateFormatFactory;
import logging.ExceptionLogger;
import app.receipt.DaldaFen;
import app.receipt.Receipt;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import text.util.StringUtils;

/**
 * DSFinVKExport_File_BonReferenzen_References: Referenzen (references.csv)
 */
public final class ReferencesWriter implements ExportWriter {
    static {
        DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public CsvWriter writer;
    public File file;
    public HashMap<String, Object> row;
    public String[] header;
    /**
     * Id of the closing seen by the last write call.
     */
    public long lastClosingId;

    @Override
    public final Message2 open(File basePath) {
        try {
            // Reset on each open, so an id kept from an earlier export does not carry over.
            lastClosingId = -1L;
            // Append set to false truncates any references.csv already in the folder.
            file = new File(basePath.getAbsolutePath() + File.separator + "references.csv");
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            CsvFormat format = new CsvFormat(59, "\r\n");
            writer = new CsvWriter(outputStreamWriter, format.build());

            // Eleven columns; open writes only this header line.
            ArrayList<String> headerList = new ArrayList<>();
            headerList.add("Z_KASSE_ID");
            headerList.add("Z_ERSTELLUNG");
            headerList.add("Z_NR");
            headerList.add("BON_ID");
            headerList.add("POS_ZEILE");
            headerList.add("REF_TYP");
            headerList.add("REF_NAME");
            headerList.add("REF_DATUM");
            headerList.add("REF_Z_KASSE_ID");
            headerList.add("REF_Z_NR");
            headerList.add("REF_BON_ID");
            header = headerList.toArray(new String[0]);

            writer.writeHeader(header);

            row = new HashMap<>();
            return Message2.frozenInstance;
        } catch (Exception e) {
            Message2 message = OpiChHelpers.failWithException(e, new StringBuilder("DSFinVKExport_File_BonReferenzen_References.createFile: failed with "), " ", "Speedy");
            StringUtils.logFailure(e, new StringBuilder("references.csv open: "), " ", message);
            return message;
        }
    }

    @Override
    public final Message2 write(DaldaFen daldaFen, Receipt receipt, JSONObject contextData, JSONObject signature) {
        // Guards against write before a successful open by returning an internal-error request.
        if (file == null || writer == null || row == null || header == null) {
            return CommonUtils.createRuntimeRequest(R.string.txt_internalError, "Speedy", "DSFinVKExport_File_BonReferenzen_References.write: some things are null!");
        }

        // Both branches return success; the only effect is to store the new id when the closing
        // changes.
        if (daldaFen.id == lastClosingId) {
            return Message2.frozenInstance;
        } else {
            lastClosingId = daldaFen.id;
            return Message2.frozenInstance;
        }
    }

    @Override
    public final File finish() {
        try {
            // Without open, writer and file are both null, so nothing is closed and null is
            // returned; a failing close is logged and also returns null, which keeps the file out
            // of the zip.
            if (writer != null) {
                writer.close();
            }

            return file;
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("DSFinVKExport_File_BonReferenzen_References.closeFile: failed with "), " ", "Speedy");
            return null;
        }
    }
}
