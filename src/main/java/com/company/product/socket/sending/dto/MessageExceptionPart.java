/*
 * Describes an exception part: the exception's class name, its message text and its bytes. Its
 * block type is EXCEPTION.
 */
package com.company.product.socket.sending.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MessageExceptionPart implements MessagePart {

    private String classCanonicalName;
    private String detailedMessage;
    private byte[] exception;

    @Override
    public BLOCK_TYPE getType() {
        return BLOCK_TYPE.EXCEPTION;
    }

}
