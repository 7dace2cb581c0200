/*
 * Writes files into a zip archive at its own path and extracts such an archive into a folder,
 * appending the name, size and hex CRC of each handled entry to one shared list. addFile opens the
 * output stream on first use and keeps it open until closeZip, so successive calls build one
 * archive. A later addFile after closeZip opens a fresh stream, which overwrites the file.
 * addFile, closeZip and unzip log their errors instead of throwing them. One 8192-byte buffer
 * serves every copy loop.
 */
package app.files;

import app.log.AppLogger;
import java.nio.file.Path;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Extends File so that the archive's own path is both the target of addFile and the source of
 * unzip.
 */
public final class ZipHelper extends File {

    public ZipHelper(String zipFilename) {

        super(zipFilename);
    }

    /**
     * Returns without any effect for a null input, logs and skips a directory, and uses the file's
     * own name when nameInZip is null or blank.
     */
    public final void addFile(File input, String nameInZip) {

        if (input == null) {

            return;

        }

        if (input.isDirectory()) {

            AppLogger.error("FileZipHelper.addFile: given file " + input.getAbsolutePath() + " is a directory and not a file! Ignore it...");

            return;
        }

        if (nameInZip == null || nameInZip.isBlank()) {

            nameInZip = input.getName();
        }

        try {

            // Opens the archive lazily; if that fails the call returns without adding anything,
            // and the next call tries again.
            if (zipOutput == null) {

                try {

                    zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this)));

                } catch (Exception e) {

                    AppLogger.wtf("FileZipHelper.addFile: failed to create FileOutputStream for path " + getAbsolutePath());

                    return;
                }
            }

            // The check ignores case, so a name ending in .ZIP also takes the stored path.
            if (nameInZip.toLowerCase().endsWith(".zip")) {

                // Nested archives are stored uncompressed
                ZipEntry entry = new ZipEntry(nameInZip);

                // A stored entry must carry its size, compressed size and CRC before putNextEntry,
                // so the file is read once by computeCrc and then a second time to copy it.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(input.length());
                entry.setCompressedSize(input.length());

                long crcValue = computeCrc(input);

                entry.setCrc(crcValue);

                zipOutput.putNextEntry(entry);

                try (FileInputStream fis = new FileInputStream(input); BufferedInputStream bis = new BufferedInputStream(fis, 8192)) {
                    int count;

                    while ((count = bis.read(buffer, 0, 8192)) != -1) {

                        zipOutput.write(buffer, 0, count);
                    }
                }

                zipOutput.closeEntry();

                ZipEntryInfo entryInfo = new ZipEntryInfo();
                entryInfo.name = entry.getName();
                entryInfo.size = input.length();
                // Long.toHexString drops leading zeros, so a CRC of 0x0000ABCD is recorded as
                // abcd.
                entryInfo.crc = Long.toHexString(crcValue);

                entries.add(entryInfo);

            } else {

                FileInputStream inputStream = new FileInputStream(input);
                // Deflated entries need no CRC up front; the checked stream computes it while the
                // bytes are copied, and it is read only after the loop reaches end of stream.
                CheckedInputStream checkedInputStream = new CheckedInputStream(inputStream, new CRC32());
                BufferedInputStream bufferedInputStream = new BufferedInputStream(checkedInputStream, 8192);
                ZipEntry zipEntry = new ZipEntry(nameInZip);

                zipEntry.setMethod(ZipEntry.DEFLATED);

                zipOutput.putNextEntry(zipEntry);

                int readBytes;

                while ((readBytes = bufferedInputStream.read(buffer, 0, 8192)) != -1) {

                    zipOutput.write(buffer, 0, readBytes);
                }

                zipOutput.closeEntry();

                ZipEntryInfo zipEntryInfo = new ZipEntryInfo();

                zipEntryInfo.name = zipEntry.getName();
                // Size is the uncompressed file length, not the compressed size in the archive.
                zipEntryInfo.size = input.length();
                zipEntryInfo.crc = Long.toHexString(checkedInputStream.getChecksum().getValue());

                entries.add(zipEntryInfo);

                bufferedInputStream.close();
                checkedInputStream.close();
                inputStream.close();
            }

        } catch (Exception e) {

            AppLogger.wtfException("FileZipHelper.addFile: failed", e);
        }
    }

    /**
     * Reads the whole file through the shared buffer; addFile calls this before its own copy loop
     * starts, so the two uses of the buffer never overlap.
     */
    public final long computeCrc(File f) throws IOException {

        CRC32 crc = new CRC32();

        try (FileInputStream fis = new FileInputStream(f); BufferedInputStream bis = new BufferedInputStream(fis, 8192)) {

            int count;

            while ((count = bis.read(buffer, 0, 8192)) != -1) {

                crc.update(buffer, 0, count);

            }
        }

        return crc.getValue();
    }

    public final void closeZip() {

        try {

            if (zipOutput != null) {

                zipOutput.close();
            }

            // If close throws, this line is skipped and the field keeps the old stream.
            zipOutput = null;

        } catch (Exception e) {

            AppLogger.wtfException("FileZipHelper.close: failed", e);
        }
    }

    /**
     * Extracts each file entry of this archive below outputFolder and appends one record per
     * written file to entries, which may already hold records from earlier calls.
     */
    public final void unzip(String outputFolder) {

        ZipInputStream zipInputStream;
        ZipEntry nextEntry;
        File outputDir = new File(outputFolder);

        AppLogger.warn("FileZipHelper.unzip: unzip " + getAbsolutePath() + " to path " + outputFolder);

        if (!outputDir.isDirectory()) {

            outputDir.mkdirs();
        }

        try {

            zipInputStream = new ZipInputStream(new FileInputStream(this));

        } catch (Exception e) {

            AppLogger.wtfException("FileZipHelper.unzip: failed", e);

            return;
        }

        try {

            while ((nextEntry = zipInputStream.getNextEntry()) != null) {

                File outputFile = new File(outputFolder, nextEntry.getName());

                String outputDirPath = outputDir.getCanonicalPath();

                // Adding the separator stops a sibling from passing the prefix test: /out-old/x
                // starts with /out but not with /out/.
                if (!outputDirPath.endsWith(File.separator)) {

                    outputDirPath = outputDirPath + File.separator;
                }

                // An entry whose canonical target lies outside the canonical output folder, such
                // as one named ../x, is logged and skipped.
                if (!outputFile.getCanonicalPath().startsWith(outputDirPath)) {

                    AppLogger.error("FileZipHelper.unzip: zip path traversal vulnerability detected! Skip file '" + nextEntry.getName() + "'");

                    continue;
                }

                // Directory entries only create folders and add no record.
                if (nextEntry.isDirectory()) {

                    if (!outputFile.mkdirs()) {

                        AppLogger.wtf("FileZipHelper.unzip: failed to create dir " + outputFile.getAbsolutePath());
                    }

                    continue;
                }

                // Parent folders are made only for a file that does not exist yet; an existing
                // file is overwritten by the stream below.
                if (!outputFile.exists()) {

                    File parentDir = outputFile.getParentFile();

                    if (parentDir == null || !parentDir.mkdirs()) {

                        AppLogger.wtf("FileZipHelper.unzip: failed to create parent dir of " + outputFile.getAbsolutePath());

                    } else {

                        if (!outputFile.createNewFile()) {

                            AppLogger.wtf("FileZipHelper.unzip: failed to create file " + outputFile.getAbsolutePath());
                        }
                    }
                }

                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                // The CRC is computed over the bytes actually written, so it describes the
                // extracted data rather than the value stored in the archive.
                CheckedOutputStream checkedOutputStream = new CheckedOutputStream(fileOutputStream, new CRC32());
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(checkedOutputStream);

                int totalWritten = 0;
                int bytesRead;

                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies exactly one entry.
                while ((bytesRead = zipInputStream.read(buffer)) != -1) {

                    bufferedOutputStream.write(buffer, 0, bytesRead);

                    totalWritten += bytesRead;
                }

                bufferedOutputStream.flush();

                ZipEntryInfo zipEntryInfo = new ZipEntryInfo();
                zipEntryInfo.name = nextEntry.getName();
                zipEntryInfo.size = totalWritten;
                zipEntryInfo.crc = Long.toHexString(checkedOutputStream.getChecksum().getValue());

                entries.add(zipEntryInfo);

                zipInputStream.closeEntry();
                bufferedOutputStream.close();
                checkedOutputStream.close();
                fileOutputStream.close();
            }

            zipInputStream.close();

            // Directory entries and skipped entries add no records, so an archive holding only
            // these also reaches this branch, unless records from earlier calls are present.
            if (entries.isEmpty()) {

                AppLogger.error("FileZipHelper.unzip: zip file was empty, zipStream.getNextEntry() didn't return something!");

                return;
            }

            AppLogger.warn("FileZipHelper.unzip: successfully unzipped " + entries.size() + " files from " + getAbsolutePath());

        } catch (Exception e) {

            AppLogger.wtfException("FileZipHelper.unzip: failed", e);
        }
    }

    /**
     * Returns the same Path as toPath.
     */
    public Path toPath_2() {

        return this.toPath();
    }

    /**
     * Shared record list, filled by both addFile and unzip; this class never clears it.
     */
    public final ArrayList entries = new ArrayList();

    /**
     * Reused by every read loop here, so calls on one instance must not overlap.
     */
    public final byte[] buffer = new byte[8192];

    /**
     * Null until the first addFile, and null again after a successful closeZip.
     */
    public ZipOutputStream zipOutput;
}
