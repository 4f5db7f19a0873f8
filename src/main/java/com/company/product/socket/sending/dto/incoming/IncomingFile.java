package com.company.product.socket.sending.dto.incoming;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class IncomingFile implements IncomingPart {

    private File file;

    /**
     * Gives the received file that name, in a folder of its own, so that files of one name don't overwrite each other.
     */
    public void renameTo(String name) {
        try {
            file = Files.move(file.toPath(), Files.createTempDirectory("socket_file_").resolve(name)).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
