/*
 * Tests the path from ExampleCall to ExampleProxyModule and back over real loopback SSL
 * connections. One server and client, opened once for the class, serve the plain call tests. The
 * tests on timeouts, closing and bad input start their own servers, whose modules record info keys
 * or errors, or never answer. Results that arrive on reader or handler threads are caught with
 * CompletableFuture or polled with waitFor.
 */
package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.dto.SocketChunkDataDto;
import com.company.product.socket.example.Example;
import com.company.product.socket.example.Example.ExampleAnswer;
import com.company.product.socket.example.Example.ExampleRequest;
import com.company.product.socket.example.ExampleCall;
import com.company.product.socket.example.ExampleConnection;
import com.company.product.socket.example.ExampleProxyModule;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE;
import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls over real SSL connections on 127.0.0.1, through the example's caller classes.
 */
class RoundTripTest {

    private static SSLContext ssl;
    private static SSLServerSocket server;
    private static ExampleConnection client;

    @BeforeAll
    static void connect() throws Exception {
        // selfSignedContext runs keytool, so the context is built once for the whole class.
        ssl = Example.selfSignedContext();
        server = Example.listen(ssl, new ExampleProxyModule());
        client = Example.connect(ssl, server.getLocalPort(), new ExampleProxyModule());
    }

    @AfterAll
    static void close() throws IOException {
        client.terminateConnection();
        server.close();
    }

    /**
     * Returns whatever the call produced: the decoded answer, an exception sent back, or an
     * ErrorRuntimeObject when the call itself failed.
     */
    private static Object call(ExampleConnection connection, String action, String text, Class<?> returnedClass,
                               int maxWaitTime) throws InterruptedException {
        return ExampleCall.send(connection, new ExampleRequest().setAction(action).setText(text), returnedClass, maxWaitTime)
                .getResponse();
    }

