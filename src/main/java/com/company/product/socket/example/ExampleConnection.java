/*
 * Reads one SSL connection for the example and registers itself in its module's connection map,
 * from which ExampleProxyModule picks the stream for each answer. It sends no authentication data,
 * and its hooks only log the reader's events.
 */
package com.company.product.socket.example;

import com.company.product.socket.handler.ReceivingDataFromSocketHandler;

import javax.net.ssl.SSLSocket;

/**
 * The example's reader of one connection: the library's caller fills in only the logging hooks.
 */
public class ExampleConnection extends ReceivingDataFromSocketHandler {

    public ExampleConnection(String connectionIdentifier, SSLSocket socket, ExampleProxyModule proxyModule) {
        super(connectionIdentifier, socket, proxyModule);
        // Registering in the constructor, before initialize and start, puts the connection in the
        // map before it can receive a request.
        proxyModule.getConnections().put(connectionIdentifier, this);
    }

    @Override
    protected void sendAuthenticationDataIfNeeded() {
    }

    @Override
    protected void logConnectionInfo(SSLSocket socket, String connectionIdentifier) {
        Example.log("connection " + connectionIdentifier + " uses " + socket.getSession().getProtocol());
    }

    @Override
    protected void logThreadInfo(String connectionIdentifier, String threadName) {
        Example.log(threadName);
    }

    @Override
    protected void processException(Throwable t) {
        Example.log("connection " + getConnectionIdentifier() + " closed by its partner: " + t);
    }

    @Override
    protected void processRetryConnection(Throwable t) {
        Example.log("connection " + getConnectionIdentifier() + " lost: " + t);
    }

    @Override
    protected void logDuration(long duration) {
        Example.log("connection " + getConnectionIdentifier() + " read for " + duration + " ms");
    }

    @Override
    public boolean isConnected() {
        // A connection counts as connected while it has an output stream.
        return getOut() != null;
    }
}
