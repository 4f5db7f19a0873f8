/*
 * Tests how MessagePartBlockUtils splits raw bytes into typed blocks and joins them back together.
 * The checks cover the block count, which block ends its part, the type stored in a block, the
 * reassembled bytes, and how empty input and an empty block are handled.
 */
package com.company.product.socket.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.socket.sending.dto.MessagePart.BLOCK_TYPE;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MessagePartBlockUtilsTest {

    @Test
    void dataOverSeveralBlocksComesBackWhole() throws IOException {
        // Two full blocks plus 5 bytes must give exactly 3 blocks, and only the last one may end
        // the part.
        byte[] data = new byte[2 * MessagePartBlockUtils.BLOCK_SIZE + 5];
        Arrays.fill(data, (byte) 7);
        byte[][] blocks = MessagePartBlockUtils.toBlocks(BLOCK_TYPE.FILE, data);

        assertEquals(3, blocks.length);
        assertFalse(MessagePartBlockUtils.endsPart(blocks[1]));
        assertTrue(MessagePartBlockUtils.endsPart(blocks[2]));
        assertEquals(BLOCK_TYPE.FILE, MessagePartBlockUtils.getType(blocks[2]));
        assertArrayEquals(data, MessagePartBlockUtils.fromBlocks(blocks));
    }

    @Test
    void emptyDataIsOneBlockThatEndsItsPart() throws IOException {
        // Even zero bytes yield one block, so a part is never left without a block that ends it.
        byte[][] blocks = MessagePartBlockUtils.toBlocks(BLOCK_TYPE.JSON, new byte[0]);

        assertEquals(1, blocks.length);
        assertTrue(MessagePartBlockUtils.endsPart(blocks[0]));
        assertEquals(0, MessagePartBlockUtils.fromBlocks(blocks).length);
        // A zero-length array is not accepted as a block, so fromBlocks is expected to throw an
        // IOException instead of returning empty data.
        assertThrows(IOException.class, () -> MessagePartBlockUtils.fromBlocks(new byte[][]{new byte[0]}));
    }
}
