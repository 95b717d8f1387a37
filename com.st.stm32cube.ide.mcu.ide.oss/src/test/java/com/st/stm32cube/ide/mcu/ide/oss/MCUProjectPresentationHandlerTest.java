/*
 * Tests the plug-in's Project Explorer presentation from inside a running workbench: each test
 * resets stored state on the UI thread, opens a new window, lets the event loop run, then reads
 * back which explorer filters and whether the nested-project extension are active. present()
 * writes that explorer state through the navigator activation and filter services and persists it,
 * and presentation() reads it back. Tests stand for a first start by removing the plug-in's
 * "project_presentation" preference node, and for a later start by storing "false" under
 * "setHierarchicalMode". open() records each window so closeWindows() closes it after the test.
 */
package com.st.stm32cube.ide.mcu.ide.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.handlers.RadioState;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.navigator.INavigatorActivationService;
import org.eclipse.ui.navigator.INavigatorFilterService;
import org.eclipse.ui.navigator.resources.ProjectExplorer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/**
 * Runs in the IDE workbench and drives the plug-in through its own window and
 * part listeners. A window's activation reaches the plug-in as a later event,
 * so each step that needs it waits for the event loop.
 */
class MCUProjectPresentationHandlerTest {
	/**
	 * NESTED is a navigator content extension id, switched through the activation service;
	 * HIDE_PROJECTS, HIDE_FOLDERS and DOT are filter ids; STORE_NESTED is a key in the import
	 * wizard's dialog settings section.
	 */
	static final String NESTED = "org.eclipse.ui.navigator.resources.nested.nestedProjectContentProvider";
	static final String HIDE_PROJECTS = "org.eclipse.ui.navigator.resources.nested.HideTopLevelProjectIfNested";
	static final String HIDE_FOLDERS = "org.eclipse.ui.navigator.resources.nested.HideFolderWhenProjectIsShownAsNested";
	static final String DOT = "org.eclipse.ui.navigator.resources.filters.startsWithDot";
	static final String STORE_NESTED = "WizardProjectsImportPage.STORE_NESTED_PROJECTS";
	/**
	 * Read when the class loads, so the class must load inside a running workbench.
	 */
	static final Display DISPLAY = PlatformUI.getWorkbench().getDisplay();
	final List<IWorkbenchWindow> opened = new ArrayList<>();

	@BeforeEach
	void settle() throws InterruptedException {
		// Sleeps on the test thread, not the UI thread, so the event loop keeps running and queued
		// window activation events reach the plug-in. Tests also call it directly between steps.
		Thread.sleep(1000);
	}

	@AfterEach
	void closeWindows() {
		// Windows may only be closed on the UI thread; the first workbench window is never added
		// to the list, so it stays open.
		DISPLAY.syncExec(() -> opened.forEach(IWorkbenchWindow::close));
	}

