package text;

import android.widget.EditText;

/**
 * Small text helpers shared by the screens: the trimmed text of an edit field and the string
 * concatenations used in messages.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /** The field's text without leading and trailing white space. */
    public static String textOf(EditText editText) {
        return editText.getText().toString().trim();
    }

    /** A typed password as the login compares it: without leading and trailing white space. */
    public static String readText(EditText editText) {
        // Trims like every other field, so " pw" and "pw " both compare as "pw".
        return textOf(editText);
    }

    /** Appends the object (for example a context) and then the text to the builder. */
    public static String build(Object object, StringBuilder builder, String text) {
        // The caller's builder keeps what is appended, and a null object is appended as "null".
        return builder.append(object).append(text).toString();
    }

    /** A builder holding the two texts, to which more can be appended. */
    public static StringBuilder concat(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /**
     * Null parts appear as the text "null".
     */
    public static String format(String first, String second, String third) {
        return first + second + third;
    }
}
