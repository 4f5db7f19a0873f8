/*
 * Converts between a part's bytes and its blocks. ProxyModule sends one block per chunk and reads
 * each received block's header with getType and endsPart.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.MessagePart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts a part's data into blocks. Each block starts with two bytes: the part's type, and 1 when the block ends its part.
 */
public class MessagePartBlockUtils {

    /**
     * Data bytes in one block, after its two header bytes
     */
    public static final int BLOCK_SIZE = 16 * 1024;
    private static final int HEADER_SIZE = 2;

    public static byte[][] toBlocks(MessagePart.BLOCK_TYPE type, byte[] data) {
        // The count rounds up and is at least 1, so empty data still gives one header-only block
        // with the end flag set. For example, 20000 bytes give 2 blocks holding 16384 and 3616
        // data bytes, and exactly 16384 bytes give 1 block.
        int count = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        byte[][] blocks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int from = i * BLOCK_SIZE;
            int length = Math.min(BLOCK_SIZE, data.length - from);
            blocks[i] = new byte[HEADER_SIZE + length];
            // The type byte is the enum ordinal, so reordering BLOCK_TYPE changes what every block
            // means.
            blocks[i][0] = (byte) type.ordinal();
            blocks[i][1] = (byte) (i == count - 1 ? 1 : 0);
            System.arraycopy(data, from, blocks[i], HEADER_SIZE, length);
        }
        return blocks;
    }

    public static byte[] fromBlocks(byte[][] blocks) throws IOException {
        return fromBlocks(Arrays.asList(blocks));
    }

    /**
     * Strips each block's two header bytes and joins the rest; types and end flags are not
     * checked.
     */
    public static byte[] fromBlocks(List<byte[]> blocks) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            if (block == null || block.length < HEADER_SIZE) {
                throw new IOException("not a message block");
            }
            data.write(block, HEADER_SIZE, block.length - HEADER_SIZE);
        }
        return data.toByteArray();
    }

    public static MessagePart.BLOCK_TYPE getType(byte[] block) {
        return MessagePart.BLOCK_TYPE.values()[block[0]];
    }

    public static boolean endsPart(byte[] block) {
        return block[1] == 1;
    }
}
