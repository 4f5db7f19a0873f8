/*
 * Sends one request over the socket as JSON blocks and waits on its own thread for the reply. run
 * builds an OutgoingMessage under a fresh random message id and queues it on the proxy module. It
 * then polls the volatile responseReady flag every 50 ms until processResponse delivers a decoded
 * reply or the wait limit passes. Send failures and timeouts both become an ErrorRuntimeObject
 * response rather than an exception, so callers read getResponse once isResponseReady is true.
 */
package com.company.product.socket.sending;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.CollectionUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

@Getter
public abstract class SendingMessageCallHandler extends Thread implements MessageResponseHandler {

    private Object request;
    private Class returnedClass;
    private String messageId;
    private String actionMethod;
    private int maxWaitTime;
    private volatile boolean responseReady = false;
    private Object response;
    private String responseCustomFileName;
    /**
     * Default used when the constructor gets a non-positive limit: 120 * 60 * 1000 = 7,200,000 ms.
     */
    private static final int MAX_WAIT_TIME = 120 * 60 * 1000; //120 minutes
    /**
     * Notified whenever a response is set, so any thread waiting on this lock wakes; run itself
     * polls the flag instead.
     */
    private final Object WAIT_LOCK = new Object();


    public SendingMessageCallHandler(Object request, Class returnedClass, String actionMethod, int maxWaitTime) {
        this.request = request;
        this.returnedClass = returnedClass;
        this.actionMethod = actionMethod;
        this.messageId = UUID.randomUUID().toString();
        // For example, 0 or -5 becomes 7,200,000 ms, while 30000 is kept.
        this.maxWaitTime = maxWaitTime > 0 ? maxWaitTime : MAX_WAIT_TIME;
    }

    @Override
    public void run() {
        setName(Lang.get("lib-socket-call.thread.processing.request", getId(), String.valueOf(messageId),
                String.valueOf(actionMethod)));
        try {
            doSend();
        } catch (IOException e) {
            logException(e);
            // When the send fails, the error becomes the response at once, with no waiting and no
            // duration logged.
            setResponseReady(new ErrorRuntimeObject("", e));
            return;
        }

        // counter starts at 1 and grows once per sleep. With maxWaitTime 1000, the check first
        // fails when counter reaches 21 (1050 > 1000), that is after 20 sleeps, about one second.
        long counter = 1;
        int CHECK_RATE = 50; // in ms
        while (!isResponseReady()) {
            try {
                Thread.sleep(CHECK_RATE);
                counter++;
            } catch (InterruptedException e) {
                // An interrupt is only printed: waiting continues and that pass does not advance
                // counter.
                e.printStackTrace();
            }
            if (counter * CHECK_RATE > maxWaitTime) {
                setResponseReady(new ErrorRuntimeObject("", new TimeoutException(Lang.get("lib-socket-call.sending.timeout"))));
                break;
            }
        }

        // The duration is derived from the poll count (counter * 50 ms), not measured; it includes
        // the starting count of 1.
        logRequestDuration(Thread.currentThread().getId(), counter * CHECK_RATE, actionMethod);
    }

    @Override
    public void processResponse(ProcessIncomingMessageRequest processRequest) {
        // Reassembles the collected parts into an instance of returnedClass and records any file
        // name that came with it.
        IncomingMessageUtils.MessageWrapper message = IncomingMessageUtils.fromIncomingParts(processRequest.getParts(), returnedClass);
        responseCustomFileName = message.getFileName();
        setResponseReady(message.getMessage());
    }

    private void setResponseReady(Object trueObjectResponse) {
        // response is written before the volatile flag, so a thread that sees responseReady true
        // also sees this response.
        response = trueObjectResponse;
        responseReady = true;
        synchronized (WAIT_LOCK) {
            WAIT_LOCK.notifyAll();
        }
    }

    protected abstract <P extends ProxyModule> P getProxyModule();
    protected abstract void logException(Throwable t);
    protected abstract void logRequestDuration(long threadId, long duration, String actionMethod);

    protected abstract ObjectOutputStream getOut();

    protected void doSend() throws IOException {
        getProxyModule().putMessageToOutgoingQueue(this, prepareRequestData());
    }
    
    protected OutgoingMessage prepareRequestData() throws IOException {
        // The request is serialized to UTF-8 JSON with the shared Gson instance and split into
        // JSON-type blocks.
        byte[] jsonData = SocketUtils.getSharedGsonInstance().toJson(request).getBytes(StandardCharsets.UTF_8);
        byte[][] blocks = MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.JSON, jsonData);
        logOutgoingMessage(jsonData, messageId);
        ObjectOutputStream out = getOut();
        // A null stream means no outgoing connection; the IOException makes run record an error
        // response.
        if (out == null) {
            throw new IOException(Lang.get("lib-socket-call.sending.no.outgoing.socket", messageId));
        }
        return new OutgoingMessage()
                .setMessageId(messageId)
                .setParts(CollectionUtils.arl(new OutgoingObject(blocks)))
                .setTargetStream(out);
    }

    protected abstract void logOutgoingMessage(byte[] jsonData, String messageId);

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    public Object getResponse() {
        return response;
    }

    public boolean isResponseReady() {
        return responseReady;
    }
}
