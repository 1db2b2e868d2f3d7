/*
 * Builds an editable table of microcode lines for one format, with one row per MCLine, a header of
 * column labels and a flag that records unsaved edits. Each row is split across three columns
 * inside one vertical scroll pane. The left column holds the remove button, index and name, the
 * middle scrolls sideways and holds the per-field binary editors, and the right column holds the
 * next-state and hex labels. The middle scroll position drives the header's hidden scroll pane,
 * and from nine rows on a footer bar takes over the horizontal scroll bar and the add button.
 * Adding, removing, renaming or editing a row refreshes indices and next-state labels and sets the
 * changed flag.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class MCTable extends BorderPane implements Exportable {

    private MCFormat format;
    /**
     * True when the format has a NextState field; decides whether rows build a next-state label
     * and whether renumbering refreshes it.
     */
    private boolean hasNext;
    /**
     * Set by every row add, remove, rename or line change; only the constructor and resetChanged
     * clear it, so it marks unsaved edits.
     */
    private BooleanProperty changed;

    /**
     * The order of this list is the row order, and updateIndices makes each row's index equal its
     * position here.
     */
    private ArrayList<Row> rows;

    /**
     * Sits at the end of leftBox while there are fewer than nine rows, and at the front of the
     * footer bar from nine rows on.
     */
    private Button addButton;
    private ScrollPane vScroll;
    private HBox vContent;
    private VBox leftBox;
    private VBox rightBox;
    private ScrollPane hScroll;
    private VBox rowsBox;
    private HeaderBar headerBar;
    private FooterBar footerBar;

    public MCTable(MCFormat format) {
        this.format = format;
        hasNext = this.format.hasField("NextState");
        changed = new SimpleBooleanProperty(false);

        rows = new ArrayList<>();

        addButton = new Button("+");
        addButton.setPrefWidth(Main.width(0.04));
        addButton.setOnAction(actionEvent -> addLine());

        vScroll = new ScrollPane();
        vScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setCenter(vScroll);

        vContent = new HBox();
        vContent.setSpacing(Main.width(0.01));
        vContent.setAlignment(Pos.TOP_LEFT);
        vScroll.setContent(vContent);

        leftBox = new VBox();
        leftBox.setSpacing(Main.width(0.01));
        leftBox.setAlignment(Pos.TOP_LEFT);
        vContent.getChildren().add(leftBox);

        // Only the field editors scroll sideways; the left and right columns stay fixed beside
        // them.
        hScroll = new ScrollPane();
        hScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        hScroll.setPrefViewportWidth(Main.width(0.55));
        vContent.getChildren().add(hScroll);

        rightBox = new VBox();
        rightBox.setSpacing(Main.width(0.01));
        rightBox.setAlignment(Pos.TOP_LEFT);
        vContent.getChildren().add(rightBox);

        rowsBox = new VBox();
        rowsBox.setSpacing(Main.width(0.01));
        rowsBox.setAlignment(Pos.TOP_LEFT);
        hScroll.setContent(rowsBox);

        // Header and footer copy hScroll's viewport width when they are built, so they must be
        // created after hScroll is set up.
        headerBar = new HeaderBar();
        setTop(headerBar);

        footerBar = new FooterBar();

        // Keeps the header's column labels lined up with the field editors while scrolling.
        hScroll.hvalueProperty().addListener((observable, oldValue, newValue) -> headerBar.contentScroll.setHvalue(hScroll.getHvalue()));

        // At least one
        addLine();
        // addLine marks the table changed, so a fresh table is reset to start unchanged.
        changed.set(false);
    }

    /**
     * Parses "name: hex" entries, for example "fetch: 1A3F " gives row name "fetch" and value
     * 0x1A3F. Each match needs trailing whitespace or the end of the text. Text with no match
     * yields the one default row.
     */
    public static MCTable loadFromString(MCFormat mcFormat, String str) {
        // The constructor already holds one empty row, so the first match fills it and each later
        // match appends a new row.
        MCTable result = new MCTable(mcFormat);
        String pattern = "(\\w*)\\s*:\\s*([0-9a-fA-F]+)(\\s+|$)";
        Matcher matcher = Pattern.compile(pattern).matcher(str);
        boolean first = true;
        while (matcher.find()) {
            String name = str.substring(matcher.start(1), matcher.end(1));
            // Integer.parseInt throws NumberFormatException for hex text beyond the int range,
            // such as 80000000, and that exception leaves this method.
            int val = Integer.parseInt(str.substring(matcher.start(2), matcher.end(2)), 16);
            if (first) first = false;
            else result.addLine();
            Row cur = result.rows.get(result.rows.size() - 1);
            cur.name.setText(name);
            cur.line.setValue(val);
            // Pulls the value just set on the line into the field editors and labels.
            cur.update();
        }
        return result;
    }

    /**
     * Appends an empty row and keeps the add button after the last row. Going from 8 to 9 rows
     * takes the button out of leftBox, adds the row, and the footer bar then shows it; past nine
     * rows the button stays in the footer and only the row is added.
     */
    public void addLine() {
        MCLine line = new MCLine(format);
        Row row = new Row(line, rows.size());

        rows.add(row);
        // Taken out before the new row's header is added, so that when it is put back below it
        // ends up last in leftBox.
        if (rows.size() <= 9) leftBox.getChildren().remove(addButton);
        tripleAdd(row.headers, row.content, row.footers);
        if (rows.size() < 9) leftBox.getChildren().add(addButton);
        else if (rows.size() == 9) footerBar.show();

        changed.set(true);
    }

    /**
     * Index k in each of the three columns belongs to the same row, so all three parts must always
     * be added and removed together.
     */
    private void tripleAdd(Node head, Node node, Node footer) {
        leftBox.getChildren().add(head);
        rowsBox.getChildren().add(node);
        rightBox.getChildren().add(footer);
    }

    private void tripleRemove(Node head, Node node, Node footer) {
        leftBox.getChildren().remove(head);
        rowsBox.getChildren().remove(node);
        rightBox.getChildren().remove(footer);
    }

    /**
     * Renumbers rows in list order and refreshes each next-state label, because those labels show
     * the name of the row their NextState points to.
     */
    private void updateIndices() {
        int i = 0;
        for (Row row : rows) {
            row.index = i++;
            row.indexLabel.setText("" + row.index);
            if (hasNext) row.updateNext();
        }
    }

    public BooleanProperty changedProperty() {
        return changed;
    }

    public boolean getChanged() {
        return changed.get();
    }

    public void resetChanged() {
        changed.set(false);
    }

    /**
     * Writes only the line values, separated by spaces, 16 per line. For 20 rows that gives 16
     * values, a newline, then 4. Row names are not written, and an I/O error is shown in an alert.
     */
    @Override
    public void export(File exportFile) {
        String pathName = exportFile.getPath();
        // FileWriter replaces any existing content of the file.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(pathName))) {
            int i = 0;
            for (Row row : rows) {
                MCLine line = row.line;
                bw.append(line + "");
                // A newline follows every sixteenth value and a space follows every other value
                // except the last, so a row count that is a multiple of 16 ends the file with a
                // newline.
                if (++i % 16 == 0) bw.append("\n");
                else if (i != rows.size()) bw.append(" ");
            }
        } catch (Exception e) {
            new Alert(Alert.AlertType.ERROR, "Could not export " + pathName + ".\n" + e.getMessage()).showAndWait();
        }
    }

    /**
     * Produces one line per row of name, a colon and a space, then the line's own toString, with
     * no newline after the last row.
     */
    @Override
    public String toString() {
        String result = "";
        boolean first = true;
        for (Row row : rows) {
            if (first) first = false;
            else result += "\n";
            result += row.name.getText();
            result += ": ";
            result += row.line;
        }
        return result;
    }

    /**
     * Column labels above the table, sized with the same width ratios as the row parts: a 0.04 gap
     * for the remove button, 0.05 for the index, 0.09 for the name and 0.01 times (key length plus
     * 3) per field, as in MCValueField. Its middle scroll pane shows no bars and is moved only by
     * hScroll's listener.
     */
    private class HeaderBar extends HBox {
        HBox headers;
        HBox content;
        HBox footers;
        ScrollPane contentScroll;

        public HeaderBar() {
            setSpacing(Main.width(0.01));
            setAlignment(Pos.CENTER_LEFT);

            headers = new HBox();
            headers.setSpacing(Main.width(0.01));
            headers.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(headers);

            content = new HBox();
            content.setSpacing(Main.width(0.01));
            content.setAlignment(Pos.CENTER_LEFT);
            contentScroll = new ScrollPane();
            contentScroll.setPrefViewportWidth(hScroll.getPrefViewportWidth());
            contentScroll.setStyle("-fx-padding: 1px;");
            contentScroll.setContent(content);
            contentScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            getChildren().add(contentScroll);

            footers = new HBox();
            footers.setSpacing(Main.width(0.01));
            footers.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(footers);

            Region r = new Region();
            r.setPrefWidth(Main.width(0.04));
            headers.getChildren().add(r);

            Label lIndex = new Label("Index");
            lIndex.setPrefWidth(Main.width(0.05));
            lIndex.setAlignment(Pos.CENTER);
            headers.getChildren().add(lIndex);

            Label lName = new Label("Name");
            lName.setPrefWidth(Main.width(0.09));
            lName.setAlignment(Pos.CENTER);
            headers.getChildren().add(lName);

            for (Pair<String, Integer> fm : format) {
                Label lp = new Label(fm.getKey());
                // A key of 6 letters gets 0.09 of the window width, 72 px, the same as its editor
                // below.
                lp.setPrefWidth(Main.width(0.01 * (fm.getKey().length() + 3)));
                lp.setAlignment(Pos.CENTER);
                content.getChildren().add(lp);
            }

            if (hasNext) {
                Label lNext = new Label("NextState");
                lNext.setPrefWidth(Main.width(0.1));
                lNext.setAlignment(Pos.CENTER);
                footers.getChildren().add(lNext);
            }
            Label lHex = new Label("Hex Value");
            lHex.setPrefWidth(Main.width(0.1));
            lHex.setAlignment(Pos.CENTER);
            footers.getChildren().add(lHex);
        }
    }

    /**
     * Bottom bar used from nine rows on, holding the add button and the horizontal scroll bar.
     * Empty labels with the editors' widths give its scroll pane the same content width as the
     * rows, so its position maps straight onto hScroll.
     */
    private class FooterBar extends HBox {
        HBox content;
        ScrollPane contentScroll;

        public FooterBar() {
            setSpacing(Main.width(0.01));
            setAlignment(Pos.CENTER_LEFT);

            // These pads match the index and name widths; show puts the 0.04-wide add button in
            // front of them, giving the same offsets as a row's remove button, index and name.
            Label pad = new Label("");
            pad.setPrefWidth(Main.width(0.05));
            getChildren().add(pad);

            pad = new Label("");
            pad.setPrefWidth(Main.width(0.09));
            getChildren().add(pad);

            content = new HBox();
            content.setSpacing(Main.width(0.01));
            content.setAlignment(Pos.CENTER_LEFT);
            contentScroll = new ScrollPane();
            contentScroll.setPrefViewportWidth(hScroll.getPrefViewportWidth());
            contentScroll.setStyle("-fx-padding: 1px;");
            contentScroll.setContent(content);
            contentScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            getChildren().add(contentScroll);

            // Scrolling here moves hScroll, whose own listener then moves the header, so all three
            // stay in step.
            contentScroll.hvalueProperty().addListener((observable, oldValue, newValue) -> hScroll.setHvalue(contentScroll.getHvalue()));

            for (Pair<String, Integer> fm : format) {
                Label lp = new Label("");
                lp.setPrefWidth(Main.width(0.01 * (fm.getKey().length() + 3)));
                content.getChildren().add(lp);
            }
        }

        /**
         * Moves the add button into this bar and hides hScroll's own bar so only one horizontal
         * bar shows. It starts this bar at hScroll's current position so the view does not jump.
         */
        public void show() {
            FooterBar.this.getChildren().add(0, addButton);
            hScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            contentScroll.setHvalue(hScroll.getHvalue());
            // setBottom is the enclosing table's, so this places the bar at the table's bottom.
            setBottom(this);
        }

        /**
         * Reverses show; the remove handler puts the add button back in leftBox just before
         * calling this.
         */
        public void hide() {
            FooterBar.this.getChildren().remove(addButton);
            hScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            setBottom(null);
        }
    }

    /**
     * One table row: its MCLine, its current index, and the three HBoxes placed in leftBox,
     * rowsBox and rightBox.
     */
    private class Row {
        MCLine line;
        int index;
        HBox headers;
        HBox content;
        HBox footers;
        Button removeButton;
        Label indexLabel;
        TextField name;
        ArrayList<MCValueField> fields;
        Button nextLabel;
        Button hexLabel;

        public Row(MCLine line, int id) {
            this.line = line;
            index = id;

            headers = new HBox();
            headers.setSpacing(Main.width(0.01));
            headers.setAlignment(Pos.CENTER_LEFT);

            content = new HBox();
            content.setSpacing(Main.width(0.01));
            content.setAlignment(Pos.CENTER_LEFT);

            footers = new HBox();
            footers.setSpacing(Main.width(0.01));
            footers.setAlignment(Pos.CENTER_LEFT);

            removeButton = new Button("-");
            removeButton.setPrefWidth(Main.width(0.04));
            // Removing the only row adds a fresh empty one, so the table never stays empty;
            // dropping to eight rows moves the add button back to leftBox and hides the footer.
            removeButton.setOnAction(actionEvent -> {
                tripleRemove(headers, content, footers);
                rows.remove(this);
                updateIndices();
                if (rows.size() == 0) addLine();
                if (rows.size() == 8) {
                    leftBox.getChildren().add(addButton);
                    footerBar.hide();
                }
                changed.set(true);
            });
            headers.getChildren().add(removeButton);

            indexLabel = new Label(index + "");
            indexLabel.setPrefWidth(Main.width(0.05));
            indexLabel.setAlignment(Pos.CENTER);
            headers.getChildren().add(indexLabel);

            name = new TextField();
            name.setPrefWidth(Main.width(0.09));
            // Other rows may show this row's name in their next-state label, so a rename refreshes
            // all of them through updateIndices.
            name.textProperty().addListener((observableValue, s, t1) -> {
                updateIndices();
                changed.set(true);
            });
            headers.getChildren().add(name);

            fields = new ArrayList<>();

            // One binary editor per format field, each writing straight into this row's line.
            for (Pair<String, Integer> fm : this.line.getFormat()) {
                MCValueField v = new MCValueField(this.line, fm.getKey());
                fields.add(v);
                content.getChildren().add(v);
            }

            // Runs when the line reports a change, keeping both labels current and marking the
            // table changed.
            this.line.addCallback(binary -> {
                if (hasNext) updateNext();
                updateHex();
                changed.set(true);
                return null;
            });

            if (hasNext) {
                nextLabel = new Button("");
                nextLabel.setPrefWidth(Main.width(0.1));
                nextLabel.setAlignment(Pos.CENTER);
                nextLabel.setStyle("-fx-background-color: transparent;");
                updateNext();
                footers.getChildren().add(nextLabel);
            }

            hexLabel = new Button("HEX");
            hexLabel.setPrefWidth(Main.width(0.1));
            hexLabel.setAlignment(Pos.CENTER);
            hexLabel.setStyle("-fx-background-color: transparent;");
            updateHex();
            footers.getChildren().add(hexLabel);
        }

        /**
         * OPTest alone shows OPTest, ChkCmp alone shows ChkCmp, and both show IntCheck; with
         * neither, it shows the NextState number. NextState 3 with row 3 named fetch gives "3
         * (fetch)", while an unnamed or missing row 3 gives just "3".
         */
        public void updateNext() {
            int next = line.getField("NextState");
            boolean opTest = line.getField("OPTest") != 0;
            boolean chkCmp = line.getField("ChkCmp") != 0;
            String label;
            if (opTest && !chkCmp) label = "OPTest";
            else if (!opTest && chkCmp) label = "ChkCmp";
            else if (opTest && chkCmp) label = "IntCheck";
            else {
                Row row = null;
                if (next < rows.size()) row = rows.get(next);
                if (row == null || row.name.getText().length() <= 0) label = next + "";
                else label = next + " (" + row.name.getText() + ")";
            }
            nextLabel.setText(label);
        }

        public void updateHex() {
            hexLabel.setText(line.toString());
        }

        /**
         * Used after the line's value is set directly, as loadFromString does, to pull the new
         * value into every field editor.
         */
        public void update() {
            for (MCValueField f : fields) f.load();
            if (hasNext) updateNext();
            updateHex();
        }
    }
}
