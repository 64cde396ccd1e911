/* Stand-in for com.ibm.cics.eclipse.common (not the real product code): status line messages for views. */
package com.ibm.cics.eclipse.common;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.IActionBars;

/**
 * Helpers for workbench views.
 */
public final class ViewHelper {

	private ViewHelper() {
	}

	/**
	 * Shows an information message in the status line of the active part, once the current UI
	 * operation has finished (a selection change or refresh in that operation would clear it). A
	 * later message replaces an earlier one. Does nothing when no workbench is running.
	 */
	public static void setDeferredStatusInformationMessage(final String message) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			if (!PlatformUI.isWorkbenchRunning()) {
				return;
			}
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IWorkbenchPart part = page == null ? null : page.getActivePart();
			IWorkbenchPartSite site = part == null ? null : part.getSite();
			IActionBars actionBars = null;
			if (site instanceof IViewSite) {
				actionBars = ((IViewSite) site).getActionBars();
			} else if (site instanceof IEditorSite) {
				actionBars = ((IEditorSite) site).getActionBars();
			}
			if (actionBars != null) {
				actionBars.getStatusLineManager().setMessage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO), message);
			}
		});
	}
}
