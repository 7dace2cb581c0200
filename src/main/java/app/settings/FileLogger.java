package app.settings;

import app.error.ErrorCodeException;
import logging.ExceptionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Simple logger writing to a file.
 *
 */
public abstract class FileLogger {

    /**
     * The log file.
     */
    public static File logFile;

    /**
     * Log level.
     */
    public static int level = 1;

    /**
     * The max file size level.
     */
    public static int maxSizeLevel = 4;

    /**
     * The code for jpeg files.
     */
    public static final byte[] JPEG_MARKER = new byte[]{(byte) 0xFF, (byte) 0xD8};

    /**
     * The code for png files.
     */
    public static final byte[] PNG_MARKER = new byte[]{(byte) 0x89, (byte) 0x50, (byte) 0x4E, 
            (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};

    /**
     * Log an event to the file.
     * 
     * @param eventLevel Event kind, 0 for start and 1 for end
     * @param clsName Class name
     * @param method Method name
     */
    public static void logEvent(final int eventLevel, final String clsName,
                                  final String method) {
        writeLog(eventLevel, clsName, method, null);
    }

    public static void logEventDetail(final int eventLevel, final String clsName,
                                final String method, final String detail) {
        writeLog(eventLevel, clsName, method, detail);
    }

    public static void log(final int eventLevel, final String clsName, final String method, final String detail) {
        writeLog(eventLevel, clsName, method, detail);
    }

    public static void writeLog(final int eventLevel,  final String clsName, final String method, final String detail) {
        // On higher level go out immediately
        if (eu.elnerex.mapi.opi.ch.a_2.b(4) < eu.elnerex.mapi.opi.ch.a_2.b(level)) {
            return;
        }
        // Write all necessary logging data to StringBuffer
        final StringBuffer masterBuffer = new StringBuffer(128);
        masterBuffer.append(clsName);
        masterBuffer.append("(");
        masterBuffer.append(Thread.currentThread().getId());
        masterBuffer.append(")#");
        masterBuffer.append(method);
        masterBuffer.append(":");
        // Event levels other than 0 and 1 add nothing after the colon.
        switch (eventLevel) {
        case 0: 
            masterBuffer.append("Start");
            break;
        case 1: 
            masterBuffer.append("End");
            break;
        }
        
        if (detail != null) {
            masterBuffer.append("[");
            masterBuffer.append(detail);
            masterBuffer.append("]");
        }
        // Filter by level
        if (eu.elnerex.mapi.opi.ch.a_2.b(level) <= eu.elnerex.mapi.opi.ch.a_2.b(4)) {
            final String message = masterBuffer.toString();

            // compose log data columns
            final long startTime = System.currentTimeMillis();
            final String loggingPrefixComponents = "";
            final List<String> logValues = new LinkedList<String>();
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            logValues.add(sdf.format(new Date(startTime)));
            logValues.add(loggingPrefixComponents);
            logValues.add(String.valueOf(eu.elnerex.mapi.opi.ch.a_2.b(4)));
            logValues.add("");
            logValues.add(message);
            
            // Create table row with all tab separated column entries and line separator
            final StringBuilder logEntry = new StringBuilder();
            for (final String columnText : logValues) {
                logEntry.append(columnText).append('\t');
            }
            // The list is never empty, so the last tab always exists and becomes the line end.
            // Five columns give "timestamp\t\tvalue\t\tmessage\n".
            logEntry.replace(logEntry.length() - 1, logEntry.length(), "\n");
            
            final String logLine = logEntry.toString();
            
            // Finally write it into the log file
            synchronized (FileLogger.class) {
                // logging disabled if null
                if (logFile != null) {
                    // The lock on the class covers the size check, the rotation and the append, so
                    // threads neither interleave lines nor rotate twice.
                    try {
                        final long fileSize = logFile.length();
                        long fileSizeMax = 0;

                        // get max size depending on level
                        switch (maxSizeLevel) {
                        // 1 is 1 MiB (1,048,576 bytes), 2 is 5 MiB, 3 is 10 MiB and 4 is 50 MiB
                        // (52,428,800 bytes).
                        case 1:
                            fileSizeMax = 1024 * 1024;
                            break;
                        case 2:
                            fileSizeMax = 1024 * 1024 * 5;
                            break;
                        case 3:
                            fileSizeMax = 1024 * 1024 * 10;
                            break;
                        case 4:
                            fileSizeMax = 1024 * 1024 * 50;
                            break;
                        default: throw new NullPointerException();
                        }
                        // if size is reached rotate the log files
                        if (fileSize >= fileSizeMax) {
                            rotateLogFiles();
                        }

                        // now write data
                        final FileOutputStream logOut = new FileOutputStream(logFile, true);

                        logOut.write(logLine.getBytes());
                        logOut.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
    }

    public static void rotateLogFiles() {
        // Expects logFile to be non-null; writeLog checks this under the lock before calling.
        final String path = logFile.getParent();
        // rotate 0,1,2,3 to 1,2,3,4
        for (int i = 3; i >= 0; --i) {
            final File logFile = new File(path, ExceptionLogger.numbered(i, "PrinterManager.log."));
            if (logFile.exists()) {
                logFile.renameTo(new File(path, "PrinterManager.log." + (i + 1)));
            }
        }
        // continue with log file 0
        FileLogger.logFile = new File(FileLogger.logFile.getParent(), "PrinterManager.log.0");
    }

    /**
     * Tests whether the given file starts with the given header bytes.
     * @param f the file to be tested
     * @param header the expected header bytes
     * @param headerlength the number of header bytes to compare
     * @return true, if the header matches, false otherwise
     * @throws ErrorCodeException if the file cannot be read
     */
    public static boolean matchesHeader(final File f, final byte[] header, final int headerlength) throws ErrorCodeException {
        boolean containsJPEG = false;

        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(f);
            } catch (final IOException e) {
                throw new ErrorCodeException(-302, 
                        "The specified file is being used by another process.");
            }

            // header must hold at least headerlength bytes, otherwise the comparison indexes past
            // its end.
            final byte[] buffer = new byte[headerlength];

            final int read = fis.read(buffer);

            // Fewer bytes than headerlength, for example from a shorter file, gives false.
            if (read == headerlength) {
                containsJPEG = true;
                for (int index = 0; index < headerlength && containsJPEG; ++index) {
                    containsJPEG = buffer[index] == header[index];
                }
            }
        } catch (final IOException e) {
            throw new ErrorCodeException(-302, 
                    "The specified file is being used by another process.");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                    // do nothing here
                }
            }
        }

        return containsJPEG;
    }
}
