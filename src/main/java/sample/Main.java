/*
 * Starts the JavaFX application. It loads the layout and stylesheet, builds a fixed 600x375 window
 * and hands the stage to MySystemTray. It then lets the controller fill its controls before
 * showing the window, and hiding the window ends the process unless min is checked.
 */
package sample;

import java.net.URL;
import java.util.Objects;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    public void start(Stage primaryStage) throws Exception{



        URL location = this.getClass().getResource("sample.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();

        fxmlLoader.setLocation(location);

        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());

        Parent root = fxmlLoader.load();

        root.getStylesheets().add(Objects.requireNonNull(getClass().getResource("index.css")).toExternalForm());

        primaryStage.setTitle("壁纸切换-示例自用版");

        primaryStage.setScene(new Scene(root, 600, 375));

        MySystemTray.getInstance(primaryStage);

        Controller controller = fxmlLoader.getController();

        // Runs before the stage is shown, so the controls already hold the saved values.
        controller.show();

        primaryStage.show();

        primaryStage.setResizable(false);

        primaryStage.setOnHidden(event -> {
            // With min checked this handler does not exit, so a running batch is not ended by it.
            if (!controller.min.isSelected()) {
                System.exit(0);
            }
        });
    }


    public static void main(String[] args) {
        launch(args);
    }
}
