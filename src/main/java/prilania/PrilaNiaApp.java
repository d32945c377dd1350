package prilania;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class PrilaNiaApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup()
    {
        show(new PrilaNiaView(this));
    }

    /**
     * No additional configuration is done for the application's windows.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of PrilaNiaApp
     */
    public static PrilaNiaApp getApplication()
    {
        return Application.getInstance(PrilaNiaApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args)
    {
        // launch creates the single application instance and calls startup on the event dispatch
        // thread, which shows the main view.
        launch(PrilaNiaApp.class, args);
    }
}