    /**
     * Polls up to 100 times, 50 ms apart, so a condition has about 5 seconds to become true before
     * the assertion fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void jsonObjectAndNullAnswersComeBack() throws Exception {
        // The ö checks that non-ASCII text survives the round trip. The nothing action sends a
        // null answer, which must come back as null.
        assertEquals("Hello, w\u00f6rld", ((ExampleAnswer) call(client, "greet", "w\u00f6rld", ExampleAnswer.class, 10000)).getText());
        assertNull(call(client, "nothing", null, ExampleAnswer.class, 10000));
    }

    @Test
    void fileAnswerComesUnderItsCustomName() throws Exception {
        // The server writes greeting.tmp, but the received file must carry the custom name, and
        // the call must report that name too.
        ExampleCall call = ExampleCall.send(client, new ExampleRequest().setAction("file").setText("report"), File.class, 10000);

        File file = (File) call.getResponse();
        assertEquals("report.txt", file.getName());
        assertEquals("Hello, report", Files.readString(file.toPath()));
        assertEquals("report.txt", call.getResponseCustomFileName());
    }

    @Test
    void fileFieldsComeBackWithTheirNamesAndContents() throws Exception {
        // The data file holds 32768 bytes across two blocks, so a file that spans blocks is
        // checked next to a one-block note.
        ExampleAnswer answer = (ExampleAnswer) call(client, "files", "ab", ExampleAnswer.class, 10000);

        assertEquals("note.txt", answer.getNote().getName());
        assertEquals("ab", Files.readString(answer.getNote().toPath()));
        assertEquals("data.txt", answer.getData().getName());
        assertEquals("ab".repeat(MessagePartBlockUtils.BLOCK_SIZE), Files.readString(answer.getData().toPath()));
    }

    @Test
    void exceptionThrownByTheServerComesBack() throws Exception {
        // launch has no branch on the server, so the IllegalArgumentException thrown there must
        // come back with its class and message.
        Object response = call(client, "launch", "rocket", ExampleAnswer.class, 10000);

        assertInstanceOf(IllegalArgumentException.class, response);
        assertEquals("Unknown action: launch", ((Throwable) response).getMessage());
    }

    @Test
    void unansweredCallTimesOutAndCallWithoutOutgoingStreamFails() throws Exception {
        // This module ignores every request, so a call to this server can only end by timing out.
        SSLServerSocket silentServer = Example.listen(ssl, new ExampleProxyModule() {
            @Override
            protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
            }
        });
        ExampleConnection connection = Example.connect(ssl, silentServer.getLocalPort(), new ExampleProxyModule());

        Object unanswered = call(connection, "greet", "nobody", ExampleAnswer.class, 200);
        connection.terminateConnection();
        // After termination the call has no stream to write to. It must fail at once with the
        // message for that case, which carries the call's own message id.
        ExampleCall closed = ExampleCall.send(connection, new ExampleRequest().setAction("greet"), ExampleAnswer.class, 10000);
        silentServer.close();

        assertInstanceOf(TimeoutException.class, ((ErrorRuntimeObject) unanswered).getError());
        assertEquals(Lang.get("lib-socket-call.sending.no.outgoing.socket", closed.getMessageId()),
                ((ErrorRuntimeObject) closed.getResponse()).getError().getMessage());
    }

    @Test
    void readerEndsOnItsOwnCloseAndOnThePartnersClose() throws Exception {
        List<String> serverInfoKeys = new CopyOnWriteArrayList<>();
        ExampleProxyModule serverModule = new ExampleProxyModule() {
            @Override
            public void info(String key, Object... args) {
                serverInfoKeys.add(key);
            }
        };
        SSLServerSocket recordingServer = Example.listen(ssl, serverModule);
        SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), recordingServer.getLocalPort());
        CompletableFuture<Throwable> closedByPartner = new CompletableFuture<>();
        // Built by hand instead of through Example.connect, so processException can capture why
        // the client's reader ended.
        ExampleConnection connection = new ExampleConnection("client", socket, new ExampleProxyModule()) {
            @Override
            protected void processException(Throwable t) {
                closedByPartner.complete(t);
            }
        };
        connection.initialize();
        connection.start();
        // One finished call shows that both readers are running before the server side is closed.
        call(connection, "greet", "both readers run", ExampleAnswer.class, 10000);

        // The server named its side after the remote port, which is this socket's local port.
        ExampleConnection serverSide = serverModule.getConnections().get("server-" + socket.getLocalPort());
        serverSide.terminateConnection();
        // Waiting for the server's reader to end ensures its info key is recorded before the list
        // is checked.
        serverSide.join(5000);
        recordingServer.close();

        // The server side closing itself reports only that one key, while the client's reader sees
        // end of stream as a close by its partner.
        assertEquals(List.of("lib-socket-call.thread.receiving.closed.itself"), serverInfoKeys);
        assertInstanceOf(EOFException.class, closedByPartner.get(5, TimeUnit.SECONDS));
    }

    @Test
    void readerRefusesObjectsOtherThanChunks() throws Exception {
        CompletableFuture<Throwable> error = new CompletableFuture<>();
        SSLServerSocket recordingServer = Example.listen(ssl, new ExampleProxyModule() {
            @Override
            public void errorException(Throwable t) {
                error.complete(t);
            }
        });
        ExampleConnection connection = Example.connect(ssl, recordingServer.getLocalPort(), new ExampleProxyModule());
        try {
            // A Date is not a chunk, so the server's reader must refuse it and report the error to
            // its module's errorException.
            connection.getOut().writeUnshared(new Date(0));
            connection.getOut().flush();
        } catch (SocketException e) {
            // the server may refuse and close as soon as it has read the Date's class, before the rest is written
        }

        assertInstanceOf(InvalidClassException.class, error.get(5, TimeUnit.SECONDS));
        connection.terminateConnection();
        recordingServer.close();
    }

    @Test
    void connectionCutInTheMiddleOfAMessageDropsIt() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Entries already in the temporary folder are remembered, so only files made by this test
        // count.
        List<String> before = Arrays.asList(tmp.list());
        ExampleConnection connection = Example.connect(ssl, server.getLocalPort(), new ExampleProxyModule());
        ObjectOutputStream out = connection.getOut();
        // The first of two blocks of a BLOCK_SIZE + 1 byte file is flagged neither as the end of
        // its part nor as the last chunk. This leaves the message half received, with its
        // temporary file open.
        out.writeUnshared(new SocketChunkDataDto().setMessageId("half").setOrder(0).setLast(false)
                .setData(MessagePartBlockUtils.toBlocks(BLOCK_TYPE.FILE, new byte[MessagePartBlockUtils.BLOCK_SIZE + 1])[0]));
        out.flush();
        // The temporary file must appear before the cut; otherwise the final check could pass
        // without anything having been deleted.
        waitFor(() -> Arrays.stream(tmp.list()).anyMatch(name -> name.startsWith("upload_tenant_") && !before.contains(name)));

        connection.terminateConnection();

        // Cutting the connection must drop the half message and delete that file.
        waitFor(() -> Arrays.stream(tmp.list()).noneMatch(name -> name.startsWith("upload_tenant_") && !before.contains(name)));
    }
}
