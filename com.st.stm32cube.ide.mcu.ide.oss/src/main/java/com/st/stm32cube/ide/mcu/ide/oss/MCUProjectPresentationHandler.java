/*
 * Switches the Project Explorer to the nested project presentation once per workspace, starting
 * from plug-in start-up. handle() schedules a timer task that waits for the workbench, then
 * registers a window listener on the UI thread. Window activation and part opening pass each view
 * part to setHierarchicalMode, which acts only on ProjectExplorer instances. On the first pass,
 * doSetHierarchicalMode activates the nested content extension and its hide filters and syncs the
 * command's radio state. It then stores a false flag so later calls do nothing, and turns on the
 * import wizard's nested-projects setting. An execution listener on the presentation command
 * collapses the explorer tree after each successful run.
 */
package com.st.stm32cube.ide.mcu.ide.oss;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.ICommonFilterDescriptor;
import org.eclipse.ui.navigator.INavigatorFilterService;
import org.eclipse.ui.navigator.resources.ProjectExplorer;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Forces Project Explorer into Nested Projects view mode by default on
 * initialization
 */
public class MCUProjectPresentationHandler {

	/**
	 * Execution listener used to collapse all on the tree when the hierarchical mode
	 * is changed
	 */
	static final class MCUProjectPresentationExecutionListener implements IExecutionListener {
		@Override
		public void notHandled(String commandId, NotHandledException exception) {
		}

		@Override
		public void postExecuteFailure(String commandId, ExecutionException exception) {
		}

		/**
		 * Runs after every successful execution of the command it is attached to, which here is
		 * only the project presentation command, so the tree is collapsed after each presentation
		 * switch.
		 */
		@Override
		public void postExecuteSuccess(String commandId, Object returnValue) {
			// Collapse All on the explorer view
			ProjectExplorer projExplorerView = (ProjectExplorer) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
			// findView returns null when the Project Explorer is not open in the active page, in
			// which case nothing is collapsed.
			if (projExplorerView != null) {
				projExplorerView.getCommonViewer().collapseAll();
			}
		}

		@Override
		public void preExecute(String commandId, ExecutionEvent event) {
		}

	}

	/**
	 * Preference node and key holding the first-time flag as the string "true" or "false"; an
	 * absent key counts as first time.
	 */
	private static final String PROJECT_PRESENTATION_NODE = "project_presentation"; //$NON-NLS-1$
	private static final String PROJECT_PRESENATION_SET_HIERARCHICAL = "setHierarchicalMode"; //$NON-NLS-1$
	/**
	 * Extension checked to detect whether nesting is already active, and activated to switch to
	 * nested mode.
	 */
	private static final String NESTED_PROJECT_EXTENSION_ID = "org.eclipse.ui.navigator.resources.nested.nestedProjectContentProvider"; //$NON-NLS-1$
	/**
	 * These two filter IDs are added to the set of active filters together with the nested content
	 * extension.
	 */
	private static final String HIDE_PROJECTS_EXTENSION_ID = "org.eclipse.ui.navigator.resources.nested.HideTopLevelProjectIfNested"; //$NON-NLS-1$
	private static final String HIDE_FOLDERS_EXTENTSION_ID = "org.eclipse.ui.navigator.resources.nested.HideFolderWhenProjectIsShownAsNested"; //$NON-NLS-1$
	public static final String PROJECT_PRESENTATION_COMMAND = "org.eclipse.ui.navigator.resources.nested.changeProjectPresentation"; //$NON-NLS-1$
	public static final String PROJECT_PRESENTATION_VALUE = "org.eclipse.ui.navigator.resources.nested.nestedProjectContentProvider"; //$NON-NLS-1$

