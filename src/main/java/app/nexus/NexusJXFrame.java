/*
 * Builds and runs the program's main window. main reads the command-line options and, in batch
 * mode, exits with the batch result without any window; otherwise it launches the framework and
 * calls mainEdt on the Swing thread. The constructor only stores the option paths. mainEdt must
 * call initContent before sizing, because sizing reads mainView, which initContent creates along
 * with menus, shortcuts and the watermark. openInitialProject later uses the stored paths. Closing
 * the window and the Exit item both go through exit, which confirms, then closes results and shuts
 * down usage tracking in a background task before calling System.exit.
 */
package app.nexus;

import genome.valregs.GenomicRange;
import app.client.LoginManager;
import app.client.upload.ProjectUploadTransferFrame;
import app.framework.CustomFileView;
import app.framework.ExitListener;
import app.framework.FrameworkLauncher;
import app.framework.MacAppListener;
import app.framework.ProductInfo;
import app.framework.UpdateSettings;
import app.framework.autoupdate.UpdateAction;
import app.framework.license.LicenseHolder;
import app.framework.license.LicenseManager2;
import app.framework.license.UsageTracker;
import bd.bratetix.settings.ui.SettingsDialog;
import app.bratetix.ui.MainViewPanel;
import app.bratetix.ui.PanelCallbacks;
import bd.nexus.action.LoginAction;
import bd.nexus.settings.SettingsInitializer;
import app.nexus.ui.GenomeTabPanel;
import app.nexus.ui.NewProjectPanel;
import app.nexus.ui.ResultsViewController;
import bd.nexus.ui.action.ConvertToTextAction;
import bd.nexus.ui.action.CreateSnpFilterAction;
import bd.nexus.ui.action.NewProjectAction;
import bd.nexus.ui.action.OpenProjectAction;
import bd.nexus.ui.action.ChooseProjectAction;
import bd.nexus.ui.action.ProjectInfoAction;
import bd.nexus.ui.action.SearchRepositoryAction;
import bd.nexus.ui.action.SubmitProjectAction;
import bd.nexus.ui.loader.LoaderTabbedPane;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.ui.options.OptionsDialog;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.BrowserLauncher;
import app.ui.DemoWatermarkPane;
import app.ui.DialogUtils;
import app.ui.ExceptionDialogHandler;
import app.ui.ImageResources;
import app.ui.ProgressHandler;
import app.ui.StatusBar;
import app.ui.Watermark;
import app.util.Platform;
import app.util.UserInputException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jdesktop.swingx.JXFrame;

/**
 * The main window for the Nexus application (using the JXFrame variant of JFrame),
 * with its menu bar and main view.
 */
public class NexusJXFrame extends JXFrame implements ExitListener
{
	/**
	 * Set as the last step of initContent and used as the owner of the options dialog; it is null
	 * until a frame has run initContent.
	 */
	public static NexusJXFrame currentFrame;

	/**
	 * Created in initContent; exit's background task calls closeAll on it, so exit depends on
	 * initContent having run.
	 */
	private LoaderTabbedPane resultsLoader;

	private MainViewPanel mainView;

	/**
	 * Filled from the command-line options in the constructor and read only when the initial
	 * project is opened.
	 */
	private String sourceName, projectFile, sourceKey, sourceVersion, secondaryFile;

	/**
	 * Assigned in createMenuBar and bound to F1 in initContent, which is why createMenuBar runs
	 * before the key bindings.
	 */
	private Action userManualAction;

