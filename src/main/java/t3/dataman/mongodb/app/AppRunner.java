package t3.dataman.mongodb.app;

import com.google.common.base.Strings;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.dataman.gui.AppWindow;
import t3.schemaexplorer.gui.AnalysisController;
import t3.schemaexplorer.mongodb.AnalysisControllerMongo;
import t3.utils.App;
import t3.utils.Daemon3TThread;
import t3.utils.Edition;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.gui.FontSource;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;

/**
 * The application startup class (i.e., the class with the main method) for MongoChef.
 * 
 */
public class AppRunner {
	private static AppController controller;
	private static AppWindow mainWindow;
	private static Display display;
	
	public static AppWindow getMainWindow() {
		return mainWindow;
	}
	
	public static Display getDisplay() {
		return display;
	}
	
	/**
	 * The program's main method.  The application starts here.
	 */
	public static void main(String[] args) {
		
		/*
		 * Configure application info, including Java Logging Framework (i.e., TinyLog).
		 */
		App.setCurrentTool(App.T3Tools.DM);
		App.configureLogging();
		
		/*
		 * Set the application name used by the operating system, depending on platform and edition.
		 */
		if (OperatingSystem.isWindows()) {
			// Edition-specific application names apply only on Windows. Other platforms use "3T "
			// plus the app name whatever the edition.
			if (Edition.isEnterprise()) {
				Display.setAppName("3TSoftwareLabs.MongoChef.Enterprise");
			} else if (Edition.isPro()) {
				Display.setAppName("3TSoftwareLabs.MongoChef.Pro");
			} else {
				Display.setAppName("3TSoftwareLabs.MongoChef");
			}
		} else {
			Display.setAppName("3T " + MongoChef.getAppName());
		}
		
		/*
		 * Create the main Display, the root object for the GUI. 
		 */
		display = new Display();

		/* DEBUG:  allows you to see info on the current DPI: */
		showDpiSettings(display);

		
		//START LICENCE CODE
		LicenseManager licenseManager = LicenseManager.getInstance();
		try {
			// Enterprise and Pro pass false to initialize; every other edition passes true.
			if(Edition.isEnterprise() || Edition.isPro()){
				licenseManager.initialize(AppRunner.class, false);
			} else {
				licenseManager.initialize(AppRunner.class, true);
			}

			licenseManager.verifyLicense(display);
			// A SecurityException from initialize or from either check shows an error dialog and
			// ends the process with status 1.
			licenseManager.handleExpiredLicense(display, true);
		} catch(SecurityException e) {
			MessageDialog.openError(null, "3T " + MongoChef.getAppName() + " - Failure", "The application must be closed (error code 2).");
			System.exit(1);
		}
		//END LICENCE CODE

		/*
		 * Verify that it is possible to get at least one directory needed by MongoChef:
		 * 1) Report the problem to the user.
		 * 2) End the program without showing the main window.
		 */
		if (null == App.getPathCommonSettings()) {  //Impossible to access "$HOME/.3T"
			// The message depends on whether the user.home property is set. The sentence added
			// below is always appended.
			String errMsg;			

			if (null == System.getProperty("user.home")) {  //Cannot access the user's "HOME" directory
				errMsg = "MongoChef cannot determine the user's home directory.\n\n";
			} else {
				Path path = Paths.get(System.getProperty("user.home"), ".3T");
				
				if (null != path) {
					errMsg = MongoChef.getAppName() + " cannot access directory '" + path.toAbsolutePath() + "'\n\n";
				} else {  //Cannot access the needed directory
					errMsg = MongoChef.getAppName() + " cannot access your home directory.\n\n";
				}
			}
			
			errMsg += MongoChef.getAppName() + " needs read/write access to this directory to store its user settings.";
			
			MessageDialog.openError(null, "3T MongoChef - Failure", errMsg);
			
			System.exit(1);
		}
	
		PathScanner.setShell(OperatingSystem.isWindows() ? "mongo.exe" : "mongo");
		// The background scan started below reads these loaded properties and uses the executable
		// name set just above, so both must come first.
		AppProperties.INSTANCE.load(AppRunner.class);
		
		/*
		 * Scan for the shell path in the background, so application loading does not wait for it.
		 */
		initMegaShellExecutablePath();

		
		FontSource.initFromProperties();
		
		/*
		 * Create the main application window and use the returned instance to initialize references    
		 * that will be used for the entire application lifecycle.
		 */
		mainWindow = new AppWindow(display);
		// The EULA is shown on the main window's shell before the controllers are created.
		App.displayEula(AppRunner.class, mainWindow.getShell());
		
		controller = new AppController();
		controller.setAppWindow(mainWindow);
		controller.resetTimezone();
		
		AnalysisController analysisController = new AnalysisControllerMongo(controller.getConnectionManager());
        analysisController.addToolbarEnabler(mainWindow::enableToolbarSchemaAnalysisTab);
        mainWindow.setAnalysisController(analysisController);
		
		Logger.info("DPI resolution:  " + Display.getDefault().getDPI().y);
		
		/*
		 * Open the main window.
		 */
		mainWindow.open();
		licenseManager.setNotificationArea(mainWindow.getNotificationBar());
		
		/*
		 * Main loop for the program.  Handle events from the operating system, like the user 
		 * clicking on buttons or menu items.
		 */
		try {
			// Standard SWT loop: sleep when no events are queued, and stop once the main shell is
			// disposed.
			while (!mainWindow.getShell().isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
		} catch (Throwable t) {  /* Note that we catch a "Throwable", not an "Exception" */
			
			// Without a settings path nothing can be written, so the process exits with status 0
			// and the dispose calls below are skipped.
			Path globalExLog = App.getPathCommonSettings("global_exception.log");
			String appVersion;
			
			if (globalExLog == null) {
				System.err.println("Couldn't create shared path");
				System.exit(0);
			}
			
			try {
				Metadata metadata = JarReader.getManifestMetadata(mainWindow.getClass());
				// Any failure reading the manifest leaves the version as "UNKNOWN VERSION".
				appVersion = metadata.getLongVersionNumber();
			} catch (Exception e) {
				appVersion = "UNKNOWN VERSION";
			}
		
			// FileWriter opens in append mode, so each crash adds an entry instead of replacing
			// earlier ones. A failure here is swallowed so the logger call below still runs.
			try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(globalExLog.toFile(), true)))) {
				out.println("MongoChef version: " + appVersion);
				out.println(new Date().toString());
				out.println(t.getMessage());
				
				for (StackTraceElement el : t.getStackTrace()) {
					out.println(el.toString());
				}
			} catch (Throwable ignore) {
				System.err.println("Failed to write to global exception log");
			}

			/* Write to the log */
			try {
				Logger.debug(t, "Global exception occurred.");
			} catch (Throwable ignore) {
				System.err.println("Unable to log (debug) global exception.");
			}
		}
		
		/*
		 * The program flow continues below once the main window has been closed.
		 */
		controller.dispose();
		display.dispose();
	}
	
	private static void initMegaShellExecutablePath() {
		new Daemon3TThread(() -> {
			// A null, empty or whitespace-only stored path counts as unset. Only then is the shell
			// searched, so a stored path is kept.
			if (Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim().isEmpty()) {
				AppProperties.INSTANCE.setMegaShellExecutablePath(PathScanner.findShell());
			}
		} , "Runner::initMegaShellExecutablePath").start();
	}
	
	/* DEBUG code:  allows you to see info on the current DPI: */
	private static void showDpiSettings(Display display) {
		// With no display, nothing is logged.
		if (null == display) return;
		
		Point dpi = display.getDPI();
		Logger.debug(String.format("DPI: %d %d", dpi.x, dpi.y));
	}
}
