/*
 * Binds SendingMessageCallHandler to one ExampleConnection: its hooks take the module and the
 * output stream from that connection and send logging to Example.log. Each call runs as its own
 * thread, and send starts that thread and waits for it to end.
 */
package com.company.product.socket.example;

import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.SendingMessageCallHandler;

import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One call of the example over a client connection.
 */
public class ExampleCall extends SendingMessageCallHandler {

    private final ExampleConnection connection;

    public ExampleCall(ExampleConnection connection, Example.ExampleRequest request, Class returnedClass, int maxWaitTime) {
        super(request, returnedClass, request.getAction(), maxWaitTime);
        this.connection = connection;
    }

    /**
     * Sends the call and waits for its answer
     */
    public static ExampleCall send(ExampleConnection connection, Example.ExampleRequest request, Class returnedClass,
                                  int maxWaitTime) throws InterruptedException {
        ExampleCall call = new ExampleCall(connection, request, returnedClass, maxWaitTime);
        call.start();
        // join returns only after the call's thread has ended, so getResponse can be read right
        // away.
        call.join();
        return call;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <P extends ProxyModule> P getProxyModule() {
        // Unchecked cast: the module type the caller expects is not checked here.
        return (P) connection.getProxyModule();
    }

    @Override
    protected ObjectOutputStream getOut() {
        return connection.getOut();
    }

    @Override
    protected void logException(Throwable t) {
        Example.log("call failed: " + t);
    }

    @Override
    protected void logRequestDuration(long threadId, long duration, String actionMethod) {
        Example.log(actionMethod + " answered within " + duration + " ms");
    }

    @Override
    protected void logOutgoingMessage(byte[] jsonData, String messageId) {
        // The outgoing JSON is decoded as UTF-8 for the log.
        Example.log("sending " + messageId + ": " + new String(jsonData, StandardCharsets.UTF_8));
    }
}
