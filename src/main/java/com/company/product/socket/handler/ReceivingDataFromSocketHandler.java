/*
 * Runs a background thread that reads serialized chunks from one TLS socket and passes each,
 * tagged with the peer host and connection id, to the proxy module's incoming queue. Callers
 * construct it, call initialize to open the object streams and run the subclass hooks, then start
 * the thread. run loops until the connection is closed or a read fails. closeSocketConnection,
 * terminateConnection and the reader loop share the stream fields and the closed flag, so a
 * deliberate shutdown can be told apart from a peer disconnect or other failure, which subclasses
 * handle through their abstract hooks.
 */
package com.company.product.socket.handler;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.SocketChunkDataDto;
import com.company.product.socket.dto.SocketChunkInfo;

import java.io.EOFException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.net.ssl.SSLSocket;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public abstract class ReceivingDataFromSocketHandler extends Thread {

    private SSLSocket clientSocket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private final ProxyModule proxyModule;
    /**
     * Set by terminateConnection so the reader loop stops and the exception it then sees is logged
     * as a self-close; isClosedBySelf clears it again.
     */
    private volatile boolean closed;

    private final String connectionIdentifier;
    private final String peerHost;

    private final DateTime created = new DateTime();


    /**
     * Guards closeSocketConnection; of two concurrent callers, the second finds clientSocket
     * already null and does nothing.
     */
    private final Object LOCK = new Object();

    public ReceivingDataFromSocketHandler(String connectionIdentifier, SSLSocket socket, ProxyModule proxyModule) {
        this.connectionIdentifier = connectionIdentifier;
        this.clientSocket = socket;
        // Captured once here so the host stays available after close nulls the socket; on an
        // SSLSocket, getSession starts the handshake if it has not run yet.
        this.peerHost = socket.getSession().getPeerHost();
        this.proxyModule = proxyModule;
    }

    public void initialize() throws Exception {
        try {
            // The output stream is created first because the ObjectInputStream constructor blocks
            // until it reads the peer's stream header, which the peer's ObjectOutputStream writes
            // on creation.
            out = new ObjectOutputStream(clientSocket.getOutputStream());
            in = new ObjectInputStream(clientSocket.getInputStream());
            // Deserialization accepts SocketChunkDataDto and rejects every other class, so
            // unexpected objects fail inside readUnshared.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(SocketChunkDataDto.class.getName() + ";!*"));
            logConnectionInfo(clientSocket, connectionIdentifier);
            sendAuthenticationDataIfNeeded();
        } catch (Throwable t) {
            // Any failure releases the streams and socket that were opened and reports the error
            // before rethrowing it to the caller.
            closeSocketConnection();
            proxyModule.errorException(t);
            throw t;
        }
    }

    protected abstract void sendAuthenticationDataIfNeeded() throws Exception;
    protected abstract void logConnectionInfo(SSLSocket socket, String connectionIdentifier);

    /**
     * Closes in, then out, then the socket, each in its own try so one failure does not stop the
     * rest. The fields are nulled so the reader loop sees in == null and later calls do nothing.
     */
    public void closeSocketConnection() {
        synchronized (LOCK) {
            if (clientSocket != null) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Throwable t) {
                    proxyModule.errorException(t);
                }
                in = null;

                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Throwable t) {
                    proxyModule.errorException(t);
                }
                out = null;

                try {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                } catch (Throwable t) {
                    proxyModule.errorException(t);
                }
                clientSocket = null;
            }
        }
    }

    public String getPartnerHostAddress() {
        // Copied to a local so a concurrent close cannot null it between the check and the use;
        // returns null once the connection is closed.
        SSLSocket clientSocket = getClientSocket();
        return clientSocket != null ? clientSocket.getInetAddress().getHostAddress() : null;
    }

    @Override
    public void run() {
        long threadStart = System.currentTimeMillis();
        setName(Lang.get("lib-socket-call.thread.receiving.request", getId(), connectionIdentifier, peerHost));
        logThreadInfo(connectionIdentifier, getName());

        Object o;
        SocketChunkDataDto socketChunkDataDto;
        String messageId = null;
        try {
            while (true) {
                if (closed) break;
                // A local copy keeps a concurrent close from nulling the stream mid-iteration;
                // null means the connection was already closed.
                ObjectInputStream localIn = in;
                if (localIn == null) break;
                // Blocks until the next object arrives. Closing the socket from another thread
                // makes this throw, which is how terminateConnection ends the loop; a peer close
                // shows up as EOFException.
                o = localIn.readUnshared();
                if (o instanceof SocketChunkDataDto) {
                    socketChunkDataDto = (SocketChunkDataDto) o;
                } else {
                    throw new FeatureNotSupportedException("unsupported block type");
                }
                // messageId tracks the message being received: it is set from the first chunk and
                // cleared after the chunk marked last. If chunks A(1) and A(2) arrive and then EOF
                // occurs, messageId is still "A" and the partial message is destroyed; if A's last
                // chunk had arrived, nothing is destroyed.
                if (messageId == null) {
                    messageId = socketChunkDataDto.getMessageId();
                }
                proxyModule.putMessageToIncomingQueue(new SocketChunkInfo(peerHost, connectionIdentifier),
                        socketChunkDataDto);
                if (socketChunkDataDto.isLast()) {
                    messageId = null;
                }
            }
        } catch (Throwable t) {
            try {
                // Classification runs before close, because isClosedBySelf must read the closed
                // flag set by terminateConnection; each step is guarded so cleanup continues after
                // a failing hook.
                handleSocketException(t);
            } catch (Throwable t1) {
                proxyModule.errorException(t1);
            }
            try {
                closeSocketConnection();
            } catch (Throwable t1) {
                proxyModule.errorException(t1);
            }
            if (messageId != null) {
                proxyModule.destroyIncomingMessage(messageId);
            }
        }
        // Reached after a normal loop exit or after the cleanup in the catch block.
        long duration = System.currentTimeMillis() - threadStart;
        logDuration(duration);
    }

    protected abstract void logThreadInfo(String connectionIdentifier, String threadName);
    protected abstract void processException(Throwable t);
    protected abstract void processRetryConnection(Throwable t);

    protected abstract void logDuration(long duration);

    private boolean isClosedByPartner(Throwable t) {
        return t instanceof EOFException;
    }

    private boolean isClosedBySelf(Throwable t) {
        // Reading also resets the flag, so only the first exception after terminateConnection
        // counts as a self-close.
        boolean result = closed;
        closed = false;
        return result;
    }

    private void handleSocketException(Throwable t) {
        try {
            // The self-close check comes first because closing our own socket can itself surface
            // as an EOF or socket exception. EOF from the peer goes to processException; any other
            // error is logged and passed to processRetryConnection.
            if (isClosedBySelf(t)) {
                proxyModule.info("lib-socket-call.thread.receiving.closed.itself", t.toString());
            } else if (isClosedByPartner(t)) {
                processException(t);
            } else {
                getProxyModule().errorException(t);
                processRetryConnection(t);
            }
        } catch (Throwable t1) {
            if (getProxyModule() != null) {
                getProxyModule().errorException(t1);
            }
        }
    }

    public void terminateConnection() {
        // The flag is set before closing, so the reader's resulting exception is classified as a
        // self-close.
        closed = true;
        closeSocketConnection();
    }

    public abstract boolean isConnected();

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public String getPeerHost() {
        return peerHost;
    }

    public DateTime getCreated() {
        return created;
    }
}
