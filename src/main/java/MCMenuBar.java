/*
 * A menu bar for the microcode editor that ties a File menu, an Export menu and a Help menu to one
 * MCPane. The File menu saves every table as a section headed "[name]" followed by the table's
 * text, and reads such sections back into the pane's tabs. The Export menu gets one item per table
 * that exists when the bar is built, and each item writes that table through Exportable. The pane
 * must already hold its tables, and Main.mainStage must have a scene, because the menus read both
 * in their constructors.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.FileChooser;

public class MCMenuBar extends MenuBar {
    
    MCPane mcPane;

    MCFileMenu fileMenu;
    MCExportMenu exportMenu;
    MCHelpMenu helpMenu;

    public MCMenuBar(MCPane pane) {
        super();

        // The pane is stored before the menus are created, since the Export menu reads its table
        // names in its constructor.
        mcPane = pane;
        fileMenu = new MCFileMenu();
        exportMenu = new MCExportMenu();
        helpMenu = new MCHelpMenu();

        getMenus().addAll(fileMenu, exportMenu, helpMenu);
    }

    private class MCFileMenu extends FileMenu {
        public MCFileMenu() {
            super();

            // Installs the title, the close guard and the Ctrl shortcuts on the program's stage.
            setMainStage(Main.mainStage, "MCGen " + Main.CURRENT_VERSION);
            addExtensionFilter("Microcode Files", "*.mc");
        }
           

        public void reset() {
            mcPane.reset();
        }

        public void open(File file) {
            String filename = file.getPath();
            // Example: lines "[Main]", "0a", "1f", "[X]", "3" load Main with "0a\n1f\n" and X with
            // "3\n".
            try (BufferedReader br = new BufferedReader(
                        new FileReader(filename))) {
                
                String input = "";
                String name = null;
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();

                    // Comments are recognised only at the start of a trimmed line; lines starting
                    // with "%" are not skipped here.
                    if (line.indexOf("#") == 0 || line.indexOf("//") == 0) {
                        continue;
                    } else if (line.indexOf("[") != -1) {                        
                        if (name != null) {
                            // resetTable ignores section names that have no tab, so unknown
                            // sections are dropped.
                            mcPane.resetTable(name, input);
                            input = "";
                        } 

                        // A "[" with no later "]" throws here, and the catch below ends the load
                        // with an error alert.
                        name = line.substring(line.indexOf("[") + 1,
                                line.indexOf("]"));
                    } else {
                        // Lines that come before the first header are dropped.
                        if (name != null) {
                            input += line + "\n";
                        }
                    }
                }

                // The last section has no following header, so it is loaded after the loop.
                if (name != null) {
                    mcPane.resetTable(name, input);
                }
                
            } catch (Exception e) {
                // Sections loaded before the error stay in place.
                new Alert(Alert.AlertType.ERROR, "Could not open " + filename + ".\n" + e.getMessage()).showAndWait();
            }
        }

        public boolean save(File file) {
            String filename = file.getPath();

            // FileWriter truncates an existing file, so the old contents are replaced completely.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
                // Sections are written in table creation order, starting with Main.
                for (String name : mcPane.getTableNames()) {
                    bw.append("[" + name + "]\n");
                    // open later hands this text back to resetTable, which parses it with
                    // MCTable.loadFromString.
                    bw.append(mcPane.getTable(name) + "\n");
                }

                // Closing flushes the buffer inside the try, so a failed flush is reported as a
                // failed save.
                bw.close();
                return true;
            } catch (Exception e) {
                new Alert(Alert.AlertType.ERROR, "Could not save " + filename + ".\n" + e.getMessage()).showAndWait();
                return false;
            }
        }


        public boolean getChanged() {
            return mcPane.getChanged();
        }

        public void resetChanged() {
            mcPane.resetChanged();
        }

    }

    //add a menu for each table
    private class MCExportMenu extends Menu {
    
        public MCExportMenu() {
            super("Export");

            // The items are built once; a table added to the pane later gets no export item.
            for (String name : mcPane.getTableNames()) {
                getItems().add(new ExportItem("Export " + name + " ROM", name));
            }
        }       
        
        private class ExportItem extends MenuItem{

            String text;
            String name;

            public ExportItem(String txt, String _name) {
                super(txt);
                text = txt;
                name = _name;

                setOnAction((event) -> exportCB());
            }

            public Exportable getExportable() {
                // The table is looked up at click time, so after New or Open replaces a table, the
                // current one is exported.
                return mcPane.getTable(name);
            }

            //exports a rom file
            private void exportCB() {
                FileChooser chooser = new FileChooser();
                chooser.setTitle(text);
                FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("ROM Contents",
                        "*.dat");
                chooser.getExtensionFilters().add(filter);

                String dirname = System.getProperty("user.dir");
                chooser.setInitialDirectory(new File(dirname));

                File saveFile = chooser.showSaveDialog(Main.mainStage);

                // A cancelled chooser returns null and nothing is written.
                if (saveFile != null) {
                    getExportable().export(saveFile);
                }
            }

        }

    }

    private class MCHelpMenu extends Menu {

        private MenuItem versionItem;

        public MCHelpMenu() {
            super("Help");

            versionItem = new MenuItem("Version");

            versionItem.setOnAction((event) -> showVersion());

            getItems().add(versionItem);

        }

        public void showVersion() {
            // The same text as the program name in the window title.
            String version = "MCGen " + Main.CURRENT_VERSION;

            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                    "Created by Jordan Pell for CS2200");
            alert.setTitle(version);
            alert.setHeaderText(version);
            alert.showAndWait();
        }
    }
}
