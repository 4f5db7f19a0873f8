/*
 * Tests MessageUtils.toLogEntry, which reduces a list of incoming or outgoing parts to a log text
 * and a data length, and refuses lists holding anything else. A final test sends an object through
 * OutgoingMessageUtils.toOutgoingParts and then IncomingMessageUtils.fromIncomingParts. It checks
 * that only the field declared as File travels as a separate file part.
 */
package com.company.product.socket.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageUtilsTest {

    @Test
    void logEntryOfIncomingPartsJoinsTextsAndCountsFileLength() throws Exception {
        File file = File.createTempFile("log", ".tmp");
        file.deleteOnExit();
        // Ten bytes are written so the file part adds exactly 10 to the data length.
        Files.write(file.toPath(), new byte[10]);
        List<?> parts = Arrays.asList(
                new IncomingObject().setBlockType(BLOCK_TYPE.JSON).setData(Arrays.asList(MessagePartBlockUtils.toBlocks(BLOCK_TYPE.JSON, "{}".getBytes()))),
                new IncomingFile(file),
                new IncomingObject().setBlockType(BLOCK_TYPE.JSON).setData(Arrays.asList(MessagePartBlockUtils.toBlocks(BLOCK_TYPE.JSON, "1".getBytes()))));

        MessageUtils.LogEntry entry = MessageUtils.toLogEntry(parts);

        // The two JSON texts are joined with " | " and the file adds no text. The length is 13: 2
        // bytes of "{}", 10 bytes of file and 1 byte of "1".
        assertEquals("{} | 1", entry.getText());
        assertEquals(13, entry.getDataLength());
    }

    @Test
    void logEntryOfOutgoingPartsAndOfNoParts() {
        MessageUtils.LogEntry outgoing = MessageUtils.toLogEntry(Arrays.asList(
                new OutgoingObject(MessagePartBlockUtils.toBlocks(BLOCK_TYPE.JSON, "\"x\"".getBytes()))));
        // A part with null data and an empty list are both expected to log as the localized
        // "empty" text.
        MessageUtils.LogEntry nullPart = MessageUtils.toLogEntry(Arrays.asList(new OutgoingObject(null)));

        assertEquals("\"x\"", outgoing.getText());
        assertEquals(3, outgoing.getDataLength());
        assertEquals(Lang.get("common.empty"), nullPart.getText());
        assertEquals(Lang.get("common.empty"), MessageUtils.toLogEntry(Collections.emptyList()).getText());
    }

    @Test
    void logEntryOfUnknownPartsIsRefused() {
        // A String is neither an incoming nor an outgoing part, so building a log entry from it
        // throws.
        assertThrows(FeatureNotSupportedException.class, () -> MessageUtils.toLogEntry(Arrays.asList("text")));
    }

    /**
     * code is declared as Object and file as File, so the round trip below expects two parts: one
     * JSON part and one file part.
     */
    static class Answer {

        private Object code;
        private File file;

    }

    @Test
    void onlyFieldsDeclaredAsFileCarryFileParts() throws Exception {
        Answer sent = new Answer();
        sent.code = "x";
        sent.file = File.createTempFile("sent", ".tmp");
        sent.file.deleteOnExit();
        File received = File.createTempFile("received", ".tmp");

        List<OutgoingPart> parts = OutgoingMessageUtils.toOutgoingParts(sent, false, true, null);
        // Only the JSON data of the first outgoing part is reused, paired with a different local
        // file. Because that file's name differs, the matching name asserted below must come from
        // the JSON.
        Answer answer = (Answer) IncomingMessageUtils.fromIncomingParts(Arrays.asList(new IncomingObject()
                .setBlockType(BLOCK_TYPE.JSON).setData(Arrays.asList(((OutgoingObject) parts.get(0)).getData())),
                new IncomingFile(received)), Answer.class).getMessage();

        assertEquals(2, parts.size());
        assertEquals("x", answer.code);
        assertEquals(sent.file.getName(), answer.file.getName());
        // Registered for deletion only after the assertions have used it.
        answer.file.deleteOnExit();
    }
}
