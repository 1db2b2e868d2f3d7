import java.util.HashMap;
import java.util.LinkedList;

import javafx.util.Callback;
import javafx.util.Pair;

//a single line of a microcode
//contains a MCFormat which determines format and includes instruction as hex 
public class MCLine {

    private MCFormat format;
    private HashMap<String, Integer> fields;
    /**
     * Every callback is called on each setField, with the value that was passed in or masked,
     * whatever the field.
     */
    private LinkedList<Callback<Integer, Void>> cbs;
    
    public MCLine(MCFormat fmt) {
        format = fmt;
        fields = new HashMap<String, Integer>();
        cbs = new LinkedList<Callback<Integer, Void>>();
    }

    //sets the field with the given name to data
    //IF THE FIELD DOES NOT EXIST, DATA IS DISCARDED
    public boolean setField(String name, int data) {
        int fsize = 0;
        for (Pair<String, Integer> pair : format) {
            if (name.equals(pair.getKey())) {
                fsize = pair.getValue();
                break;
            }
        }

        // A size of 0 means the name is not in the format, so nothing is stored. The callbacks
        // still run and true is still returned.
        if (fsize > 0) {
            //cut off extra if not enough space
            data = data & (~(-1 << fsize));
            fields.put(name, data);
        }

        for (Callback<Integer, Void> cb : cbs) {
            cb.call(data);
        }

        return true;
    }

    public void addCallback(Callback<Integer, Void> n) {
        cbs.add(n);
    }

    //returns the data for the given field
    //value is guaranteed to be a valid binary number representable in
    //the field's size in bits
    //NOTE: will automatically return 0 if the field does not exist
    public int getField(String name) {
        // Fields that have never been set also read as 0.
        return fields.getOrDefault(name, 0);
    }

    public int getFieldSize(String name) {
        return format.sizeBits(name);
    }

    public MCFormat getFormat() {
        return format;
    }

    public int asValue() {
        int value = 0;

        // Fields are packed MSB first. For S:8, R:2, EXEC:4 with S=0x54, R=1, EXEC=6, the result
        // is 0x54 << 6 | 1 << 4 | 6.
        for (Pair<String, Integer> p : format) {
            int data = getField(p.getKey());
            value = value << p.getValue();
            value = value | data;
        }

        return value;
    }

    public void setValue(int value) {
        // The inverse of asValue. shiftDist starts at the total width and drops by each field
        // size, so each field's low bit lines up with bit 0 before masking.
        int shiftDist = format.sizeBits();

        for (Pair<String, Integer> p : format) {
            String field = p.getKey();
            int size = p.getValue();
            shiftDist -= size;
            
            int input = value >> shiftDist;
            //remove leftmost bits
            input = input & (~(-1 << size));

            setField(field, input);
        }
      
    }

    //returns the hex representation of this line
    public String toString() {
        return MCLine.asHex(asValue(), format.sizeBits());
    }

    /**
     * Pads with zeros on the left to size digits. Longer values are never cut.
     */
    public static String asBin(int value, int size) {
        String message = Integer.toBinaryString(value);

        while (message.length() < size) {
            message = "0" + message;
        }

        return message;
    }

    public static String asHex(int value, int size) {
        // Rounds up to whole hex digits, so a 14-bit line gives 4 digits.
        int hexSize = (size + 3) / 4;
        
        String message = Integer.toHexString(value);

        while (message.length() < hexSize) {
            message = "0" + message;
        }
        
        return message;
    }
}
