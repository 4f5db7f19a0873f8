/*
 * Turns outgoing messages into numbered chunks on an object stream, and rebuilds received chunks
 * into whole messages. A caller that expects a reply registers a MessageResponseHandler through
 * putMessageToOutgoingQueue. Each connection's reader feeds every chunk to
 * putMessageToIncomingQueue, which builds the message part by part; the chunk marked last
 * dispatches the message on a new daemon thread. Three maps keyed by message id are shared by the
 * sender thread, the readers and the dispatch threads, and all three are concurrent maps.
 * Subclasses supply processIncomingMessage and the error and info hooks.
 */
package com.company.product.socket;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.dto.SocketChunkDataDto;
import com.company.product.socket.dto.SocketChunkInfo;
import com.company.product.socket.sending.MessageResponseHandler;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The transport between the handlers and the connections. Its sender thread writes each queued message whole to its
 * target stream as chunks; the chunks that the connections read are put back together into messages, each handed on
 * to the handler waiting for it, or else to processIncomingMessage.
 */
public abstract class ProxyModule {

    /**
     * Unbounded, so adding never blocks; only the sender thread takes from it, one message at a
     * time.
     */
    private final BlockingQueue<OutgoingMessage> outgoingQueue = new LinkedBlockingQueue<>();
    private final Map<String, MessageResponseHandler> waitingHandlers = new ConcurrentHashMap<>();
    /**
     * An entry is created by a message's first chunk and removed by its last chunk or by
     * destroyIncomingMessage.
     */
    private final Map<String, ProcessIncomingMessageRequest> incomingMessages = new ConcurrentHashMap<>();
    /**
     * The part of each incoming message whose last block has not come yet
     */
    private final Map<String, IncomingPart> openParts = new ConcurrentHashMap<>();

    public ProxyModule() {
        // Each instance starts its own sender thread here, so a module writes its queued messages
        // one after another from a single thread.
        startDaemon(this::sendQueuedMessages);
    }

    public void putMessageToOutgoingQueue(MessageResponseHandler handler, OutgoingMessage message) {
        // The handler is registered before the message is queued, because the reply can arrive as
        // soon as the message is sent. A reply whose id has no handler goes to
        // processIncomingMessage instead.
        if (handler != null) {
            waitingHandlers.put(message.getMessageId(), handler);
        }
        outgoingQueue.add(message);
    }

    public void putMessageToIncomingQueue(SocketChunkInfo source, SocketChunkDataDto chunk) throws IOException {
        String messageId = chunk.getMessageId();
        // The first chunk of a message creates its request and fixes its source, and later chunks
        // reuse it. Blocks are taken in arrival order; the chunk's order field is not read here.
        ProcessIncomingMessageRequest request = incomingMessages.computeIfAbsent(messageId,
                id -> new ProcessIncomingMessageRequest().setMessageId(id).setSource(source).setParts(new ArrayList<>()));
        byte[] block = chunk.getData();
        // No open part means this block starts a new part, whose type comes from the block's first
        // header byte.
        IncomingPart part = openParts.get(messageId);
        if (part == null) {
            MessagePart.BLOCK_TYPE type = MessagePartBlockUtils.getType(block);
            part = type == MessagePart.BLOCK_TYPE.FILE
                    ? new IncomingFile(MessageUtils.createTemporaryFileForFilePart())
                    : new IncomingObject().setBlockType(type);
            request.getParts().add(part);
            openParts.put(messageId, part);
        }
        // File blocks lose their header and are appended to the part's temporary file. Object
        // blocks are kept whole, headers included.
        if (part instanceof IncomingFile) {
            Files.write(((IncomingFile) part).getFile().toPath(), MessagePartBlockUtils.fromBlocks(new byte[][]{block}),
                    StandardOpenOption.APPEND);
        } else {
            ((IncomingObject) part).getData().add(block);
        }
        // A block flagged as ending its part makes the next block start a new part. For example, a
        // JSON block flagged 1 followed by FILE blocks flagged 0 and 1 gives one IncomingObject
        // and one IncomingFile.
        if (MessagePartBlockUtils.endsPart(block)) {
            openParts.remove(messageId);
        }
        // Both maps forget the id before the message is handed on, so a later message with the
        // same id starts afresh.
        if (chunk.isLast()) {
            incomingMessages.remove(messageId);
            MessageResponseHandler handler = waitingHandlers.remove(messageId);
            // Handling runs on its own thread so the reader can go on reading. Anything it throws,
            // errors included, goes to errorException.
            startDaemon(() -> {
                try {
                    if (handler != null) {
                        handler.processResponse(request);
                    } else {
                        processIncomingMessage(request);
                    }
                } catch (Throwable t) {
                    errorException(t);
                }
            });
        }
    }

    /**
     * Drops a partly received message and deletes the temporary files of its file parts; an
     * unknown id changes nothing.
     */
    public void destroyIncomingMessage(String messageId) {
        openParts.remove(messageId);
        ProcessIncomingMessageRequest request = incomingMessages.remove(messageId);
        if (request != null) {
            for (IncomingPart part : request.getParts()) {
                if (part instanceof IncomingFile) {
                    ((IncomingFile) part).getFile().delete();
                }
            }
        }
    }

    /**
     * Answers a request; the answer goes back by putMessageToOutgoingQueue(null, a message with the request's messageId)
     */
    protected abstract void processIncomingMessage(ProcessIncomingMessageRequest request) throws Exception;

    public abstract void errorException(Throwable t);

    public abstract void info(String key, Object... args);

    /**
     * A failed send is reported, and the loop goes on with the next message.
     */
    private void sendQueuedMessages() {
        try {
            while (true) {
                OutgoingMessage message = outgoingQueue.take();
                try {
                    send(message);
                } catch (Throwable t) {
                    errorException(t);
                }
            }
        } catch (InterruptedException e) {
            // the sender ends when its thread is interrupted
        }
    }

    /**
     * Cuts every part into blocks before writing, reading each file whole into memory, and numbers
     * chunks from 0 across all parts. For example, a one-block JSON part and a 20000-byte file
     * give chunks 0, 1 and 2, and only chunk 2 is marked last.
     */
    private static void send(OutgoingMessage message) throws IOException {
        List<byte[]> blocks = new ArrayList<>();
        for (OutgoingPart part : message.getParts()) {
            if (part instanceof OutgoingFile) {
                byte[] content = Files.readAllBytes(((OutgoingFile) part).getFile().toPath());
                blocks.addAll(Arrays.asList(MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.FILE, content)));
            } else {
                byte[][] data = ((OutgoingObject) part).getData();
                // An object part without data is sent as one header-only JSON block flagged as
                // ending its part.
                blocks.addAll(Arrays.asList(data != null ? data : MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, new byte[0])));
            }
        }
        ObjectOutputStream out = message.getTargetStream();
        for (int order = 0; order < blocks.size(); order++) {
            out.writeUnshared(new SocketChunkDataDto().setMessageId(message.getMessageId()).setOrder(order)
                    .setData(blocks.get(order)).setLast(order == blocks.size() - 1));
            // reset clears the stream's record of written objects, so the stream does not keep
            // every block. flush hands each chunk to the partner at once.
            out.reset();
            out.flush();
        }
        // Files marked for deletion are removed only once every chunk has been written.
        for (OutgoingPart part : message.getParts()) {
            if (part instanceof OutgoingFile && ((OutgoingFile) part).isDeleteFile()) {
                ((OutgoingFile) part).getFile().delete();
            }
        }
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
