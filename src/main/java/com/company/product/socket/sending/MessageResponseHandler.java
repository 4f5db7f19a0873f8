/*
 * Callback that receives the complete reply to the message it was registered for.
 */
package com.company.product.socket.sending;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;

public interface MessageResponseHandler {

    void processResponse(ProcessIncomingMessageRequest processRequest);
}
