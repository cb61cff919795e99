/*
 * Checks the text lookups of SaveStorage. readText("plain") is expected to be empty, and
 * "cyrillic" is expected to read as Cyrillic letters followed by "=B". getValue is expected to
 * pick single entries out of the "ln" and "cyrillic" texts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest
{
    private final SaveStorage storage = new SaveStorage();

    @Test
    public void textNeedsItsPrefixAndReadsHighBytesAsCyrillic() {
        assertEquals("", storage.readText("plain"));
        assertEquals("\u0410\u0430\u044F=B", storage.readText("cyrillic"));
        // Only the first 15 characters of the long "HELP" text are compared.
        assertEquals("Keep the sector", storage.readText("HELP").substring(0, 15));
    }

    @Test
    public void getValueTakesTheTextBetweenItsEqualsSigns() {
        assertEquals("Outskirts", storage.getValue("ln", 0));
        assertEquals("Hospital", storage.getValue("ln", 8));
        assertEquals("Laboratory", storage.getValue("ln", 19));
        assertEquals("B", storage.getValue("cyrillic", 1));
    }
}
