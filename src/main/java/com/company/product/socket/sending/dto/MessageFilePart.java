/*
 * Describes a file part by its file name. Its block type is FILE_INFO, which is distinct from
 * FILE.
 */
package com.company.product.socket.sending.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class MessageFilePart implements MessagePart {

    @Getter
    @Setter
    @Accessors(chain = true)
    private String fileName;

    @Override
    public BLOCK_TYPE getType() {
        return BLOCK_TYPE.FILE_INFO;
    }

}
