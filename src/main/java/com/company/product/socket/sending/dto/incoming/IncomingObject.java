/*
 * A received non-file part: the block type read from its first block, plus its blocks kept whole,
 * headers included.
 */
package com.company.product.socket.sending.dto.incoming;

import com.company.product.socket.sending.dto.MessagePart;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class IncomingObject implements IncomingPart {

    private MessagePart.BLOCK_TYPE blockType;
    private List<byte[]> data = new ArrayList<>();

}
