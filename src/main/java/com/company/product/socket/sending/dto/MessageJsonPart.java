/*
 * A message part whose getType always reports JSON, carrying one string field with chainable
 * Lombok accessors.
 */
package com.company.product.socket.sending.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class MessageJsonPart implements MessagePart {

    @Getter
    @Setter
    @Accessors(chain = true)
    private String object;

    @Override
    public BLOCK_TYPE getType() {
        return BLOCK_TYPE.JSON;
    }

}
