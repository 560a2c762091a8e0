package text;

import java.util.ArrayList;
import java.util.List;

public final class StringSearch {

    private StringSearch() {
    }

    public static int indexOf(String text, char c) {
        return text.indexOf(c);
    }

    /** Splits on every delimiter and keeps empty parts, the trailing ones too. */
    public static List<String> split(String text, String delimiter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int at;
        while ((at = text.indexOf(delimiter, start)) >= 0) {
            parts.add(text.substring(start, at));
            start = at + delimiter.length();
        }
        parts.add(text.substring(start));
        return parts;
    }
}
