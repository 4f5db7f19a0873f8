/*
 * One fully received message: its id, the source taken from its first chunk, and its parts in
 * arrival order.
 */
package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One complete incoming message
 */
@Accessors(chain = true)
@Getter
@Setter
public class ProcessIncomingMessageRequest {

    private String messageId;
    private SocketChunkInfo source;
    private List<IncomingPart> parts;

}
