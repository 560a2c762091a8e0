package text;

public final class StringMatchers {

    private StringMatchers() {
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }
}
