/*
 * Starts the desktop trading terminal: main runs an integrity check and then launches JavaFX,
 * whose start method picks a window title and icon, loads the main FXML view, hands the stage and
 * host services to its controller and shows the window maximized. Windows taskbar calls go through
 * a reflective helper, once before the window exists to set the app identity and once after it is
 * shown to set taskbar icons. A broker override from ServerConfig changes the title and candidate
 * icon, and a failure there falls back to generic branding. Any other exception escaping startup
 * prints its trace and exits the JavaFX platform.
 */
package com.zalronix;

import com.zalronix.chart.integration.ServerConfig;
import com.zalronix.config.BrokerConfig;
import com.zalronix.controller.MainController;
import com.zalronix.chartdata.IntegrityGuard;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.update.AutoUpdater;

import java.io.InputStream;
import java.lang.reflect.Method;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * 🚀 B.S. Trader Platform - Main Application Entry Point
 */
public class MainApp extends Application {
   
    /**
     * Reassigned in start to the chosen title, then read for the stage title, the taskbar call and
     * the startup log.
     */
    private String windowTitle = "B.S. Trader Platform";
    
    @Override
    public void start(Stage primaryStage) {
        // Installed before anything else so uncaught exceptions on threads without their own
        // handler are reported through printStackTrace.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            throwable.printStackTrace();
        });
        try {
            System.out.println("🚀 Starting B.S. Trader Platform...");
            System.out.println(PlatformPaths.getPlatformInfo());
            
            // Windows taskbar identity (early)
            if (PlatformPaths.IS_WINDOWS) {
                // Runs before the stage is created, so the identity is in place before any window
                // is shown.
                invokeWindowsHelper("setAppUserModelID", 
                    new Class<?>[] { String.class }, 
                    new Object[] { APP_USER_MODEL_ID });
            }
            
            // ===== METATRADER-STYLE INSTANT ICON & TITLE =====
            String instantTitle = "B.S. Trader Platform";
            // Default icon path, replaced only when a broker override supplies a toolbar logo that
            // resolves as a classpath resource.
            String instantIcon = "/branding/app-icon.png";
            
            try {
                ServerConfig sc = ServerConfig.getInstance();
                if (sc.isUsingOverride()) {
                    String name = sc.getBrokerName();
                    if (name != null && !name.isEmpty()) {
                        instantTitle = name + " Terminal";
                    }
                    try {
                        String toolbarLogo = BrokerConfig.getInstance().getLogoToolbarPath();
                        if (toolbarLogo != null && !toolbarLogo.isEmpty()) {
                            // Without a leading slash, getResourceAsStream resolves relative to
                            // this class's package, so the slash makes the path absolute from the
                            // classpath root; for example "img/logo.png" becomes "/img/logo.png".
                            String toolbarPath = toolbarLogo.startsWith("/") ? toolbarLogo : "/" + toolbarLogo;
                            // Opened only to test that the resource exists; the stream is closed
                            // at once.
                            try (java.io.InputStream test = getClass().getResourceAsStream(toolbarPath)) {
                                if (test != null) instantIcon = toolbarPath;
                            }
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {
                System.out.println("⚠️ ServerConfig not available, using generic branding");
            }
            
            windowTitle = instantTitle;
            System.out.println("🏦 Title:  " + instantTitle);
            System.out.println("🎨 Icon:   " + instantIcon);
            
            // Prefer the generic logo; fall back to the branding icon
            try {
                // The generic logo wins whenever it exists, and the broker icon is tried only when
                // it is missing. An image that fails to decode adds no icon.
                try (java.io.InputStream genericIcon = getClass().getResourceAsStream("/icons/bs_trader_logo.png")) {
                    if (genericIcon != null) {
                        Image icon = new Image(genericIcon);
                        if (!icon.isError()) primaryStage.getIcons().add(icon);
                    } else {
                        try (java.io.InputStream inst = getClass().getResourceAsStream(instantIcon)) {
                            if (inst != null) {
                                Image icon = new Image(inst);
                                if (!icon.isError()) primaryStage.getIcons().add(icon);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
            
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
            Parent root = loader.load();
            // The controller is created by the FXML loader, so it exists only after load has
            // returned.
            MainController controller = loader.getController();
            controller.setPrimaryStage(primaryStage);
            controller.setHostServices(getHostServices());
            
            Scene scene = new Scene(root);
            primaryStage.setTitle(windowTitle);
            primaryStage.setScene(scene);
            primaryStage.setMaximized(true);
            primaryStage.show();
            
            // Windows taskbar icons (late)
            if (PlatformPaths.IS_WINDOWS) {
                // Snapshots the current values into final locals for the deferred lambda.
                final String taskbarTitle = windowTitle;
                final String taskbarIcon = instantIcon;
                final String taskbarGenericIcon = "/icons/bs_trader_logo.png";
                // runLater queues the call on the FX thread, so it runs after start returns and
                // the shown window exists.
                javafx.application.Platform.runLater(() -> {
                    invokeWindowsHelper("setIcons",
                        new Class<?>[] { String.class, String.class, String.class },
                        new Object[] { taskbarTitle, taskbarIcon, taskbarGenericIcon });
                });
            }
            
            // Auto-update check (background, non-blocking)
            try {
                new com.zalronix.update.AutoUpdater(primaryStage).checkForUpdateInBackground();
            } catch (Exception e) {
                System.out.println("Auto-update check skipped: " + e.getMessage());
            }
            
            System.out.println("✅ Application started — Broker: " + windowTitle);
            
        } catch (Exception e) {
            e.printStackTrace();
            // Startup cannot continue without the view, so the whole JavaFX runtime is shut down.
            javafx.application.Platform.exit();
        }
    }
    
   /**
     * Invokes the Windows-specific taskbar helper via reflection. When the
     * helper class is absent (ClassNotFoundException) the call is a no-op.
     */
    private static void invokeWindowsHelper(String methodName,
            Class<?>[] paramTypes, Object[] args) {
        try {
            // Looked up by name so builds without the Windows class still run; its absence is
            // logged instead of thrown.
            Class<?> helper = Class.forName("com.zalronix.platform.windows.WindowsTaskbarHelper");
            Method m = helper.getMethod(methodName, paramTypes);
            // The null receiver means each helper method is invoked as a static method.
            m.invoke(null, args);
        } catch (ClassNotFoundException e) {
            System.out.println("ℹ️ Windows helper not available (non-Windows build): " + methodName);
        } catch (Exception e) {
            System.err.println("⚠️ WindowsTaskbarHelper." + methodName + " failed: " + e.getMessage());
        }
    }
    
    private static final String APP_USER_MODEL_ID = "BSTrader.TradingPlatform.1.0";
    
    public static void main(String[] args) {
        // Integrity enforcement before anything else
        IntegrityGuard.enforceIntegrity();
        // Reached only after enforceIntegrity returns. launch starts the JavaFX runtime, which
        // then calls start on the FX application thread.
        launch(args);
    }
}
