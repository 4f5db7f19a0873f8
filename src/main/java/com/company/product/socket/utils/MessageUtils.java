/*
 * Helpers shared by the sending and receiving paths. toLogEntry sums up a part list, incoming or
 * outgoing, as display text built from the decoded object parts and a total byte length that also
 * counts file sizes. addFileParts on the sending side and loadFileParts on the receiving side pair
 * a response's File fields with file parts purely by position, so both must visit the same
 * declared fields and skip the same null values. createTemporaryFileForFilePart creates a fresh
 * temporary file.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Getter;

public class MessageUtils {

    /**
     * The kind of the first element decides how the whole list is read; a null or empty list gives
     * the localized empty text with length 0, and a null or unknown first element throws
     * FeatureNotSupportedException.
     */
    public static LogEntry toLogEntry(List parts) {
        LogEntry logEntry;
        if (parts != null && !parts.isEmpty()) {
            Object obj = parts.get(0);
            if (obj instanceof IncomingPart) {
                logEntry = MessageUtils.toLogEntryForIncoming(parts);
            } else if (obj instanceof OutgoingPart) {
                logEntry = MessageUtils.toLogEntryForOutgoing(parts);
            } else {
                throw new FeatureNotSupportedException("unknown message part type: " + (obj == null ? "null" : obj.getClass()));
            }
        } else {
            logEntry = new LogEntry(Lang.get("common.empty"), 0);
        }
        return logEntry;
    }

    private static LogEntry toLogEntryForIncoming(List<IncomingPart> parts) {
        long length = 0;
        String result = "";
        if (parts != null && !parts.isEmpty()) {
            for (IncomingPart part : parts) {
                // Files add only their size to the length, never text; File.length returns 0 for a
                // missing file.
                if (part instanceof IncomingFile) {
                    IncomingFile filePart = (IncomingFile) part;
                    File file = filePart.getFile();
                    if (file != null) {
                        try {
                            length += file.length();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else if (part instanceof IncomingObject) {
                    IncomingObject objectPart = (IncomingObject) part;
                    try {
                        List<byte[]> data = objectPart.getData();
                        if (data != null) {
                            byte[] bytes = MessagePartBlockUtils.fromBlocks(data);
                            length += bytes.length;
                            // Object texts are joined with " | ": parts decoding to "a" and "bc"
                            // plus a 10-byte file give the text "a | bc" and the length 13.
                            result += (result.isEmpty() ? "" : " | ") + new String(bytes, StandardCharsets.UTF_8);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                } else {
                    // Unknown part types append this marker without the " | " separator.
                    result += "unsupported part type";
                }

            }
        }
        if (result.isEmpty()) {
            result = Lang.get("common.empty");
        }
        return new LogEntry(result, length);
    }

    /**
     * Mirrors toLogEntryForIncoming for outgoing parts, whose object data is a byte[][] rather
     * than a List.
     */
    private static LogEntry toLogEntryForOutgoing(List<OutgoingPart> parts) {
        long length = 0;
        String result = "";
        if (parts != null && !parts.isEmpty()) {
            for (OutgoingPart part : parts) {
                if (part instanceof OutgoingFile) {
                    OutgoingFile filePart = (OutgoingFile) part;
                    File file = filePart.getFile();
                    if (file != null) {
                        try {
                            length += file.length();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else if (part instanceof OutgoingObject) {
                    OutgoingObject objectPart = (OutgoingObject) part;
                    try {
                        byte[][] data = objectPart.getData();
                        if (data != null) {
                            byte[] bytes = MessagePartBlockUtils.fromBlocks(data);
                            length += bytes.length;
                            result += (result.isEmpty() ? "" : " | ") + new String(bytes, StandardCharsets.UTF_8);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                } else {
                    result += "unsupported part type";
                }

            }
        }
        if (result.isEmpty()) {
            result = Lang.get("common.empty");
        }
        return new LogEntry(result, length);
    }

    /**
     * Appends one OutgoingFile per non-null File-typed field declared directly on the response's
     * class, in getDeclaredFields order; inherited fields are not visited.
     */
    public static void addFileParts(Object response, boolean deleteFile, List<OutgoingPart> parts) throws IllegalAccessException {
        Field[] fields = response.getClass().getDeclaredFields();
        for (Field field : fields) {
            Class<?> fieldClass = field.getType();
            if (File.class.isAssignableFrom(fieldClass)) {
                field.setAccessible(true);
                File file = ((File) field.get(response));
                if (file != null) {
                    parts.add(new OutgoingFile(file, deleteFile));
                }
            }
        }
    }

    /**
     * The n-th non-null File field takes the part at index n, since index 0 holds the JSON object
     * part; too few parts end in IndexOutOfBoundsException, and a non-file part in
     * ClassCastException.
     */
    public static void loadFileParts(Object response, List<IncomingPart> parts) throws IllegalAccessException {
        Field[] fields = response.getClass().getDeclaredFields();
        int filePartIndex = 1;
        for (Field field : fields) {
            Class<?> fieldClass = field.getType();
            if (File.class.isAssignableFrom(fieldClass)) {
                field.setAccessible(true);
                File currentFile = ((File) field.get(response));
                if (currentFile != null) {
                    IncomingFile filePart = (IncomingFile) parts.get(filePartIndex);
                    // The received file takes the sender's file name, then the field is pointed at
                    // this local file instead of the value read from JSON.
                    filePart.renameTo(currentFile.getName());
                    field.set(response, filePart.getFile());
                    filePartIndex++;
                }
            }
        }
    }

    public static File createTemporaryFileForFilePart() throws IOException {
        // Creates an empty file in the default temporary directory, with a generated name between
        // this prefix and suffix.
        return File.createTempFile("upload_tenant_", ".tmp");
    }

    @Getter
    public static class LogEntry {

        private String text;
        private long dataLength;

        public LogEntry(String text, long dataLength) {
            this.text = text;
            this.dataLength = dataLength;
        }
    }
}
