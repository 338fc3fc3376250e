package com.talredex.Mirivex.Radio.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A .pls playlist: the values of its "FileN=" keys are the entries; titles, lengths and the
 * other keys are skipped.
 */
public class PlsParser implements PlaylistParser {

    private final List<String> urls = new ArrayList<>();

    public PlsParser(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Keys match in any case but need a number and a non-empty value; "File1=" alone is
            // skipped. Entries keep file order, not number order.
            if (line.matches("(?i)file\\d+=.+"))
                urls.add(line.substring(line.indexOf('=') + 1).trim());
        }
    }

    @Override
    public List<String> getUrls() {
        return urls;
    }
}
