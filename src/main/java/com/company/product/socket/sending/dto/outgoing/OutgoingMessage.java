/*
 * One message waiting to be sent: its id, its parts in order, and the object stream its chunks go
 * to.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.ObjectOutputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class OutgoingMessage {

    private String messageId;
    private List<OutgoingPart> parts;
    private ObjectOutputStream targetStream;

}
