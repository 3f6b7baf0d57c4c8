/*
 * Every write path ends in write(String), which appends to the TextArea and then cuts characters
 * from its front so that at most max remain; none of the overrides call super, so the inherited
 * StringWriter buffer stays empty and toString gives "".
 */
package torrovia.client;

import java.awt.TextArea;
import java.io.StringWriter;

/**
 * Shows every write at the end of a TextArea, which keeps only the last max characters.
 */
public class LimitedStringWriter extends StringWriter {

    private final TextArea area;
    private final int max;

    public LimitedStringWriter(TextArea area, int max) {
        this.area = area;
        this.max = max;
    }

    @Override
    public void write(int c) {
        write(String.valueOf((char) c));
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        write(new String(cbuf, off, len));
    }

    @Override
    public void write(String str, int off, int len) {
        write(str.substring(off, off + len));
    }

    @Override
    public void write(String str) {
        area.append(str);
        String text = area.getText();
        // With max 5, after "hello world" the text is 11 characters long, so range 0 to 6 is
        // removed and "world" remains.
        if (text.length() > max)
            area.replaceRange("", 0, text.length() - max);
    }
}
