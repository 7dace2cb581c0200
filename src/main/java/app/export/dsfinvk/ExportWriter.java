/*
 * Contract of every DSFinVK CSV writer: open once per export, write for each receipt, finish
 * returns the file to zip.
 */
package app.export.dsfinvk;

import java.io.File;

import org.json.JSONObject;

import app.files2.Message2;
import app.receipt.DaldaFen;
import app.receipt.Receipt;

public interface ExportWriter {
    Message2 open(File basePath);

    Message2 write(DaldaFen daldaFen, Receipt receipt, JSONObject contextData, JSONObject signature);

    File finish();
}
