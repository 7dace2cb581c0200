/*
 * Receives one scanned code string; ActionDispatcher implements it and also forwards each decoded
 * barcode line to one.
 */
package scanner;

public interface CodeListener {
    void onCodeScanned(String result);
}
