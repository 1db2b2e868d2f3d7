/*
 * A tab pane holding one MCTable per named table, each with its own MCFormat, and Main is always
 * the first. Three maps keyed by name hold each table's format, tab and current table, while
 * tableNames keeps the creation order. resetTable builds a new table object and puts it into both
 * the map and the tab, so getTable always returns the one on screen. loadFromFile builds Main from
 * the format file and adds an extra table for each line starting with "%".
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

//contains global microcontroller information
public class MCPane extends TabPane {

    private MCFormat format;
    private MCFormat seqFormat;
    private Tab mainTab;
    private MCTable main;
    private Tab seqTab;
    private MCTable seq;

    private HashMap<String, MCFormat> formats;
    private HashMap<String, Tab> tabs;
    private HashMap<String, MCTable> tables;
    private ArrayList<String> tableNames;

    public MCPane(MCFormat fmt) {

        // Tabs cannot be closed, so the tabs map stays in step with the tabs on screen.
        setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);

        formats = new HashMap<String, MCFormat>();
        tabs = new HashMap<String, Tab>();
        tables = new HashMap<String, MCTable>();
        tableNames = new ArrayList<String>();

        //instructions table always present
        addTable("Main", fmt);
    }

    public static MCPane loadFromFile(String filename) {
        // The file is read twice: the format loader skips "%" lines, and the pass below reads only
        // those lines.
        MCFormat fmt = MCFormat.loadFromFile(filename);
        MCPane pane = new MCPane(fmt); 
        
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.indexOf("%") == 0) {
                    // For example, "% Seq" gives a table named "Seq" built from the fixed format
                    // string below.
                    String name = line.substring(1).trim();
                    // A name that already has a table, Main included, is skipped, so each name
                    // keeps one tab.
                    if (pane.getTable(name) == null) pane.addTable(name, new MCFormat("Microstate: 6"));
                }
            }
        } catch (Exception e) {
        }

        return pane;
    }

    public void addTable(String name, MCFormat fmt) {
        // The format and tab are registered before resetTable is called, because it returns early
        // for a name that lacks either.
        formats.put(name, fmt);

        Tab tab = new Tab();
        tabs.put(name, tab);
        tab.setText(name);

        tableNames.add(name);
        
        resetTable(name);        

        getTabs().add(tab);
    }

    public MCTable getTable(String name) {
        // Returns null for a name with no table.
        return tables.getOrDefault(name, null);
    }

    public void resetTable(String name) {
        resetTable(name, null);
    }

    //resets the table with name to input
    //if input is null, resets table to blank
    public void resetTable(String name, String input) {
        Tab tab = tabs.getOrDefault(name, null);

        // Unknown names change nothing.
        if (tab == null) return;
        
        MCFormat fmt = formats.getOrDefault(name, null);

        if (fmt == null) return; 

        MCTable table;

        if (input != null) {
            table = MCTable.loadFromString(fmt, input);
        } else {       
            table = new MCTable(fmt);
        }

        // The old table object is replaced, and any code still holding it keeps the old one.
        tables.put(name, table);

        tab.setContent(table);
    }

    //resets all tables to blank
    public void reset() {
        // resetTable only replaces values for keys already present, so the map is not structurally
        // changed while it is being iterated.
        for (Map.Entry<String, MCTable> entry : tables.entrySet()) {
            resetTable(entry.getKey());
        }
    }
    
    //returns true if any table has changed
    public boolean getChanged() {
        for (Map.Entry<String, MCTable> e : tables.entrySet()) {
            if (e.getValue().getChanged()) return true;
        }

        return false;
    }

    //sets all tables to unchanged
    public void resetChanged() {
        for (Map.Entry<String, MCTable> e : tables.entrySet()) {
            e.getValue().resetChanged();
        }
    }

    public String[] getTableNames() {
        // A new array in creation order, with Main first.
        return tableNames.toArray(new String[0]);
    }
    
}
