import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Pair;

//Microcontroller line format
//This class inherits from ArrayList; each new field is inserted at the front,
//so the list runs from MSB to LSB and the last field read takes the MSBs
//
//Eg. if the lines are 
//EXEC: 4
//R: 2
//S: 8
//then the S section is the eight MSBs,
// R section is the next 2 bits and EXEC the four rightmost bits 
//
//  S          R    EXEC
//[ 01010100  01   0110 ]
public class MCFormat extends ArrayList<Pair<String, Integer>>{
    
    public MCFormat() {}

    public MCFormat(String source) {
        // Takes each "name: size" pair found anywhere in the text. Text that does not match is
        // ignored.
        Pattern pat = Pattern.compile("(\\w+)\\s*:\\s*(\\d+)");
        Matcher match = pat.matcher(source);

        while (match.find()) {
            // Each pair is prepended, so the first pair in the source ends up last, as the least
            // significant field.
            String name = source.substring(match.start(1), match.end(1));
            int size = Integer.parseInt(source.substring(match.start(2),
                        match.end(2)));

            addField(name, size);
        }
    }

    public static MCFormat loadFromFile(String filename) {
        String fmtStr = "";
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Lines starting with #, // or % are skipped. The kept lines are joined without a
                // separator, which still parses because a size ends at its last digit: "A: 4B: 2"
                // yields A and B.
                if (line.indexOf("#") != 0 && line.indexOf("//") != 0
                        && line.indexOf("%") != 0) {
                    fmtStr += line;
                }
            }
        } catch (Exception e) {   
        }

        return new MCFormat(fmtStr);
    }

    public void addField(String name, int size) {
        add(0, new Pair<String, Integer>(name, size));    
    }

    public boolean hasField(String name) { 
        for (Pair<String, Integer> pair : this) {
            if (pair.getKey().equals(name)) return true;
        }

        return false;
    }

    public int sizeBits() {
        int size = 0;

        for (Pair<String, Integer> pair : this) {
            size += pair.getValue();
        }

        return size;
    }

    /**
     * Returns 0 when no field has this name. With duplicate names, the one nearest the front wins,
     * which is the one read last.
     */
    public int sizeBits(String name) {
        for (Pair<String, Integer> pair : this) {
            if (pair.getKey().equals(name)) {
                return pair.getValue();
            }   
        }
        
        return 0;
    }

    @Override
    public String toString() {
        // One "name: size" per line, MSB field first.
        String output = "";
        
        boolean first = true;
        for (Pair<String, Integer> pair : this) {
            if (first) {
                first = false;
            } else {
                output += "\n";
            }

            output += pair.getKey() + ": ";
            output += pair.getValue();
        }

        return output;
    }
}
