/**
 * Binary text field tied to one named field of an MCLine; its digit count and width come from that
 * field's size. Valid edits are written through with setField, and load reads the field back. Text
 * counts as valid only below 2 to the power of the field size, and unparsable text is invalid.
 */
public class MCValueField extends ValueField {

    private MCLine line;
    private String field;

    public MCValueField(MCLine line, String name) {
        super('b', line.getFieldSize(name));
        this.line = line;
        this.field = name;

        setPrefWidth(Main.width(0.01 * (this.field.length() + 3)));

        load();
    }

    @Override
    protected void store() {
        line.setField(field, getValue());
    }

    @Override
    protected void load() {
        setValue(line.getField(field));
    }

    @Override
    protected boolean isValid() {
        try {
            return getValue() < Math.pow(2, line.getFieldSize(field));
        } catch (Exception e) {
            return false;
        }
    }
}
