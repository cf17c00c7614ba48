// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// Speech recognition can't be had, so a recording's words come from a text chunk inside the file:
// for WAV, the RIFF "LIST" chunk of type "INFO" and its "ICMT" (comment) sub-chunk. This class
// reads that comment and the duration from the WAV header; other formats yield no words.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

final class Audio {
    /** Extensions the upload endpoints accept; anything else is refused with 415. */
    static final Set<String> SUPPORTED = Set.of("wav", "mp3", "m4a", "aac", "mp4", "ogg", "opus", "amr", "3gp", "flac", "webm");

    final boolean wav;        // a RIFF/WAVE file was recognised
    final String comment;     // ICMT text, or null
    final int durationSeconds; // from the WAV header (data bytes / byte rate); 0 if unknown
    final String problem;     // why the file could not be read, or null

    private Audio(boolean wav, String comment, int durationSeconds, String problem) {
        this.wav = wav;
        this.comment = comment;
        this.durationSeconds = durationSeconds;
        this.problem = problem;
    }

    static String extension(String filename, String contentType) {
        String n = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        if (dot >= 0 && dot < n.length() - 1) return n.substring(dot + 1);
        String t = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (t.contains("wav")) return "wav";
        if (t.contains("mpeg")) return "mp3";
        if (t.contains("mp4")) return "m4a";
        if (t.contains("ogg")) return "ogg";
        if (t.contains("amr")) return "amr";
        if (t.contains("3gpp")) return "3gp";
        if (t.contains("flac")) return "flac";
        // "audio/*" with no extension: the bytes decide below.
        return t.startsWith("audio/") ? "audio" : "";
    }

    static boolean isWav(byte[] b) {
        return b.length >= 12 && tag(b, 0).equals("RIFF") && tag(b, 8).equals("WAVE");
    }

    static Audio read(byte[] b) {
        if (!isWav(b)) return new Audio(false, null, 0, null);
        String comment = null;
        long byteRate = 0, dataBytes = 0;
        int pos = 12;
        while (pos + 8 <= b.length) {
            String id = tag(b, pos);
            long size = le32(b, pos + 4);
            int start = pos + 8;
            int end = (int) Math.min((long) b.length, start + size);
            if (id.equals("fmt ") && size >= 16 && start + 12 <= b.length) byteRate = le32(b, start + 8);
            else if (id.equals("data")) dataBytes = end - start;
            else if (id.equals("LIST") && end - start >= 4 && tag(b, start).equals("INFO")) {
                int p = start + 4;
                while (p + 8 <= end) {
                    String sub = tag(b, p);
                    long subSize = le32(b, p + 4);
                    int s = p + 8;
                    int e = (int) Math.min((long) end, s + subSize);
                    if (sub.equals("ICMT")) {
                        int z = s;
                        while (z < e && b[z] != 0) z++;
                        comment = new String(b, s, z - s, StandardCharsets.UTF_8);
                    }
                    long nextSub = s + subSize + (subSize & 1);
                    if (nextSub > end) break;
                    p = (int) nextSub;
                }
            }
            // Chunks are padded to an even size; a chunk running past the end is the last one.
            long next = start + size + (size & 1);
            if (next > b.length) break;
            pos = (int) next;
        }
        if (byteRate <= 0) return new Audio(true, comment, 0, "audio_decode_failed: WAV file has no fmt chunk");
        int seconds = (int) Math.ceil(dataBytes / (double) byteRate);
        return new Audio(true, comment, seconds, null);
    }

    private static String tag(byte[] b, int at) {
        return at + 4 <= b.length ? new String(b, at, 4, StandardCharsets.ISO_8859_1) : "";
    }

    private static long le32(byte[] b, int at) {
        if (at + 4 > b.length) return 0;
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }
}