	static Preferences presentationPref() {
		return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).node("project_presentation");
	}

	static ProjectExplorer explorer(IWorkbenchWindow window) throws Exception {
		// showView creates the explorer if the page lacks one, otherwise activates the existing
		// one.
		return (ProjectExplorer) window.getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer");
	}

	static ProjectExplorer firstExplorer() throws Exception {
		// Index 0 is the window the workbench started with.
		return explorer(PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
	}

	static void present(ProjectExplorer explorer, boolean nested, String... filters) {
		INavigatorActivationService activation = explorer.getNavigatorContentService().getActivationService();
		if (nested) {
			activation.activateExtensions(new String[] { NESTED }, false);
		} else {
			activation.deactivateExtensions(new String[] { NESTED }, false);
		}
		// Persisting lets an explorer created afterwards, such as one in a window opened next,
		// start from this state.
		activation.persistExtensionActivations();
		// The given ids replace the whole active set, so calling with no filters turns every
		// filter off.
		explorer.getNavigatorContentService().getFilterService().setActiveFilterIds(filters);
		explorer.getNavigatorContentService().getFilterService().persistFilterActivationState();
	}

	static Set<String> presentation(ProjectExplorer explorer) {
		INavigatorFilterService service = explorer.getNavigatorContentService().getFilterService();
		// Only visible filters are reported; NESTED is added separately because it is an
		// extension, not a filter.
		Set<String> ids = Arrays.stream(service.getVisibleFilterDescriptors()).map(d -> d.getId())
				.filter(service::isActive).collect(Collectors.toSet());
		if (explorer.getNavigatorContentService().getActivationService().isNavigatorExtensionActive(NESTED)) {
			ids.add(NESTED);
		}
		return ids;
	}

	IWorkbenchWindow open() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().openWorkbenchWindow(ResourcesPlugin.getWorkspace().getRoot());
		opened.add(window);
		return window;
	}

	IWorkbenchWindow openAfterFirstTime() throws Exception {
		// Writing the preference and opening the window in one UI call means the plug-in already
		// sees the later-start preference when the window's activation event arrives.
		IWorkbenchWindow window = DISPLAY.syncCall(() -> {
			presentationPref().put("setHierarchicalMode", "false");
			return open();
		});
		settle();
		return window;
	}

	Set<String> presentationOnceActive(IWorkbenchWindow window) throws Exception {
		settle();
		return DISPLAY.syncCall(() -> presentation(explorer(window)));
	}

	@Test
	void firstStartNestsTheExplorerAndStoresNestedImports() throws Exception {
		DialogSettings settings = (DialogSettings) IDEWorkbenchPlugin.getDefault().getDialogSettings();
		Path file = IDEWorkbenchPlugin.getDefault().getStateLocation().append("dialog_settings.xml").toPath();
		Command command = PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand(MCUProjectPresentationHandler.PROJECT_PRESENTATION_COMMAND);
		// Clears the preference node, the import wizard section and its saved file, sets the
		// command's radio state to "false" and un-nests the first explorer with only DOT active,
		// so any nesting found afterwards came from the plug-in.
		Set<String> presentation = presentationOnceActive(DISPLAY.syncCall(() -> {
			presentationPref().removeNode();
			settings.removeSection("ExternalProjectImportWizard");
			Files.deleteIfExists(file);
			HandlerUtil.updateRadioState(command, "false");
			present(firstExplorer(), false, DOT);
			return open();
		}));
		assertTrue(presentation.containsAll(Set.of(NESTED, HIDE_PROJECTS, HIDE_FOLDERS, DOT)), presentation::toString);
		assertEquals("true", command.getState(RadioState.STATE_ID).getValue());
		assertEquals("false", presentationPref().get("setHierarchicalMode", null));
		assertTrue(settings.getSection("ExternalProjectImportWizard").getBoolean(STORE_NESTED));
		// Reading the file checks the setting was saved to disk, not only held in memory.
		assertTrue(Files.readString(file).contains("key=\"" + STORE_NESTED + "\" value=\"true\""));
	}

	@Test
	void userChoiceStaysAfterTheFirstTime() throws Exception {
		Set<String> presentation = presentationOnceActive(DISPLAY.syncCall(() -> {
			presentationPref().put("setHierarchicalMode", "false");
			present(firstExplorer(), false, DOT);
			return open();
		}));
		// With the later-start preference set, the new window keeps the un-nested state persisted
		// from the first explorer.
		assertFalse(presentation.contains(NESTED) || presentation.contains(HIDE_PROJECTS), presentation::toString);
	}

	@Test
	void alreadyNestedExplorerKeepsItsFilters() throws Exception {
		Set<String> presentation = presentationOnceActive(DISPLAY.syncCall(() -> {
			presentationPref().removeNode();
			present(firstExplorer(), true);
			IWorkbenchWindow window = open();
			// The window's explorer is already nested, with DOT and HIDE_PROJECTS, before its
			// activation event is handled; the plug-in must not add HIDE_FOLDERS yet still store
			// the preference.
			present(explorer(window), true, DOT, HIDE_PROJECTS);
			return window;
		}));
		assertFalse(presentation.contains(HIDE_FOLDERS), presentation::toString);
		assertEquals("false", presentationPref().get("setHierarchicalMode", null));
	}

	@Test
	void explorerOpenedLaterIsNested() throws Exception {
		IWorkbenchWindow window = openAfterFirstTime();
		Set<String> presentation = DISPLAY.syncCall(() -> {
			// The window is already active when the preference is removed, so hiding the explorer
			// makes the next showView build a fresh one that the plug-in must nest without a new
			// window activation.
			ProjectExplorer old = explorer(window);
			present(old, false, DOT);
			presentationPref().removeNode();
			window.getActivePage().hideView(old);
			return presentation(explorer(window));
		});
		assertTrue(presentation.contains(NESTED), presentation::toString);
	}

	@Test
	void presentationCommandCollapsesTheTreeWhileItsWindowIsOpen() throws Exception {
		// A project with one folder gives the tree something to expand; it is created only once
		// because the workspace outlives each test.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			project.getFolder("f").create(true, true, null);
		}
		IWorkbenchWindow window = openAfterFirstTime();
		int[] expanded = DISPLAY.syncCall(() -> expandedBeforeAndAfterCommand(window));
		// In the window opened by the test the command collapses the tree; once that window
		// closes, running it in the first window leaves the count unchanged, as in [3, 3].
		assertTrue(expanded[0] > 0 && expanded[1] == 0, Arrays.toString(expanded));
		DISPLAY.syncExec(window::close);
		settle();
		expanded = DISPLAY.syncCall(() -> expandedBeforeAndAfterCommand(PlatformUI.getWorkbench().getWorkbenchWindows()[0]));
		assertTrue(expanded[0] > 0 && expanded[1] == expanded[0], Arrays.toString(expanded));
	}

	static int[] expandedBeforeAndAfterCommand(IWorkbenchWindow window) throws Exception {
		ProjectExplorer explorer = explorer(window);
		present(explorer, false);
		explorer.getCommonViewer().expandAll();
		int before = explorer.getCommonViewer().getExpandedElements().length;
		window.getService(IHandlerService.class).executeCommand(MCUProjectPresentationHandler.PROJECT_PRESENTATION_COMMAND, null);
		return new int[] { before, explorer.getCommonViewer().getExpandedElements().length };
	}
}
