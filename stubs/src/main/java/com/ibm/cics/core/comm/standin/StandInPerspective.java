/* Stand-in for the maker's perspectives (not the real product code): a perspective that names its connection category. */
package com.ibm.cics.core.comm.standin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The perspective's extension names the connection category {@code com.ibm.cics.sm.connection}, which the status
 * trim then shows. It holds the connections view beside the editor area.
 */
public class StandInPerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.addView("com.ibm.cics.explorer.connections_view", IPageLayout.LEFT, 0.35f, layout.getEditorArea()); //$NON-NLS-1$
	}
}
