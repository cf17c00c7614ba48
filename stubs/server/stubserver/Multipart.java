// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// A multipart/form-data reader: splits a request body on its boundary into named parts (text
// fields and file parts with their file name, content type and raw bytes).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Multipart {
    private Multipart() {}

    static final class Part {
        final String name, filename, contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        String text() { return new String(data, StandardCharsets.UTF_8).trim(); }
    }

    /** The boundary parameter of a multipart Content-Type header, or null. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    /** Parses the body; throws IllegalArgumentException when the body does not follow the format. */
    static List<Part> parse(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new IllegalArgumentException("boundary not found");
        while (true) {
            pos += delim.length;
            // "--" right after a delimiter closes the body.
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            pos = skipLineEnd(body, pos);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headerEnd < 0) throw new IllegalArgumentException("part headers not terminated");
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
            if (next < 0) throw new IllegalArgumentException("closing boundary not found");
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, next);
            String name = null, filename = null, type = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    name = param(value, "name");
                    filename = param(value, "filename");
                } else if (key.equals("content-type")) type = value;
            }
            parts.add(new Part(name, filename, type, data));
            pos = next + 2; // at the "--boundary" of the next delimiter
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq < 0 || !p.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1).replace("\\\"", "\"");
            return v;
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int pos) {
        while (pos < b.length && (b[pos] == ' ' || b[pos] == '\t')) pos++;
        if (pos + 1 < b.length && b[pos] == '\r' && b[pos + 1] == '\n') return pos + 2;
        if (pos < b.length && b[pos] == '\n') return pos + 1;
        return pos;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
