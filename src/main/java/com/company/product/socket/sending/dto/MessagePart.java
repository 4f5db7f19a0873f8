/*
 * Kinds of part; a constant's ordinal is the type byte in each block.
 */
package com.company.product.socket.sending.dto;

public interface MessagePart {

    BLOCK_TYPE getType();

    enum BLOCK_TYPE {
        JSON, FILE_INFO, FILE, EXCEPTION, ERROR
    }
}