	/**
	 * Handles the nested project changes
	 */
	public static void handle() {
		// Poll till the workbench is running
		Timer t = new Timer();
		// The task runs once, 10 ms later, on the timer's own thread, so plug-in start returns
		// without waiting for the workbench.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// Busy-waits in 10 ms steps; an interrupt is only printed and the loop keeps
				// waiting.
				while (!PlatformUI.isWorkbenchRunning()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Listener registration must happen on the UI thread; syncExec blocks the timer
				// thread until it is done.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						// add the listener for window changes
						PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
							// One listener instance serves every window, so the object removed in
							// windowClosed is the same one added in windowOpened.
							IExecutionListener execListener = new MCUProjectPresentationExecutionListener();

							/**
							 * When the window is activated, we set the hierarchical mode on all the
							 * Project Explorer views of its pages
							 */
							@Override
							public void windowActivated(IWorkbenchWindow window) {
								for (IWorkbenchPage workbenchPage : window.getPages()) {
									for (IViewReference viewRef : workbenchPage.getViewReferences()) {
										// getPart(true) instantiates views that were not yet
										// restored, so a lazily restored Project Explorer is still
										// switched.
										IWorkbenchPart part = viewRef.getPart(true);
										if (part != null) {
											setHierarchicalMode(part, window);
										}
									}
								}

							}

							/**
							 * When a window is open, we add a listener for the project presentation
							 * command and a listener for the views opened inside
							 */
							@Override
							public void windowOpened(IWorkbenchWindow window) {
								// add the listener for command click
								final ICommandService cmdService = PlatformUI.getWorkbench()
										.getService(ICommandService.class);
								Command command = cmdService.getCommand(PROJECT_PRESENTATION_COMMAND);
								if (command != null) {
									command.addExecutionListener(execListener);
								}

								// add the listener for new view opened
								window.getPartService().addPartListener(new IPartListener2() {

									@Override
									public void partVisible(IWorkbenchPartReference partRef) {

									}

									@Override
									public void partOpened(IWorkbenchPartReference partRef) {
										// getPart(false) does not create the part and may return
										// null, which the instanceof check in setHierarchicalMode
										// rejects.
										IWorkbenchPart part = partRef.getPart(false);
										setHierarchicalMode(part, window);
									}

									@Override
									public void partInputChanged(IWorkbenchPartReference partRef) {

									}

									@Override
									public void partHidden(IWorkbenchPartReference partRef) {

									}

									@Override
									public void partDeactivated(IWorkbenchPartReference partRef) {

									}

									@Override
									public void partClosed(IWorkbenchPartReference partRef) {

									}

									@Override
									public void partBroughtToTop(IWorkbenchPartReference partRef) {

									}

									@Override
									public void partActivated(IWorkbenchPartReference partRef) {

									}
								});

							}

							/**
							 * Nothing to do when window is deactivated
							 */
							@Override
							public void windowDeactivated(IWorkbenchWindow window) {

							}

							/**
							 * Remove the execution listener added for the command handler
							 */
							@Override
							public void windowClosed(IWorkbenchWindow window) {
								// Because the listener instance is shared, closing any one window
								// detaches it from the command for all windows until another
								// window opens.
								final ICommandService cmdService = PlatformUI.getWorkbench()
										.getService(ICommandService.class);
								Command command = cmdService.getCommand(PROJECT_PRESENTATION_COMMAND);
								if (command != null) {
									command.removeExecutionListener(execListener);
								}

							}
						});

					}
				});
			}
		}, 10);
	}

	/**
	 * Common entry point for both listeners; parts that are not a ProjectExplorer, and null, are
	 * ignored.
	 */
	static void setHierarchicalMode(final IWorkbenchPart part, final IWorkbenchWindow window) {
		if (part instanceof CommonNavigator) {
			CommonNavigator navigator = (CommonNavigator) part;
			// We were interested specially in Project Explorer
			if (navigator instanceof ProjectExplorer) {
				doSetHierarchicalMode(navigator, window);
			}
		}
	}

	private static void doSetHierarchicalMode(final CommonNavigator navigator, final IWorkbenchWindow window) {

		// The flag is re-read on every call; after setPref stores false, all later activations and
		// part openings return here at once.
		if (isFirstTime()) {

			// Check previous state of nesting
			boolean previousNest = navigator.getNavigatorContentService().getActivationService()
					.isNavigatorExtensionActive(NESTED_PROJECT_EXTENSION_ID);

			// Already nested, nothing to change
			if (!previousNest) {
				// Presentation and radio state change only when nesting is off; if it was already
				// on, only the preferences below are written.
				updateProjectPresentation(navigator);

				updateRadioState(window);

			}

			// Set in preference to stop continuous calls
			setPref();

			// enable storing of external projects in same folder
			setExternalProjectImportWizardPref();
		}

	}

	private static boolean isFirstTime() {
		IEclipsePreferences pref = InstanceScope.INSTANCE
				.getNode(Activator.PLUGIN_ID);
		Preferences node = pref.node(PROJECT_PRESENTATION_NODE);

		// Defaults to "true" when unset; parseBoolean yields false for anything but a
		// case-insensitive "true".
		String isFirstTime = node.get(PROJECT_PRESENATION_SET_HIERARCHICAL, Boolean.TRUE.toString());

		return Boolean.parseBoolean(isFirstTime);

	}

	private static void setPref() {
		IEclipsePreferences pref = InstanceScope.INSTANCE
				.getNode(Activator.PLUGIN_ID);
		Preferences node = pref.node(PROJECT_PRESENTATION_NODE);

		node.put(PROJECT_PRESENATION_SET_HIERARCHICAL, Boolean.FALSE.toString());

		try {
			// Flushing persists the child node too; a failure is ignored, so the flag holds only
			// in memory for this session and the switch would run again on the next start.
			pref.flush();
		} catch (BackingStoreException e) {
			// ignored
		}

	}

	private static void updateProjectPresentation(final CommonNavigator navigator) {
		// The selection is captured before the extension and filter changes and restored after the
		// refresh so the user keeps their place.
		ISelection initialSelection = navigator.getCommonViewer().getSelection();
		INavigatorFilterService filterService = navigator.getNavigatorContentService().getFilterService();
		Set<String> filters = new HashSet<>();
		// Collects the filters already in force so that passing the full set keeps them active
		// alongside the two added ones.
		for (ICommonFilterDescriptor desc : filterService.getVisibleFilterDescriptors()) {
			if (filterService.isActive(desc.getId())) {
				filters.add(desc.getId());
			}
		}
		// false keeps the other active content extensions enabled instead of disabling them.
		navigator.getNavigatorContentService().getActivationService()
				.activateExtensions(new String[] { NESTED_PROJECT_EXTENSION_ID }, false);
		filters.add(HIDE_PROJECTS_EXTENSION_ID);
		filters.add(HIDE_FOLDERS_EXTENTSION_ID);
		filterService.activateFilterIdsAndUpdateViewer(filters.toArray(new String[filters.size()]));
		// Persisting the activation makes nested mode survive a restart of the view.
		navigator.getNavigatorContentService().getActivationService().persistExtensionActivations();
		navigator.getCommonViewer().refresh();
		navigator.getCommonViewer().setSelection(initialSelection);
	}

	/**
	 * Updates the command state to update in the menu
	 */
	private static void updateRadioState(IWorkbenchWindow window) {
		// find the command
		ICommandService commandService = window.getService(ICommandService.class);
		Command command = commandService.getCommand(PROJECT_PRESENTATION_COMMAND);

		// update the state
		try {
			// Marks the command's radio state "true" so the menu shows nested mode; a failure is
			// ignored and the menu is left as it was.
			HandlerUtil.updateRadioState(command, Boolean.TRUE.toString());
		} catch (ExecutionException e) {
			// ignored
		}
	}

	/**
	 * Method for enabling the store of external projects in the same folder
	 * preference through user interface
	 */
	private static void setExternalProjectImportWizardPref() {
		// These are the IDE plug-in's dialog settings, the store read by its import dialogs.
		IDialogSettings settings = IDEWorkbenchPlugin.getDefault().getDialogSettings();

		if (settings != null) {

			DialogSettings importWizardSection = new DialogSettings("ExternalProjectImportWizard"); //$NON-NLS-1$

			importWizardSection.put("WizardProjectsImportPage.STORE_NESTED_PROJECTS", true); //$NON-NLS-1$

			// addSection replaces any existing section with this name, so values previously stored
			// under it are dropped in favour of this single key.
			settings.addSection(importWizardSection);

			IPath path = IDEWorkbenchPlugin.getDefault().getStateLocation();

			// The settings are written to dialog_settings.xml in the IDE state location right
			// away; a write failure is ignored.
			String fileName = path.append("dialog_settings.xml").toOSString(); //$NON-NLS-1$

			try {
				settings.save(fileName);
			} catch (IOException e) {
				// ignored
			}

		}
	}

}
