package com.talredex.Mirivex.Radio.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An .m3u playlist: every line that is neither blank nor a "#" comment or directive is an entry,
 * an absolute URL or a path relative to the playlist.
 */
public class M3uParser implements PlaylistParser {

    private final List<String> urls = new ArrayList<>();

    public M3uParser(File file) throws IOException {
        // The whole file is read as UTF-8; bytes that aren't valid UTF-8 throw an IOException out
        // of the constructor.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // #EXTM3U and #EXTINF lines are skipped, so titles are dropped; relative paths are
            // kept as written, not resolved.
            if (!line.isEmpty() && !line.startsWith("#"))
                urls.add(line);
        }
    }

    @Override
    public List<String> getUrls() {
        return urls;
    }
}
