/*
 * Tests IncomingMessageUtils.fromIncomingParts. Each test builds incoming parts from text with
 * MessagePartBlockUtils.toBlocks, decodes them against an expected class, and checks the message
 * that is returned rather than thrown. Error parts and surplus parts become IOExceptions,
 * unparsable JSON becomes an ErrorRuntimeObject, and exception parts become Throwables. The
 * helpers part and read are shared by these tests.
 */
package com.company.product.socket.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IncomingMessageUtilsTest {

    /**
     * Splits the text's bytes, taken with the platform default charset, into blocks of the given
     * type, so the part holds its data in the same block form the decoder reads.
     */
    private static IncomingObject part(BLOCK_TYPE type, String text) {
        return new IncomingObject().setBlockType(type)
                .setData(Arrays.asList(MessagePartBlockUtils.toBlocks(type, text.getBytes())));
    }

    /**
     * Returns getMessage of the decoded result, so failures the decoder reports as values
     * (exceptions, error objects) reach the asserts as plain objects.
     */
    private static Object read(Class<?> returnedClass, IncomingPart... parts) {
        return IncomingMessageUtils.fromIncomingParts(Arrays.asList(parts), returnedClass).getMessage();
    }

    @Test
    void errorPartGivesIOException() {
        // The JSON part comes first and the ERROR part follows it; the expected result is an
        // IOException carrying the localized error-response text.
        Object response = read(Map.class, part(BLOCK_TYPE.JSON, "{}"), part(BLOCK_TYPE.ERROR, ""));

        assertInstanceOf(IOException.class, response);
        assertEquals(Lang.get("lib-socket-call.sending.error.response"), ((IOException) response).getMessage());
    }

    @Test
    void tooManyPartsGiveIOException() {
        // An exception part followed by a JSON part, and a file-info part followed by two files,
        // each hold one part too many; the two cases are expected to yield different message keys.
        Object exception = read(Void.class, part(BLOCK_TYPE.EXCEPTION, "{}"), part(BLOCK_TYPE.JSON, "{}"));
        Object file = read(File.class, part(BLOCK_TYPE.FILE_INFO, "{\"fileName\":\"a\"}"),
                new IncomingFile(new File("a")), new IncomingFile(new File("b")));

        assertEquals(Lang.get("lib-socket-call.sending.too.many.parts"), ((IOException) exception).getMessage());
        assertEquals(Lang.get("lib-socket-call.sending.too.many.parts2"), ((IOException) file).getMessage());
    }

    @Test
    void unreadableJsonGivesErrorRuntimeObjectWithItsText() {
        // "{not a list" cannot be parsed as a List, so the raw text is expected back inside the
        // returned object.
        Object response = read(List.class, part(BLOCK_TYPE.JSON, "{not a list"));

        assertInstanceOf(ErrorRuntimeObject.class, response);
        assertEquals("{not a list", ((ErrorRuntimeObject) response).getResponseText());
    }

    @Test
    void exceptionPartGivesOnlyAThrowable() throws IOException {
        // Serialized bytes of a Date, which is not a Throwable, are used as the exception payload
        // in the second case below.
        ByteArrayOutputStream date = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(date)) {
            out.writeObject(new Date(0));
        }
        // StringBuilder is not a Throwable, so the expected result is a ClassCastException rather
        // than an exception of the named class.
        Object notThrowable = read(Void.class, part(BLOCK_TYPE.EXCEPTION, SocketUtils.getSharedGsonInstance().toJson(
                new MessageExceptionPart().setClassCanonicalName("java.lang.StringBuilder").setDetailedMessage("x"))));
        Object serializedDate = read(Void.class, part(BLOCK_TYPE.EXCEPTION, SocketUtils.getSharedGsonInstance().toJson(
                new MessageExceptionPart().setClassCanonicalName("java.io.IOException").setDetailedMessage("x")
                        .setException(date.toByteArray()))));

        assertInstanceOf(ClassCastException.class, notThrowable);
        // Even though the serialized object is a Date, the result is expected to be an IOException
        // of the named class with the detailed message "x".
        assertInstanceOf(IOException.class, serializedDate);
        assertEquals("x", ((IOException) serializedDate).getMessage());
    }
}
