/*
 * Builds the outgoing part list for a response, the counterpart of
 * IncomingMessageUtils.fromIncomingParts. A File becomes a FILE_INFO JSON part naming it followed
 * by the file itself, and a Throwable becomes one EXCEPTION part carrying its class name, message
 * and Java-serialized form. Any other object becomes a JSON part, optionally followed by its File
 * fields as file parts. serializeException produces the serialized form for the exception case.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OutgoingMessageUtils {
    /**
     * Initial size of the buffer for writing exception object
     */
    private static final int EXCEPTION_SERIALIZATION_BUFFER_SIZE = 4096;

    /**
     * deleteFile goes to every OutgoingFile created; useMultipartResponse matters only for plain
     * objects, and responseCustomFileName only for File messages, where it is passed to
     * ObjectUtils.firstNonNull ahead of the file's own name.
     */
    public static List<OutgoingPart> toOutgoingParts(Object message, boolean deleteFile, boolean useMultipartResponse, @N String responseCustomFileName) throws IllegalAccessException {
        List<OutgoingPart> parts;
        if (message != null) {
            if (message instanceof File) {
                //File part
                MessageFilePart part = new MessageFilePart()
                        .setFileName(ObjectUtils.firstNonNull(responseCustomFileName, ((File) message).getName()));
                byte[] partBytes = SocketUtils.getSharedGsonInstance().toJson(part).getBytes(StandardCharsets.UTF_8);
                byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.FILE_INFO, partBytes);
                // The receiver renames the delivered file to the name in this FILE_INFO part.
                parts = CollectionUtils.arl(new OutgoingObject(partBlocks), new OutgoingFile((File) message, deleteFile));
            } else if (message instanceof Throwable) {
                //Json Exception serialization
                MessageExceptionPart part = new MessageExceptionPart()
                        .setClassCanonicalName(message.getClass().getCanonicalName())
                        .setDetailedMessage(((Throwable) message).getMessage())
                        .setException(serializeException((Throwable) message));
                byte[] partBytes = SocketUtils.getSharedGsonInstance().toJson(part).getBytes(StandardCharsets.UTF_8);
                byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.EXCEPTION, partBytes);
                parts = CollectionUtils.arl(new OutgoingObject(partBlocks));
            } else {
                //Json serialization
                byte[] partBytes = SocketUtils.getSharedGsonInstance().toJson(message).getBytes(StandardCharsets.UTF_8);
                byte[][] partBlocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, partBytes);
                if (useMultipartResponse) {//Additionally, add if have file part(s)
                    parts = new ArrayList<>();
                    parts.add(new OutgoingObject(partBlocks));
                    //Add file parts if found
                    MessageUtils.addFileParts(message, deleteFile, parts);
                } else {
                    parts = CollectionUtils.arl(new OutgoingObject(partBlocks));
                }
            }
        } else {
            //Send json null part anyway
            parts = CollectionUtils.arl(new OutgoingObject(null));
        }
        return parts;
    }

    /**
     * Method used to serialize exception objects
     *
     * @param throwable Throwable object
     * @return Serialized throwable
     */
    private static byte[] serializeException(Throwable throwable) {
        byte[] serializedException = null;

        // The ObjectOutputStream is closed before toByteArray, so everything it wrote is in the
        // buffer.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(EXCEPTION_SERIALIZATION_BUFFER_SIZE)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(throwable);
                oos.flush();
            } catch (IOException e) {
                // A write failure, such as a non-serializable field inside the exception, yields
                // null rather than partial bytes.
                e.printStackTrace();
                return null;
            }

            serializedException = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return serializedException;
    }
}
