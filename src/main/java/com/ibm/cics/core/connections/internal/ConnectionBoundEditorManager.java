package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.comm.IConnectable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * A manager that closes the editors bound to a connection.
 * 
 */
public class ConnectionBoundEditorManager {
	
	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2012 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	private static final Debug debug = new Debug(ConnectionBoundEditorManager.class);
	
	private final IWorkbench workbench;
	
	public ConnectionBoundEditorManager(IWorkbench workbench) {
		this.workbench = workbench;
	}
	
	/**
	 * Closes this connectable's editors in every window, prompting to save. Returns false as soon
	 * as the user cancels in a window, leaving later windows untouched. Blocks the caller until
	 * the UI work finishes.
	 */
	public boolean tryCloseEditors(final IConnectable connectable) {
		// Holder the runnable writes its result to.
		final Boolean[] result = new Boolean[1];
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
				for (IWorkbenchWindow window : windows) {
					debug.enter("tryCloseEditors", this, connectable);

					IEditorReference[] editorReferences = window.getActivePage().getEditorReferences();
					editorReferences = filterEditorReferences(editorReferences, connectable);
					
					if (!window.getActivePage().closeEditors(editorReferences, true)){
						debug.exit("tryCloseEditors", false); //$NON-NLS-1$
						result[0] = false;
						return;
					}
				}
				result[0] = true;
			}

		};
		
		// Off the UI thread, the work runs on the display thread and the caller waits for it; a
		// failure there reaches the caller and an interrupt is kept. On the UI thread it runs
		// inline. Either way the result is set once it returns.
		if (Display.getCurrent() == null){
			Display.getDefault().syncExec(runnable);
		} else {
			runnable.run();
		}
		debug.exit("tryCloseEditors", true); //$NON-NLS-1$
		return result[0];
	}
	
	private IEditorReference[] filterEditorReferences (IEditorReference[] editorReferences, IConnectable connection) {

		debug.enter("filterEditorReferences", Arrays.asList(editorReferences)); //$NON-NLS-1$
		List<IEditorReference> currentConnectionEditorReferences = new ArrayList<IEditorReference>();

		for (IEditorReference reference : editorReferences) {
			String id = reference.getId();
			String editorId = getEditorId(connection);
			IEditorInput input = null;
			try {
				input = reference.getEditorInput();
			} catch (PartInitException e) {
				// Cannot load the editor input
			}
			// Keeps editors whose ID starts with the connectable's prefix and whose input is not a
			// workspace file. An input that fails to load counts as not a file.
			if (editorId != null && id.startsWith(editorId) && (input == null || !(input instanceof IFileEditorInput))) {
				debug.event("filterEditorReferences", reference.getEditor(false)); //$NON-NLS-1$
				currentConnectionEditorReferences.add(reference);
			}
		}

		IEditorReference[] filteredReferences = new IEditorReference[currentConnectionEditorReferences.size()];
		currentConnectionEditorReferences.toArray(filteredReferences);

		debug.exit("filterEditorReferences", Arrays.asList(filteredReferences)); //$NON-NLS-1$
		return filteredReferences;
	}

	/**
	 * The prefix is chosen by the simple name of the interfaces the connectable's class declares
	 * directly. Interfaces from superclasses are not seen, and null means no editor is closed.
	 */
	private String getEditorId(IConnectable connection) {
		Map<String,String> interfaceToEditorId = new HashMap<String, String>();
		interfaceToEditorId.put("ICPSM", "com.ibm.cics.core.ui.editors"); //$NON-NLS-1$ //$NON-NLS-2$
		interfaceToEditorId.put("IZOSConnectable", "com.ibm.cics.zos"); //$NON-NLS-1$ //$NON-NLS-2$
		
		for(Class<?> iface : connection.getClass().getInterfaces()) {
			String id;
			if ((id = interfaceToEditorId.get(iface.getSimpleName())) != null) {
				return id;
			}
		}
		return null;
	}
}
