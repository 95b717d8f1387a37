package com.st.stm32cube.ide.mcu.ide.oss;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.ide.oss"; //$NON-NLS-1$

	@Override
	public void start(BundleContext context) throws Exception {
		// Base Plugin start runs first, so the handler below runs only after the plug-in has
		// started.
		super.start(context);

		MCUProjectPresentationHandler.handle();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

}
