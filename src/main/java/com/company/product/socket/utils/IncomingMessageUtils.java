/*
 * Turns a list of received parts into one response object plus an optional file name.
 * fromIncomingParts first scans for an ERROR part, then decodes the first part by its block type:
 * EXCEPTION into a rebuilt Throwable, JSON into an instance of the requested class with File
 * fields filled from later parts by MessageUtils.loadFileParts, and FILE_INFO into the received
 * file. Failures are not thrown but returned as the message, raw or wrapped in ErrorRuntimeObject,
 * so callers must check the type of MessageWrapper.message.
 */
package com.company.product.socket.utils;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessageFilePart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

public class IncomingMessageUtils {

    /**
     * Lets through a serialized exception only: its Throwable classes, stack trace and list of suppressed exceptions
     * (an ArrayList, which reads its elements as an Object[])
     */
    private static final ObjectInputFilter EXCEPTION_FILTER = ObjectInputFilter.rejectUndecidedClass(ObjectInputFilter.merge(
            ObjectInputFilter.allowFilter(Throwable.class::isAssignableFrom, ObjectInputFilter.Status.UNDECIDED),
            ObjectInputFilter.Config.createFilter(
                    "java.lang.Object;java.lang.StackTraceElement;java.util.ArrayList;java.util.Collections$EmptyList")));

    /**
     * An empty list returns a wrapper whose message and file name are both null; returnedClass
     * sets the JSON target type and, on failure, whether the error is wrapped.
     */
    public static MessageWrapper fromIncomingParts(List<IncomingPart> parts, Class returnedClass) {
        Object trueObjectResponse = null;
        String responseText = null;
        String responseCustomFileName = null;
        try {
            boolean stopProcessing = false;

            if (parts.isEmpty()) {
                stopProcessing = true;
            }
            if (!stopProcessing) {
                //checking for error part
                for (IncomingPart part : parts) {
                    if (part instanceof IncomingObject) {
                        IncomingObject object = (IncomingObject) part;
                        // An ERROR part anywhere wins: the message becomes a new IOException
                        // object, returned rather than thrown, and all other parts are ignored.
                        if (object.getBlockType().equals(MessagePart.BLOCK_TYPE.ERROR)) {
                            trueObjectResponse = new IOException(Lang.get("lib-socket-call.sending.error.response"));
                            stopProcessing = true;
                            break;
                        }
                    }
                }
            }
            if (!stopProcessing) {
                //here always first part in order will be object part
                IncomingObject firstPart = ((IncomingObject) parts.get(0));
                byte[] firstPartData = MessagePartBlockUtils.fromBlocks(firstPart.getData());
                int partCount = parts.size();
                switch (firstPart.getBlockType()) {
                    case EXCEPTION:
                        if (partCount != 1) {
                            throw new IOException(Lang.get("lib-socket-call.sending.too.many.parts"));
                        }
                        responseText = new String(firstPartData, StandardCharsets.UTF_8);
                        MessageExceptionPart part = SocketUtils.getSharedGsonInstance().fromJson(responseText, MessageExceptionPart.class);
                        if (part.getException() != null) {
                            byte[] bytes = part.getException();
                            // A rejected class or corrupt bytes are only printed, leaving
                            // trueObjectResponse null so the fallback below runs.
                            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                                ois.setObjectInputFilter(EXCEPTION_FILTER);
                                trueObjectResponse = ois.readObject();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        // The fallback loads the named class without initializing it; the class
                        // must extend Throwable and have a public String constructor, which gets
                        // the detailed message, or the outer catch takes over.
                        if (trueObjectResponse == null) {
                            Class<?> clazz = Class.forName(part.getClassCanonicalName(), false, IncomingMessageUtils.class.getClassLoader())
                                    .asSubclass(Throwable.class);
                            Constructor<?> ctor = clazz.getConstructor(String.class);
                            trueObjectResponse = ctor.newInstance(part.getDetailedMessage());
                        }
                        break;

                    case JSON:
                        responseText = new String(firstPartData, StandardCharsets.UTF_8);
                        trueObjectResponse = SocketUtils.getSharedGsonInstance().fromJson(responseText, returnedClass);
                        // The parts after the first are files, matched in order to the object's
                        // File fields.
                        if (partCount > 1) {
                            MessageUtils.loadFileParts(trueObjectResponse, parts);
                        }
                        break;

                    case FILE_INFO:
                        // FILE_INFO must be followed by exactly one IncomingFile; the JSON first
                        // part supplies only the file's name.
                        if (partCount != 2) {
                            throw new IOException(Lang.get("lib-socket-call.sending.too.many.parts2"));
                        }
                        MessageFilePart fileInfoPart = SocketUtils.getSharedGsonInstance().fromJson(new String(firstPartData, StandardCharsets.UTF_8), MessageFilePart.class);
                        IncomingFile filePart = (IncomingFile) parts.get(1);
                        //Override file name
                        filePart.renameTo(fileInfoPart.getFileName());
                        trueObjectResponse = filePart.getFile();
                        responseCustomFileName = fileInfoPart.getFileName();
                        break;

                    default:
                        throw new FeatureNotSupportedException("unsupported part type: " + firstPart.getBlockType());
                }
            }
        } catch (Throwable t) {
            // responseText is set only by the EXCEPTION and JSON branches, so JSON text {"a":1}
            // failing for Foo.class yields ErrorRuntimeObject(text, t), while FILE_INFO failures
            // return t itself.
            if (isRuntimeParsing(responseText, returnedClass)) {
                trueObjectResponse = new ErrorRuntimeObject(responseText, t);
            } else {
                trueObjectResponse = t;
            }
        }
        return new MessageWrapper(trueObjectResponse, responseCustomFileName);
    }

    /**
     * Check need for parsing response for runtime object or not
     */
    private static boolean isRuntimeParsing(String responseText, Class returnedClass) {
        // True only when non-empty text was read and the caller expected neither Void nor a plain
        // String.
        return !returnedClass.equals(Void.class)
                && !returnedClass.equals(String.class)
                && StringUtils.isNotEmpty(responseText);
    }

    @Data
    public static class MessageWrapper {

        private final Object message;
        private final String fileName;
    }
}
