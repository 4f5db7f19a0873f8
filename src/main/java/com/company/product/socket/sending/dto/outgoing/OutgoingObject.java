/*
 * A non-file part to send, already cut into blocks with headers.
 */
package com.company.product.socket.sending.dto.outgoing;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class OutgoingObject implements OutgoingPart {

    private byte[][] data;

}
