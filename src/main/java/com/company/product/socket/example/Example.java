/*
 * Starts a loopback SSL server and client in one process and prints five calls between them: a
 * JSON answer, a file under a custom name, an answer holding two files, an unknown action whose
 * exception comes back, and an empty answer. listen, connect and selfSignedContext are also used
 * by RoundTripTest to set up its connections.
 */
package com.company.product.socket.example;

import com.company.product.socket.utils.SocketUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The library's caller in one run: a server and a client over SSL sockets on 127.0.0.1, and a few calls between them.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SSLContext ssl = selfSignedContext();
        // The server and the client get separate modules, so each side has its own sender thread
        // and its own connection map.
        SSLServerSocket server = listen(ssl, new ExampleProxyModule());
        ExampleConnection client = connect(ssl, server.getLocalPort(), new ExampleProxyModule());

        // Each call blocks until its answer arrives or its wait time of 10000 runs out.
        show(ExampleCall.send(client, new ExampleRequest().setAction("greet").setText("world"), ExampleAnswer.class, 10000));
        show(ExampleCall.send(client, new ExampleRequest().setAction("file").setText("report"), File.class, 10000));
        show(ExampleCall.send(client, new ExampleRequest().setAction("files").setText("ab"), ExampleAnswer.class, 10000));
        show(ExampleCall.send(client, new ExampleRequest().setAction("launch").setText("rocket"), ExampleAnswer.class, 10000));
        show(ExampleCall.send(client, new ExampleRequest().setAction("nothing"), ExampleAnswer.class, 10000));

        // The client's reader thread is joined after termination, so main ends only once that
        // thread has stopped.
        client.terminateConnection();
        client.join();
        server.close();
    }

    /**
     * An exception is printed as its toString text rather than through its fields. A File answer
     * also prints its custom name and its content.
     */
    private static void show(ExampleCall call) throws IOException {
        Object response = call.getResponse();
        System.out.println("CALL   " + SocketUtils.getSharedGsonInstance().toJson(call.getRequest()));
        System.out.println("ANSWER " + (response == null ? "null" : response.getClass().getSimpleName() + " "
                + SocketUtils.getSharedGsonInstance().toJson(response instanceof Throwable ? response.toString() : response)));
        if (response instanceof File) {
            System.out.println("       custom file name " + call.getResponseCustomFileName() + ", content: "
                    + Files.readString(((File) response).toPath()));
        } else if (response instanceof ExampleAnswer && ((ExampleAnswer) response).getData() != null) {
            File note = ((ExampleAnswer) response).getNote();
            File data = ((ExampleAnswer) response).getData();
            System.out.println("       " + note.getName() + " holds " + note.length() + " bytes, "
                    + data.getName() + " " + data.length());
        }
    }

    static void log(String text) {
        System.out.println("  [log] " + text);
    }

    /**
     * Accepts connections on 127.0.0.1 and a free port, each read by an ExampleConnection of the given module
     */
    public static SSLServerSocket listen(SSLContext ssl, ExampleProxyModule module) throws IOException {
        // Port 0 lets the system pick a free port, read back later through getLocalPort; 50 is the
        // backlog of pending connections.
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    // Each accepted socket gets its own connection named after its remote port,
                    // and all of them share this module. That number is the client's local port,
                    // which RoundTripTest uses to find the server side.
                    ExampleConnection connection = new ExampleConnection("server-" + socket.getPort(), socket, module);
                    connection.initialize();
                    connection.start();
                } catch (Exception e) {
                    // Closing the server makes accept throw; that exception ends the loop
                    // unreported, while other exceptions are reported and accepting goes on.
                    if (!server.isClosed()) {
                        module.errorException(e);
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static ExampleConnection connect(SSLContext ssl, int port, ExampleProxyModule module) throws Exception {
        SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port);
        ExampleConnection connection = new ExampleConnection("client-" + socket.getLocalPort(), socket, module);
        connection.initialize();
        connection.start();
        return connection;
    }

    /**
     * An SSL context that both holds and trusts a self-signed key, made by the JDK's keytool into a temporary folder
     */
    public static SSLContext selfSignedContext() throws Exception {
        Path folder = Files.createTempDirectory("example_key_");
        Path keyFile = folder.resolve("key.p12");
        // The random password guards the key store file only while it exists; after loading, the
        // file and its folder are deleted and the key is held in memory only.
        char[] password = UUID.randomUUID().toString().toCharArray();
        // keytool is taken from the running JDK. -validity 1 gives a certificate valid for one
        // day, and inheritIO shows keytool's output on this console.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "example", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyFile.toString(), "-storepass", new String(password))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyFile)) {
            keyStore.load(in, password);
        }
        Files.delete(keyFile);
        Files.delete(folder);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key and as trust material, so each end trusts the other's
        // certificate, which is the same certificate.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A null SecureRandom selects the default source.
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ssl;
    }

    /**
     * action picks the server's branch in ExampleProxyModule, and text is its input.
     */
    @Accessors(chain = true)
    @Getter
    @Setter
    public static class ExampleRequest {

        private String action;
        private String text;

    }

    /**
     * Answer of greet and files; the tests expect both File fields to arrive as received files
     * under their own names.
     */
    @Accessors(chain = true)
    @Getter
    @Setter
    public static class ExampleAnswer {

        private String text;
        private File note;
        private File data;

    }
}
