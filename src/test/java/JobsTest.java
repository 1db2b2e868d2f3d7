/*
 * Drives the editor window end to end. Each test builds a fresh Stage through Main.start and takes
 * the center MCPane, the top MCMenuBar and its first menu out of the BorderPane. It then edits
 * fields, fires buttons and menu items, and checks labels, table text and the files written. All
 * UI work goes through fx, which runs a step on the JavaFX thread and blocks until it ends. A
 * dialog that a step opens is answered by answer, which must be called before that step. The
 * helpers at the end find controls by fixed child positions and casts in each MCTable's layout.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the editor, run through the window that Main.start builds from config.txt. */
class JobsTest {

    /**
     * JUnit gives each test a new empty directory, used for the files that save, open and export
     * read or write.
     */
    @TempDir Path dir;

    /**
     * Set by start on the JavaFX thread and read by later fx steps of the same test.
     */
    Stage stage;
    MCPane pane;
    MCMenuBar menuBar;
    FileMenu fileMenu;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running in
        // this JVM, and that case is ignored.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // Each test hides its stage. Without this, hiding the last window could end the toolkit,
        // and later runLater calls would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void start() throws Exception {
        fx(() -> {
            stage = new Stage();
            // The casts below require a BorderPane root with the MCPane in the center, the
            // MCMenuBar on top, and a FileMenu as the first menu.
            new Main().start(stage);
            BorderPane root = (BorderPane) stage.getScene().getRoot();
            pane = (MCPane) root.getCenter();
            menuBar = (MCMenuBar) root.getTop();
            fileMenu = (FileMenu) menuBar.getMenus().get(0);
        });
    }

    @AfterEach
    void close() throws Exception {
        // hide closes the window without firing WINDOW_CLOSE_REQUEST, so no save prompt can block
        // teardown.
        fx(() -> stage.hide());
    }

    @Test
    void startShowsMenusTabsAndColumnsFromConfig() throws Exception {
        fx(() -> {
            assertTrue(stage.getTitle().startsWith("Untitled - "), stage.getTitle());
            assertEquals(List.of("File", "Export", "Help"), menuBar.getMenus().stream().map(Menu::getText).toList());
            assertEquals(List.of("Main", "Seq"), pane.getTabs().stream().map(t -> t.getText()).toList());
            assertEquals(List.of("Export Main ROM", "Export Seq ROM"),
                    menuBar.getMenus().get(1).getItems().stream().map(MenuItem::getText).toList());
            assertEquals(List.of("ChkCmp", "OPTest", "NextState"), columnTitles(pane.getTable("Main")));
            assertEquals(List.of("Microstate"), columnTitles(pane.getTable("Seq")));
        });
    }

    @Test
    void editingFieldsSetsHexAndNextLabel() throws Exception {
        fx(() -> {
            MCTable main = pane.getTable("Main");
            // Worked example: NextState "000011" gives hex 03 and next label "3". NextState 0
            // names row 0, giving "0 (fetch)".
            name(main, 0).setText("fetch");
            field(main, 0, 2).setText("000011");
            assertEquals("03", hex(main, 0));
            assertEquals("3", next(main, 0));
            field(main, 0, 2).setText("000000");
            assertEquals("0 (fetch)", next(main, 0));

            // The first field holds one bit. "2" is not a binary digit, "10" has two digits and ""
            // is empty. Each turns the field pink and leaves the hex at 00.
            for (String bad : new String[] {"2", "10", ""}) {
                field(main, 0, 0).setText(bad);
                assertTrue(field(main, 0, 0).getStyle().contains("pink"), bad);
                assertEquals("00", hex(main, 0), bad);
            }

            // Worked example: ChkCmp and OPTest both 1 sit above the six NextState bits, so the
            // hex is 0x80 | 0x40 = c0. Each flag alone names its own label, and both together give
            // IntCheck.
            field(main, 0, 1).setText("1");
            assertEquals("OPTest", next(main, 0));
            field(main, 0, 0).setText("1");
            assertEquals("IntCheck", next(main, 0));
            assertEquals("c0", hex(main, 0));
            field(main, 0, 1).setText("0");
            assertEquals("ChkCmp", next(main, 0));
        });
    }

    @Test
    void addingAndRemovingRowsRenumbersAndMovesPlus() throws Exception {
        fx(() -> {
            MCTable main = pane.getTable("Main");
            plus(main).fire();
            assertEquals("1", index(main, 1));
            // After seven more presses there are nine rows. At that count the plus button moves
            // into the table's bottom node.
            for (int i = 2; i < 9; i++) plus(main).fire();
            assertEquals(9, rows(main).getChildren().size());
            assertSame(main.getBottom(), plus(main).getParent());

            name(main, 1).setText("one");
            // Removing row 0 renumbers the rows from 0 and moves the name "one" up. With eight
            // rows, bottom is null and plus goes back into the left column.
            remove(main, 0).fire();
            assertEquals(8, rows(main).getChildren().size());
            assertEquals("0", index(main, 0));
            assertEquals("one", name(main, 0).getText());
            assertEquals("7", index(main, 7));
            assertNull(main.getBottom());
            assertSame(left(main), plus(main).getParent());

            while (rows(main).getChildren().size() > 1) remove(main, 0).fire();
            // Removing the only row still leaves one empty row, so the text is ": 00".
            remove(main, 0).fire();
            assertEquals(": 00", main.toString());
        });
    }

    @Test
    void saveWritesEveryTableInTabOrder() throws Exception {
        File file = dir.resolve("out.mc").toFile();
        fx(() -> {
            MCTable main = pane.getTable("Main");
            name(main, 0).setText("fetch");
            // ChkCmp 1 gives fetch: 80. NextState "101" on the unnamed row 1 gives ": 05".
            field(main, 0, 0).setText("1");
            plus(main).fire();
            field(main, 1, 2).setText("101");
            name(pane.getTable("Seq"), 0).setText("add");
            assertTrue(fileMenu.save(file));
            // The answer is queued inside the step, so it runs only while the alert's nested loop
            // handles events. Saving to a directory fails, save returns false and an error alert
            // appears.
            AtomicReference<DialogPane> error = answer("OK");
            assertFalse(fileMenu.save(dir.toFile()));
            assertTrue(error.get().getStyleClass().contains("error"));
        });
        assertEquals("[Main]\nfetch: 80\n: 05\n[Seq]\nadd: 00\n", Files.readString(file.toPath()));
    }

    @Test
    void openLoadsSectionsAndSavesBackTheSameText() throws Exception {
        File in = dir.resolve("in.mc").toFile();
        File out = dir.resolve("out.mc").toFile();
        File bad = dir.resolve("bad.mc").toFile();
        // The "[Seq" header lacks its closing bracket, which makes the open fail.
        Files.writeString(bad.toPath(), "[Main]\nfetch: 01\n[Seq\nadd: 2a\n");
        // The file has a line before any section, "#" and "//" lines, and an unknown [Nope]
        // section. The asserts show none of these reach the tables or the saved file.
        Files.writeString(in.toPath(), "stray: 11\n# note: 1\n[Main]\n// note: 2\nfetch: 83\ndecode: 01\n"
                + "[Nope]\nx: 1f\n[Seq]\nadd: 2a\n");
        fx(() -> {
            fileMenu.open(in);
            MCTable main = pane.getTable("Main");
            assertEquals("fetch: 83\ndecode: 01", main.toString());
            // 0x83 splits into ChkCmp 1 (0x80) and NextState 000011 (3).
            assertEquals("1", field(main, 0, 0).getText());
            assertEquals("000011", field(main, 0, 2).getText());
            assertEquals("decode", name(main, 1).getText());
            assertEquals("101010", field(pane.getTable("Seq"), 0, 0).getText());
            // Reading a table's text back with a six-bit Microstate format gives the same text.
            assertEquals("add: 2a", MCTable.loadFromString(new MCFormat("Microstate: 6"), pane.getTable("Seq").toString()).toString());
            fileMenu.save(out);
            AtomicReference<DialogPane> error = answer("OK");
            fileMenu.open(bad);
            assertTrue(error.get().getStyleClass().contains("error"));
        });
        assertEquals("[Main]\nfetch: 83\ndecode: 01\n[Seq]\nadd: 2a\n", Files.readString(out.toPath()));
    }

    @Test
    void newResetsEveryTableWhenNothingChanged() throws Exception {
        File in = dir.resolve("in.mc").toFile();
        Files.writeString(in.toPath(), "[Main]\nfetch: 83\ndecode: 01\n[Seq]\nadd: 2a\n");
        fx(() -> {
            fileMenu.open(in);
            // Clearing the changed flag after the open lets New, the first File item, reset every
            // table without a prompt.
            fileMenu.resetChanged();
            fileItem(0).fire();
            assertEquals(": 00", pane.getTable("Main").toString());
            assertEquals(": 00", pane.getTable("Seq").toString());
            assertFalse(pane.getChanged());
        });
    }

    @Test
    void savePromptGuardsNewAndClose() throws Exception {
        fx(() -> {
            MCTable main = pane.getTable("Main");
            field(main, 0, 0).setText("1");
            // Cancel leaves the edit in place, so Main still reads ": 80".
            AtomicReference<DialogPane> prompt = answer("Cancel");
            fileItem(0).fire();
            assertTrue(prompt.get().getContentText().startsWith("Do you want to save changes"));
            assertEquals(List.of("Save", "Don't Save", "Cancel"),
                    prompt.get().getButtonTypes().stream().map(b -> b.getText()).toList());
            assertEquals(": 80", pane.getTable("Main").toString());

            // "Don't Save" discards the edit, resets the tables and clears the changed flag.
            answer("Don't Save");
            fileItem(0).fire();
            assertEquals(": 00", pane.getTable("Main").toString());
            assertFalse(pane.getChanged());

            field(pane.getTable("Main"), 0, 0).setText("1");
            prompt = answer("Cancel");
            // A close request with unsaved changes shows the same prompt. Cancel keeps the stage
            // showing.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            assertNotNull(prompt.get());
            assertTrue(stage.isShowing());
        });
    }

    @Test
    void exportWritesSixteenValuesALine() throws Exception {
        File file = dir.resolve("main.dat").toFile();
        fx(() -> {
            MCTable main = pane.getTable("Main");
            // Row i gets NextState i, so the hex values run from 00 to 10, which is 17 values.
            for (int i = 0; i < 17; i++) {
                if (i > 0) plus(main).fire();
                field(main, i, 2).setText(Integer.toBinaryString(i));
            }
            Exportable exportable = main;
            // Sixteen values fill the first line, and the seventeenth, "10", starts a second line
            // with no newline after it.
            exportable.export(file);
            AtomicReference<DialogPane> error = answer("OK");
            // Exporting to a directory fails and shows an error alert.
            exportable.export(dir.toFile());
            assertTrue(error.get().getStyleClass().contains("error"));
        });
        assertEquals("00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f\n10", Files.readString(file.toPath()));
    }

    @Test
    void versionItemShowsVersionAlert() throws Exception {
        fx(() -> {
            AtomicReference<DialogPane> alert = answer("OK");
            // The first item of the third (Help) menu shows an information alert whose header ends
            // with the version.
            menuBar.getMenus().get(2).getItems().get(0).fire();
            assertTrue(alert.get().getStyleClass().contains("information"));
            assertTrue(alert.get().getHeaderText().endsWith(Main.CURRENT_VERSION), alert.get().getHeaderText());
        });
    }

    // Runs a step on the JavaFX application thread and waits for it, passing on its failure.
    static void fx(Runnable step) throws Exception {
        // get rethrows any failure of the step wrapped in ExecutionException. Its 30-second limit
        // makes a stuck step fail instead of hanging.
        FutureTask<Void> task = new FutureTask<>(step, null);
        Platform.runLater(task);
        task.get(30, TimeUnit.SECONDS);
    }

    // Queued before the step that opens a dialog: presses its button once its nested loop runs.
    static AtomicReference<DialogPane> answer(String button) {
        // The reference stays null until the queued search runs and finds an open dialog pane.
        AtomicReference<DialogPane> seen = new AtomicReference<>();
        Platform.runLater(() -> {
            // The window list is copied because firing a button closes the dialog, which changes
            // Window.getWindows during the loop.
            for (Window window : List.copyOf(Window.getWindows())) {
                Node found = window.getScene().getRoot().lookup(".dialog-pane");
                if (found instanceof DialogPane dialog) {
                    seen.set(dialog);
                    dialog.getButtonTypes().stream().filter(b -> b.getText().equals(button))
                            .forEach(b -> ((Button) dialog.lookupButton(b)).fire());
                }
            }
        });
        return seen;
    }

    MenuItem fileItem(int i) {
        return fileMenu.getItems().get(i);
    }

    static List<String> columnTitles(MCTable table) {
        // The table's top is an HBox whose second child is a ScrollPane holding the title labels.
        HBox titles = (HBox) ((ScrollPane) ((HBox) table.getTop()).getChildren().get(1)).getContent();
        return titles.getChildren().stream().map(n -> ((Label) n).getText()).toList();
    }

    // The table body holds three columns side by side: controls, field cells and labels.
    static List<Node> columns(MCTable table) {
        return ((Parent) ((ScrollPane) table.getCenter()).getContent()).getChildrenUnmodifiable();
    }

    static VBox left(MCTable table) {
        return (VBox) columns(table).get(0);
    }

    static VBox rows(MCTable table) {
        // The middle column is a ScrollPane of a VBox with one HBox of MCValueField cells per row.
        return (VBox) ((ScrollPane) columns(table).get(1)).getContent();
    }

    static Node cell(Node row, int i) {
        return ((HBox) row).getChildren().get(i);
    }

    static Button plus(MCTable table) {
        Node bottom = table.getBottom();
        // When there is no bottom node, plus is the left-column child just after the last row, at
        // the index equal to the row count.
        return (Button) (bottom == null ? left(table).getChildren().get(rows(table).getChildren().size())
                : cell(bottom, 0));
    }

    static Button remove(MCTable table, int row) {
        // Each left-column row is an HBox of the remove button, the index label and the name
        // field.
        return (Button) cell(left(table).getChildren().get(row), 0);
    }

    static String index(MCTable table, int row) {
        return ((Label) cell(left(table).getChildren().get(row), 1)).getText();
    }

    static TextField name(MCTable table, int row) {
        return (TextField) cell(left(table).getChildren().get(row), 2);
    }

    static MCValueField field(MCTable table, int row, int i) {
        return (MCValueField) cell(rows(table).getChildren().get(row), i);
    }

    // The right column shows the next-state label, when there is one, then the hex value.
    static String next(MCTable table, int row) {
        return ((Labeled) cell(((VBox) columns(table).get(2)).getChildren().get(row), 0)).getText();
    }

    static String hex(MCTable table, int row) {
        return ((Labeled) cell(((VBox) columns(table).get(2)).getChildren().get(row), 1)).getText();
    }
}
