/*
 * Checks the rules under the editor's jobs: MCFormat reads field names and widths, MCLine packs
 * field values into one number, and ValueField.num2str formats a number in a base.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The format, packing and digit rules that the editor's jobs rest on. */
class RulesTest {

    @Test
    void formatFileSkipsCommentsAndPutsLastFieldFirst(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.txt");
        // Lines starting with "#", "//" or "%" are skipped. The fields listed Low, Mid, High come
        // back High first, the total is 4 + 2 + 3 = 9 bits, and an unknown name has width 0.
        Files.writeString(file, "# Skip: 5\n// Skip: 5\nLow: 4\nMid: 2\n% Tab\nHigh: 3\n");
        MCFormat format = MCFormat.loadFromFile(file.toString());
        assertEquals(List.of("High", "Mid", "Low"), format.stream().map(Pair::getKey).toList());
        assertFalse(format.hasField("Skip"));
        assertEquals(2, format.sizeBits("Mid"));
        assertEquals(0, format.sizeBits("Nope"));
        assertEquals(9, format.sizeBits());
    }

    @Test
    void linePacksFieldsMsbFirstAndMasksThem() {
        MCLine line = new MCLine(new MCFormat("Low: 4 Mid: 2 High: 3"));
        // Worked example: 0x1A5 is 110 10 0101 in binary, giving High 6, Mid 2 and Low 5.
        line.setValue(0x1A5);
        assertEquals(6, line.getField("High"));
        assertEquals(2, line.getField("Mid"));
        assertEquals(5, line.getField("Low"));
        assertEquals(0x1A5, line.asValue());
        assertEquals("1a5", line.toString());

        // 0x1F is cut to Low's four bits, giving 0xF and a value of 0x1A0 | 0xF = 0x1AF. Setting
        // an unknown field changes nothing, and reading one gives 0.
        line.setField("Low", 0x1F);
        line.setField("Nope", 1);
        assertEquals(0xF, line.getField("Low"));
        assertEquals(0, line.getField("Nope"));
        assertEquals(0x1AF, line.asValue());
    }

    @Test
    void num2strPadsAndCutsToPlaces() {
        // Short results are padded with zeros, and long ones keep only their low digits: 0x1A5 in
        // two hex places is "a5", and -1 in three binary places is "111".
        assertEquals("00101", ValueField.num2str(5, 'b', 5));
        assertEquals("a5", ValueField.num2str(0x1A5, 'h', 2));
        assertEquals("111", ValueField.num2str(-1, 'b', 3));
        assertEquals("007", ValueField.num2str(7, 'd', 3));
    }
}