	/**
	 * Creates a <code>NexusJXFrame</code>
	 */
	protected NexusJXFrame(CommandLineOptions options)
	{
		setTitle(ProductInfo.getProductNameStatic() + "  " + ProductInfo.getMajorVersionStatic());
		
		StatusBar statusBar = new StatusBar();
		getRootPaneExt().setStatusBar(statusBar);
		
		
		// Project errors are reported in dialogs owned by this frame.
		ProjectManager.getInstance().setExceptionHandler(new ExceptionDialogHandler(this));

		projectFile = options.getOpenProjectPath();
		sourceName = options.getNewProjectPath();
		sourceKey = options.getOrganism();
		sourceVersion = options.getBuild();
		secondaryFile = options.getSamplesPath();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void paint(Graphics g)
	{
		// The desktop font hints may be absent, so they are applied only when non-null; the three
		// hints below are set regardless.
		Map<RenderingHints.Key, ?> hints = (Map<RenderingHints.Key, ?>) Toolkit.getDefaultToolkit()
				.getDesktopProperty("awt.font.desktophints");

		Graphics2D g2d = (Graphics2D) g;
		if (hints != null)
		{
			g2d.addRenderingHints(hints);
		}

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// Passing the configured g2d means the whole frame and its children paint with these
		// hints.
		super.paint(g2d);
	}

	/**
	 * Overridable hook. The LoaderTabbedPane below delegates its createResultsView() here, so a subclass
	 * of this frame can supply a different results view.
	 */
	protected JComponent createResultsView(ResultsViewController controller,
			ProjectSampleTableModel model, Set<String> regionNames)
	{
		return new GenomeTabPanel(controller, model, regionNames);
	}

	/**
	 * Initializes the window and creates the content panes with the appropriate
	 * event handlers.
	 */
	private void initContent()
	{
		// The panel is built with the negation of the writer flag, and advanced mode follows the
		// DB licence.
		mainView = new MainViewPanel(!LicenseManager2.isWriterEnabled());
		mainView.setAdvanced(LicenseManager2.isDbEnabled());

		resultsLoader = new LoaderTabbedPane(mainView)
		{
			@Override
			protected JComponent createResultsView(ResultsViewController controller,
					ProjectSampleTableModel model, Set<String> regionNames)
			{
				return NexusJXFrame.this.createResultsView(controller, model, regionNames);
			}
		};

		// The panel's apply, cancel and reset callbacks are mapped to creating a new project,
		// opening a project and logging in.
		mainView.setHandler(createUiCallbacks());

		
		createMenuBar();

		getContentPane().add(mainView, BorderLayout.CENTER);

		// The cast relies on the content pane being a JPanel.
		JPanel contentPane = (JPanel) getContentPane();
		
		// WHEN_IN_FOCUSED_WINDOW makes these shortcuts work wherever focus is inside the window.
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control O"), "Open Project");
		contentPane.getActionMap().put("Open Project", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				mainView.setCursor(Cursor.getDefaultCursor());
				NewProjectPanel.openProject();
			}
		});		

		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control R"), "Open Recent");
		contentPane.getActionMap().put("Open Recent", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				mainView.setCursor(Cursor.getDefaultCursor());
				
				// Only the first recent project is opened; nothing happens when the list is empty
				// or that folder no longer exists.
				if (UpdateSettings.getRecentProjects().isEmpty() == false)
				{
					String path = UpdateSettings.getRecentProjects().get(0);	

					File project = new File(path);
					if (project.exists()==false)
						return;
					NewProjectPanel.openProjectFolder(project);
				}				
			}
		});		
		
		
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt S"), "Open Settings");
		// settingsAction and optionsAction are field initializers, which run before the
		// constructor body, so both exist by the time initContent binds them.
		contentPane.getActionMap().put("Open Settings", settingsAction);		
		
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt O"), "Open Options");
		contentPane.getActionMap().put("Open Options", optionsAction);
		
		contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "User Manual");
		contentPane.getActionMap().put("User Manual", userManualAction);
		
		setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent resultsView)
			{
				exit(0);
			}
		});

		// One licence check drives three demo effects: the global watermark, GenomicRange.useNames
		// and the glass pane.
		boolean isDemo = LicenseManager2.isDemo();
		
		Watermark.instance = isDemo ? new Watermark("DEMO") : null;
		GenomicRange.useNames = isDemo;
		
		DemoWatermarkPane glassPane = new DemoWatermarkPane(isDemo);		
		
		setGlassPane(glassPane);
		// The glass pane is made visible in every case, and the demo flag is passed to it.
		getGlassPane().setVisible(true);
		
		currentFrame = this;		
	}

	private PanelCallbacks createUiCallbacks()
	{
		return new PanelCallbacks()
		{

			@Override
			public void onApply()
			{
				NewProjectPanel.createNewProject();
			}

			@Override
			public void onCancel()
			{
				NewProjectPanel.openProject();
			}

			@Override
			public void onReset()
			{
				LoginManager.loginFromMainFrame();
			}
		};
	}

	private void createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		// The writer licence gates New Project, Settings and the Utilities submenu.
		if (LicenseManager2.isWriterEnabled())
			fileMenu.add(new NewProjectAction());
		fileMenu.add(new ChooseProjectAction());
		final JMenu recentMenu = new JMenu("Open Recent Project");
		// The recent list is rebuilt each time the menu is selected, so it reflects the current
		// settings.
		recentMenu.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				populateRecentMenu(recentMenu);
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
		fileMenu.add(recentMenu);
		fileMenu.addSeparator();


	
	
	
		if (LicenseManager2.isWriterEnabled())
			fileMenu.add(settingsAction);
		fileMenu.add(optionsAction);
		
		if (LicenseManager2.isWriterEnabled())
		{
			JMenu toolsMenu = new JMenu("Utilities");
			toolsMenu.add(new ConvertToTextAction());
			toolsMenu.add(new CreateSnpFilterAction());
			fileMenu.add(toolsMenu);
		}
		fileMenu.addSeparator();
		// Exit shares exit(0) with the window-closing path, so it gets the same confirmations.
		fileMenu.add(new AbstractAction("Exit")
		{
			@Override
			public void actionPerformed(ActionEvent resultsView)
			{
				exit(0);
			}
		});

		if (LicenseManager2.isDbEnabled())
		{
			JMenu nexusDbMenu = new JMenu("Nexus DB");
			nexusDbMenu.add(new LoginAction());
			// Submitting needs isWriterLicensed, a separate check from the isWriterEnabled used
			// elsewhere.
			if (LicenseManager2.isWriterLicensed())
				nexusDbMenu.add(new SubmitProjectAction());
			nexusDbMenu.add(new ProjectInfoAction());
			nexusDbMenu.add(new SearchRepositoryAction());
			menuBar.add(nexusDbMenu);
		}

		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);

		
		helpMenu.add(new JMenuItem(new AbstractAction("Quick Start Guide")
		{
			@Override
			public void actionPerformed(ActionEvent resultsView)
			{
				BrowserLauncher.openUrl(ProductInfo.getLicenseTypeStatic());
			}
		}));

		userManualAction = new AbstractAction("User Manual")
		{
			@Override
			public void actionPerformed(ActionEvent resultsView)
			{
				BrowserLauncher.openUrl(ProductInfo.getInstance()
						.getHelpName());
			}
		};
		helpMenu.add(new JMenuItem(userManualAction));

		// The Boilerplate Methods item is left out when the product code is "NR".
		if (!"NR".equals(ProductInfo.getProductCodeStatic()))
		{
			helpMenu.add(new JMenuItem(new AbstractAction("Boilerplate Methods")
			{
				@Override
				public void actionPerformed(ActionEvent resultsView)
				{
					// The PDF path is relative and joined with the platform separator.
					BrowserLauncher
							.openUrl("docs" + File.separator + "NexusCopyNumberBoilerplateMethods.pdf");
				}
			}));
		}

		helpMenu.addSeparator();
		helpMenu.add(new JMenuItem(new UpdateAction()));

		helpMenu.addSeparator();
		helpMenu.add(new JMenuItem(new AbstractAction("About")
		{
			@Override
			public void actionPerformed(ActionEvent resultsView)
			{
				LicenseManager2.showAboutDialog(NexusJXFrame.this);
			}
		}));

		menuBar.add(Box.createHorizontalGlue());

		setJMenuBar(menuBar);
	}

	private void populateRecentMenu(JMenu recentMenu)
	{
		// Old items are removed first so that reopening the menu does not duplicate entries.
		recentMenu.removeAll();
		OpenProjectAction action = new OpenProjectAction();

		for (String path : UpdateSettings.getRecentProjects())
		{
			// Each item shows only the file name but keeps the full path under the client property
			// "project"; one OpenProjectAction instance serves all of them.
			JMenuItem item = new JMenuItem(new File(path).getName(),
					CustomFileView.productIcon);
			item.putClientProperty("project", path);
			item.addActionListener(action);
			recentMenu.add(item);
		}
	}

	/**
	 * Starts the copy-number program. With -batch the analysis runs without a window and its
	 * status is the exit code.
	 */
	public static void main(String[] args)
	{
		// The US locale is set before any option is parsed or any value formatted.
		Locale.setDefault(Locale.US);

		final CommandLineOptions options = new CommandLineOptions(args);
		if (options.isBatchMode())
		{
			// Batch mode ends the process with the runner's return value as the exit status and
			// never builds a window.
			System.exit(BatchRunner.runBatch(options));
		}

		final NexusProduct product = new NexusProduct();
		FrameworkLauncher.launchChecked(product, options.isLoggingEnabled(), true, options.getExtraArgs());
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Frame construction, content and display all happen on the Swing event thread.
				mainEdt(new NexusJXFrame(options), product, new NexusSettingsFactory());
			}
		});
	}

	/**
	 * Initializes the UI of the given <code>NexusJXFrame</code>, sizes and shows it,
	 * and either checks for updates or opens the initial project.
	 */
	public static void mainEdt(final NexusJXFrame frame, ProductInfo productInfo,
			NexusSettingsProvider settingsProvider)
	{
		// The settings provider is registered and initialized before initContent builds the UI.
		ProviderRegistry.setProvider(settingsProvider);
		ProviderRegistry.getProvider().initialize();
		

		
		frame.initContent();

		SettingsInitializer.initialize();

		// The frame is not closed automatically; the window listener's call to exit decides, and
		// it may leave the frame open.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Dimension pref = frame.mainView.getPreferredSize();
		Dimension screen = DialogUtils.getScaledScreenSize(0.75f, 0.80f);

		// The start view (a message and its buttons) is far smaller than a window to work in, so
		// the window starts at the scaled screen size, or wider or higher where the view needs it:
		// 1.2 times the preferred height, for example 700 becomes 840.
		int width = Math.max(screen.width, pref.width);
		int height = Math.max(screen.height, (int) (pref.height * 1.2));

		// When the view is wider than the scaled screen, width becomes the smaller of four thirds
		// of the screen width minus 10 and the preferred width; for example, a screen of 1440 and
		// a preference of 2000 give 1910.
		if (screen.width < pref.width)
		{
			width = Math.min((4 * screen.width) / 3 - 10, pref.width);
		}

		// Preferred height is compared with the scaled height minus 4% of getScreenSize2's height;
		// for example, 864 minus 43.2 gives 820.8, so a preferred 900 clamps the height.
		if (screen.height - DialogUtils.getScreenSize2().height * 0.04 < pref.height)
		{
			// limit height to the screen
			height = DialogUtils.getClampedScreenSize(1.0, 0.9).height;
		}

		frame.setSize(new Dimension(width, height));
		frame.setLocation(DialogUtils.getCenteredLocation(frame));

		// When an update check is due and this is not a development build, the check is queued
		// instead of opening the initial project here.
		boolean checkForUpdate = UpdateSettings.isUpdateDue()
				&& !ProductInfo.isDevelopmentBuild();

		if (checkForUpdate)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					new AnnotationUpdater(frame, false, true).checkForUpdates();
				}
			});
		}
		else
		{
			frame.openInitialProject();
		}

		// openInitialProject queues its work with invokeLater, so it runs after the frame is
		// shown.
		frame.setVisible(true);
		// Mac handlers are installed unless the disableOSXAppHandler system property is set to any
		// value.
		if (Platform.isMac() && System.getProperty("disableOSXAppHandler") == null)
		{
			MacAppListener.installMacHandlers(frame);
		}
		
	}

	public static void initializeOptionsData()
	{
		OptionsManager manager = new OptionsManager();

		// The manager is loaded before it is published as the shared instance.
		manager.load();
		OptionsManager.setInstance(manager);
	}

	private void openInitialProject()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// A project path with a samples path takes precedence, then a project path alone;
				// otherwise the new-project values are tried.
				if (projectFile != null && secondaryFile != null)
				{
					TaskLauncher.copyFileAndRefresh(new File(projectFile), new File(secondaryFile));
				}
				else if (projectFile != null)
				{
					TaskLauncher.processFile(new File(projectFile));
				}
				else
				{
					openProject(sourceName, sourceKey, sourceVersion,
							secondaryFile);
				}
			}
		});
	}

	private void openProject(String sourceName, String sourceKey, String sourceVersion,
			String snpFile)
	{
		// Unless the path, organism and build are all given, nothing is opened.
		if (sourceName != null && sourceKey != null && sourceVersion != null)
		{
			try
			{
				ProjectManager.getInstance().openProject(new File(sourceName), sourceKey,
						sourceVersion);

				if (snpFile != null)
				{
					File importSnpFile = new File(snpFile);
					// A missing SNP file is skipped without a message.
					if (importSnpFile.exists())
					{

						TaskLauncher.importFile(importSnpFile, false);
					}
				}
			}
			catch (UserInputException e)
			{
				ApplicationUi.getInstance().showError(e.getMessage());
			}
		}
	}

	@Override
	public void exit(int code)
	{
		ApplicationUi ui = ApplicationUi.getInstance();

		// Declining either confirmation returns without changing anything.
		if (ui.confirmExit())
		{
			if (ProjectUploadTransferFrame.confirmAbort())
			{
				// Demo mode is switched on for the shutdown, and onFailure switches it back off.
				LicenseHolder.setDemoMode(true);
				BackgroundTask<Boolean, Object> task = new BackgroundTask<Boolean, Object>()
				{
					@Override
					protected Boolean doWork(ProgressHandler handler)
					{
						try
						{
							resultsLoader.closeAll(handler);

							handler.setMessage("Shutting down.");
							UsageTracker.shutdown();
							return true;
						}
						catch (RuntimeException ex)
						{
							ApplicationUi.getInstance().handleException(
									Thread.currentThread(), ex);
							return false;
						}
					}

					@Override
					protected void onFailure()
					{
						LicenseHolder.setDemoMode(false);
					}

					@Override
					protected void onFinished(boolean wasCanceled)
					{
						if (getResult())
						{
							Date now = new Date();
							System.err.println("Exited at " + now);
							// The code given to exit becomes the process exit status.
							System.exit(code);
						}
					}
				};

				task.execute(false);
			}
		}
	}

	private Action settingsAction = new AbstractAction("Settings")
	{
		public void actionPerformed(ActionEvent e)
		{
			// The settings dialog is owned by this frame, with null as its second argument.
			SettingsDialog dialog = new SettingsDialog(NexusJXFrame.this, null);
			dialog.setVisible(true);
		}
	};
	
	
	private Action optionsAction = new AbstractAction("Options")
	{
		public void actionPerformed(ActionEvent e)
		{
			// The options dialog is modal and owned by the frame in currentFrame, which need not
			// be the frame holding this action.
			OptionsDialog dialog = new OptionsDialog(NexusJXFrame.currentFrame);
			dialog.setModal(true);
			dialog.setVisible(true);
		}
	};
	
	
}
