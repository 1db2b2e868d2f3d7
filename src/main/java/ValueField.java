/*
 * Abstract text field holding a number in binary, hexadecimal or decimal, padded to a fixed digit
 * count. Subclasses supply load, store and isValid. Each text change is checked: valid text is
 * stored at once, and invalid text turns the field pink. A focus change or pressing Enter reloads
 * the stored value, discarding any invalid text.
 */
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;

public abstract class ValueField extends TextField {

    private char radix;
    private int places;

    public ValueField(char radix, int places) {
        this.radix = radix;
        this.places = places;

        setPrefWidth(Main.width(0.01 * (this.places + 3)));

        // load also sets the text, so a reload that changes the text passes through here and
        // stores the same value back.
        textProperty().addListener((observableValue, s, t1) -> {
            if (isValid()) {
                store();
                showValid(true);
            } else {
                showValid(false);
            }
        });

        focusedProperty().addListener((observable, oldValue, newValue) -> {
            load();
            showValid(true);
        });

        setOnAction(event -> {
            load();
            showValid(true);
        });
    }

    protected abstract void store();

    protected abstract void load();

    protected abstract boolean isValid();

    private void showValid(boolean valid) {
        if (!valid) setStyle("-fx-control-inner-background: pink;");
        else setStyle("-fx-control-inner-background: white;");
    }

    /**
     * Radix 'h' parses base 16, 'b' base 2 and anything else base 10; empty or bad text makes
     * parseInt throw.
     */
    public int getValue() {
        int base = 10;
        if (radix == 'h') base = 16;
        else if (radix == 'b') base = 2;
        return Integer.parseInt(getText(), base);
    }

    public void setValue(int val) {
        setText(num2str(val, radix, places));
    }

    public int numPlaces() {
        return places;
    }

    public void addCallback(ChangeListener<? super String> newListener) {
        textProperty().addListener(newListener);
    }

    /**
     * Left-pads with zeros, then keeps the rightmost pl characters: trunc("101", 5) is 00101 and
     * trunc("1A3F", 2) is 3F.
     */
    private static String trunc(String s, int pl) {
        while (s.length() < pl) s = "0" + s;
        if (s.length() > pl) s = s.substring(s.length() - pl);
        return s;
    }

    public static String num2str(int val, char radix, int places) {
        if (radix == 'd') return num2dec(val, places);
        if (radix == 'b') return num2bin(val, places);
        if (radix == 'h') return num2hex(val, places);
        return "";
    }

    public static String num2dec(int val, int places) {
        // A negative value keeps its minus sign in front of the padded digits.
        if (val < 0) return "-" + trunc((val + "").substring(1), places);
        return trunc(val + "", places);
    }

    /**
     * A negative value gives its 32-bit two's complement cut to the low digits, so -1 with 4
     * places is 1111.
     */
    public static String num2bin(int val, int places) {
        return trunc(Integer.toBinaryString(val), places);
    }

    public static String num2hex(int val, int places) {
        return trunc(Integer.toHexString(val), places);
    }
}
