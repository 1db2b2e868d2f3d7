/*
 * A reusable File menu that tracks one current file and routes New, Open, Save and Save As through
 * abstract hooks that a subclass implements for its own data. Any command that would discard the
 * current state first calls saveOpen, which asks whether to save unsaved changes; a CANCEL result
 * from any step stops the whole command. The shared openFile field is set by filePrompt before the
 * open or save hook reads it, and updateTitle shows its name in the stage title. The title, the
 * close guard and the Ctrl shortcuts only take effect once setMainStage has been called.
 */
import java.io.File;
import java.util.LinkedList;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public abstract class FileMenu extends Menu {

    private MenuItem newItem;
    private MenuItem openItem;
    private MenuItem saveItem;
    private MenuItem saveAsItem;

    private File openFile;
    private Stage mainStage;
    private String programName;

    private LinkedList<FileChooser.ExtensionFilter> filters;

    /**
     * Result codes passed between the command methods; FAILURE comes only from the prompt's second
     * button, and saveOpen treats it like SUCCESS.
     */
    private int SUCCESS = 0;
    private int FAILURE = 1;
    private int CANCEL = 2;
    
    public FileMenu() {
        super("File");

        // The shortcut text is only part of the label; the keys themselves are handled by the key
        // handler installed in setMainStage.
        newItem = new MenuItem("New    Ctrl+N");
        newItem.setOnAction((event) -> newCB());
        
        openItem = new MenuItem("Open    Ctrl+O");
        openItem.setOnAction((event) -> openCB());
        
        saveItem = new MenuItem("Save    Ctrl+S");
        saveItem.setOnAction((event) -> saveCB());

        saveAsItem = new MenuItem("Save As...");
        saveAsItem.setOnAction((event) -> saveAsCB());

        getItems().addAll(newItem, openItem, saveItem, saveAsItem);

        // A null openFile means the work is untitled, so Save falls through to Save As.
        openFile = null;
        mainStage = null;
        programName = "";

        filters = new LinkedList<FileChooser.ExtensionFilter>();
    }
    
    //commands
    private int newCB() {
        // Unsaved changes are offered for saving first, and cancelling that prompt abandons the
        // New.
        if (saveOpen() == CANCEL) {
            return CANCEL;
        }
        
        // Clearing the file makes the next Save ask for a location and makes the title show
        // "Untitled".
        openFile = null;

        reset();
        // This runs after reset so that the new blank state starts out as unchanged.
        resetChanged();
        updateTitle(); 
        
        return SUCCESS;
    }
    
    private int openCB() {
        if (saveOpen() == CANCEL) {
            return CANCEL;
        }
                
        // On a pick, filePrompt stores the file in openFile, which open reads next; if the chooser
        // is cancelled, openFile keeps its old value.
        if (filePrompt("Open", 'r') == CANCEL) {
            return CANCEL;
        }
        
        // open returns nothing, so the state is marked unchanged and the title is updated whatever
        // the load did.
        open(openFile);
        
        resetChanged();
        updateTitle();
        
        return SUCCESS;
    }

    //saves to disk. if no file is open yet, runs save as
    private int saveCB() {
        if (openFile == null) {
            return saveAsCB();
        }

        // A failed save keeps the changes marked and cancels a pending New, Open or close.
        if (!save(openFile)) return CANCEL;
        resetChanged();
        updateTitle();
        
        return SUCCESS;
    }
    
    private int saveAsCB() {
        // The chosen file replaces openFile, so this save and every later plain Save write there.
        if (filePrompt("Save As", 'w') == CANCEL) {
            return CANCEL;
        }
        
        // openFile already points at the new file at this point, even if writing it fails.
        if (!save(openFile)) return CANCEL;
        resetChanged();
        updateTitle();
        
        return SUCCESS;    
    }

    //returns CANCEL if canceled-CALLER Must EXIT if return
    private int saveOpen() {
        // With no unsaved changes there is nothing to ask, so the caller may go on.
        if (!getChanged()) {
            return SUCCESS;    
        }

        // Save runs saveCB, which may itself open Save As, and cancelling that gives CANCEL. Don't
        // Save gives FAILURE, which ends as SUCCESS and lets the changes be discarded. Cancel or
        // closing the dialog gives CANCEL.
        int prompt = prompt("Do you want to save changes to "
                + openFilename(), "Save", "Don't Save", "Cancel");
        
        if (prompt == SUCCESS) {
            prompt = saveCB();
        }

        if (prompt == CANCEL) {
            return CANCEL;
        }

        return SUCCESS;
    }

    private int prompt(String message, String firstButton,
            String secondButton, String thirdButton) {
        
        Dialog dialog = new Dialog();
        dialog.setContentText(message);

        ButtonType first = new ButtonType(firstButton,
                ButtonBar.ButtonData.YES);
        ButtonType second = new ButtonType(secondButton,
                ButtonBar.ButtonData.NO);
        ButtonType third = new ButtonType(thirdButton,
                ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().addAll(first,
                second, third);

        Optional result = dialog.showAndWait();
        
        if (result.isPresent()) {
            // Buttons are told apart by comparing against the ButtonType objects built above; an
            // empty result, from a dialog closed with no button, falls through to CANCEL.
            if (result.get() == first) {
                return SUCCESS;
            } else if (result.get() == second) {
                return FAILURE;
            }
        }

        return CANCEL;
    }


    //opens a file prompt
    //mode 'r' for read, 'w' for write
    //returns cancel if file chooser was canceled without selecting a file
    private int filePrompt(String title, char mode) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);

        // A new chooser is built on every call, so it uses all filters added so far, in the order
        // they were added.
        for (FileChooser.ExtensionFilter filter : filters) {
            chooser.getExtensionFilters().add(filter);
        }

        String dirname = System.getProperty("user.dir");
        chooser.setInitialDirectory(new File(dirname));

        File selected = null;
        // Any mode other than 'r' or 'w' shows no dialog, leaves selected null and returns CANCEL.
        if (mode == 'r') {
            // The dialog's owner is Main.mainStage.
            selected = chooser.showOpenDialog(Main.mainStage);
        } else if (mode == 'w') {
            selected = chooser.showSaveDialog(Main.mainStage);
        } 

        if (selected != null) {
            openFile = selected;
            
            return SUCCESS;
        }

        return CANCEL;
    }

    
    //must be implemented
    //reset to blank state
    public abstract void reset();

    //open the file in file
    public abstract void open(File file);
    //returns false if the file could not be written
    public abstract boolean save(File file);

    //has the current state been changed since last save
    public abstract boolean getChanged();
    //reset the current state of whether this has been changed
    public abstract void resetChanged();

    //get the name of the working file
    public String openFilename() {
        if (openFile != null) {
            return openFile.getName();
        } else {
            // This name is used both in the title and in the save-changes prompt.
            return "Untitled";
        }   
    }

    public void setMainStage(Stage stage) {
        setMainStage(stage, "");
    }

    //Sets the main stage for program
    //This allows the program to append program name to title
    //and will automatically add close request and key pressed events
    public void setMainStage(Stage stage, String name) {
        // The stage must already have a scene, because its key handler is attached below.
        mainStage = stage;
        programName = name;

        mainStage.setOnCloseRequest((event) -> {
            // Consuming the close request keeps the window open when the user cancels the
            // save-changes prompt.
            if (saveOpen() == CANCEL) {
                event.consume();
            }
        });
        
        //accepts keypresses
        mainStage.getScene().setOnKeyPressed((event) -> {
            // These combinations are checked on every key pressed in the scene, and the event is
            // consumed whether or not one of them matched.
            KeyCombination newCombo = new KeyCodeCombination(KeyCode.N,
                        KeyCombination.CONTROL_DOWN);
            KeyCombination openCombo = new KeyCodeCombination(KeyCode.O,
                        KeyCombination.CONTROL_DOWN);
            KeyCombination saveCombo = new KeyCodeCombination(KeyCode.S,
                        KeyCombination.CONTROL_DOWN);
                    
            if (newCombo.match(event)) newCB();
            if (openCombo.match(event)) openCB();
            if (saveCombo.match(event)) saveCB();

            event.consume();
        });

        // The title is set at once so it reflects the current file before any command runs.
        updateTitle();
    }

    private void updateTitle() {
        // Before setMainStage is called there is no stage, and title updates are skipped.
        if (mainStage != null) {
            if (programName.equals("")) {
                mainStage.setTitle(openFilename());
            } else {
                mainStage.setTitle(openFilename() + " - " + programName);
            }
        }
    }

    public void addExtensionFilter(String description, String... extensions) {
        // The filter takes effect in the next chooser and applies to both Open and Save As.
        filters.add(new FileChooser.ExtensionFilter(description, extensions));
    }


    //static utils
    public static boolean alertIfNotFound(String filename, String message) {
        // Returns true if the path exists; otherwise it shows a modal warning with the message and
        // returns false.
        File check = new File(filename);
        
        if (check.exists()) {
            return true;
        }
        
        new Alert(Alert.AlertType.WARNING, message).showAndWait();
        return false;
    }

}
