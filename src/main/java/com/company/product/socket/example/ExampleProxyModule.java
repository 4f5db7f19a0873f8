/*
 * Serves the example's requests. Each complete request is decoded into an ExampleRequest, and its
 * action picks an answer. The answer goes back under the request's message id, on the connection
 * the request came from. An exception raised while choosing the answer becomes the answer itself,
 * so the caller receives it instead of waiting.
 */
package com.company.product.socket.example;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * The example's transport: it keeps its connections, and answers the requests that come to it.
 */
public class ExampleProxyModule extends ProxyModule {

    /**
     * Filled by each ExampleConnection's constructor and keyed by connection identifier.
     */
    @Getter
    private final Map<String, ExampleConnection> connections = new ConcurrentHashMap<>();

    @Override
    protected void processIncomingMessage(ProcessIncomingMessageRequest request) throws Exception {
        Example.log("request " + request.getMessageId() + ": " + MessageUtils.toLogEntry(request.getParts()).getText());
        Example.ExampleRequest call = (Example.ExampleRequest) IncomingMessageUtils
                .fromIncomingParts(request.getParts(), Example.ExampleRequest.class).getMessage();
        Object answer = null;
        String customFileName = null;
        try {
            // A null action makes the String switch throw NullPointerException, which is caught
            // below and sent back like any other exception.
            switch (call.getAction()) {
                case "greet":
                    answer = new Example.ExampleAnswer().setText("Hello, " + call.getText());
                    break;
                case "file":
                    answer = writeFile("greeting.tmp", "Hello, " + call.getText());
                    // The file is written as greeting.tmp, and the custom name turns a text of
                    // report into report.txt.
                    customFileName = call.getText() + ".txt";
                    break;
                case "files":
                    answer = new Example.ExampleAnswer().setText("Two files for " + call.getText())
                            .setNote(writeFile("note.txt", call.getText()))
                            .setData(writeFile("data.txt", call.getText().repeat(MessagePartBlockUtils.BLOCK_SIZE)));
                    break;
                case "nothing":
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action: " + call.getAction());
            }
        } catch (Exception e) {
            answer = e;
        }
        List<OutgoingPart> parts = OutgoingMessageUtils.toOutgoingParts(answer, true, true, customFileName);
        Example.log("answer " + request.getMessageId() + ": "
                + StringUtils.abbreviate(MessageUtils.toLogEntry(parts).getText(), 200));
        // No handler is registered because this message is itself the reply. The request's id lets
        // the caller's waiting handler claim it.
        putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId(request.getMessageId()).setParts(parts)
                .setTargetStream(connections.get(request.getSource().getConnectionIdentifier()).getOut()));
    }

    private static File writeFile(String name, String content) throws IOException {
        // Each file gets a new temporary folder, so calls that reuse a name do not collide.
        return Files.writeString(Files.createTempDirectory("example_").resolve(name), content).toFile();
    }

    @Override
    public void errorException(Throwable t) {
        Example.log("error: " + t);
    }

    @Override
    public void info(String key, Object... args) {
        Example.log(Lang.get(key, args));
    }
}
