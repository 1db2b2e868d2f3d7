/*
 * Starts the JavaFX application: a fixed 800 by 480 window whose center holds the microcode pane
 * loaded from the configuration file and whose top holds a menu bar for that pane. Static width
 * and height helpers turn a fraction of the window into pixels.
 */
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class Main extends Application {

    public static final String CURRENT_VERSION = "v1.3";
    public static Stage mainStage;
    public static Scene mainScene;
    public static Pane mainPane;
    public static final int WINDOW_WIDTH = 800;
    public static final int WINDOW_HEIGHT = 480;

    private static Main mainApp;
    private static final String CONFIG_FILE = "config.txt";

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        mainApp = this;
        mainStage = primaryStage;

        mainStage.setResizable(false);

        BorderPane pane = new BorderPane();
        setPane(pane);

        // Shows an alert when the configuration file is absent; the pane is then loaded from that
        // file.
        FileMenu.alertIfNotFound(CONFIG_FILE, "Microcode configuration file (" + CONFIG_FILE + ") not found.");
        MCPane mcPane = MCPane.loadFromFile(CONFIG_FILE);
        pane.setCenter(mcPane);

        pane.setTop(new MCMenuBar(mcPane));

        mainStage.show();
    }

    private void setPane(Pane pane) {
        mainPane = pane;
        mainScene = new Scene(mainPane, WINDOW_WIDTH, WINDOW_HEIGHT);
        mainStage.setScene(mainScene);
    }

    /**
     * The window cannot be resized, so sizes scale from the fixed width; width(0.04) is 32 pixels.
     */
    public static double width(double ratio) {
        return WINDOW_WIDTH * ratio;
    }

    public static double height(double ratio) {
        return WINDOW_HEIGHT * ratio;
    }
}
