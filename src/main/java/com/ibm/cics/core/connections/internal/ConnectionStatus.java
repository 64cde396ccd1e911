/*
 * A trim composite that shows the active connection as a drop-down tool item carrying the state
 * image, followed by a hyperlink carrying the connection name. Pressing the arrow asks the
 * controller to fill and open a pop-up menu, and pressing the item body asks it to toggle the
 * selection state. showState pushes a new state into both widgets on the display thread. The
 * hyperlink then opens either the editor for the stored configuration id or the one for the
 * current category. A custom layout puts the link to the right of the toolbar and never makes it
 * narrower than a width measured once from a blank string.
 */
package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.connections.ConnectionsImages;
import com.ibm.cics.core.connections.ConnectionsPlugin;
import com.ibm.cics.core.connections.IConnectionState;
import com.ibm.cics.core.connections.IConnectionStateViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * This class provides information about the current connection that is designed
 * to be displayed on the Active Connection widget
 */
public class ConnectionStatus extends Composite implements IConnectionStateViewer {

	static final String COPYRIGHT = "Licensed Materials - Property of IBM 5655EX1 (c) Copyright IBM Corp. 2011, 2017 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	private Debug debug = new Debug(this.getClass());

	ToolBar toolBar;
	ToolItem imageToolItem;
	private Menu connectionsMenu;
	private Point toolBarSize;
	Hyperlink serverLabel;
	IConnectionStatusController controller;
	
	/**
	 * Measured once in the constructor; both layout methods use it as the floor for the link
	 * width.
	 */
	private int serverLabelMinimumWidth;

	/**
	 * Set through setConnectionCategory; while it is null, showState clears the stored
	 * configuration id, so activating the link takes the category branch with a null category.
	 */
	private String connectionCategory;
	private AccessibleAdapter accessibleListener;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 */
	public ConnectionStatus(Composite parent, int style, IConnectionStatusController aController) {
		super(parent, style);
		// Only checked when assertions are enabled; otherwise a null controller fails later when
		// the tool item is selected.
		assert aController != null;
		this.controller = aController;
		toolBar = new ToolBar(this, SWT.FLAT);

		imageToolItem = new ToolItem(toolBar, SWT.FLAT | SWT.DROP_DOWN);
		imageToolItem.setImage(ConnectionsImages.getImage("IN_ACTIVE_CONNECTION")); //$NON-NLS-1$

		// One pop-up menu, parented on the shell, is reused; the controller refills it each time
		// the arrow is pressed.
		connectionsMenu = new Menu(getShell(), SWT.POP_UP);

		toolBarSize = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		toolBar.setSize(toolBarSize);

		imageToolItem.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				// SWT.ARROW means the drop-down arrow was hit; the menu is placed at the event's x
				// and at the top edge of the toolbar, converted to display coordinates.
				if (event.detail == SWT.ARROW) {
					controller.fillConnectionsMenu(connectionsMenu);
					Point pt = toolBar.toDisplay(event.x, 0);
					connectionsMenu.setLocation(pt);
					connectionsMenu.setVisible(true);
				} else {
					// This locks the anonymous listener object, not the composite.
					synchronized (this) {
						controller.toggleSelectionState();
					}
				}
			}
		});

		serverLabel = new Hyperlink(this, SWT.NONE);
		// make a string long enough to produce a minimum width
		serverLabel.setText("                                         "); //$NON-NLS-1$
		serverLabelMinimumWidth = serverLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		serverLabel.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// The id is stored as widget data under the key String.class.getName() by
				// setConnectionConfiguration.
				String configurationId = (String)serverLabel.getData(String.class.getName());
				if (configurationId != null) {
					ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionParameters(configurationId);
				} else {
					ConnectionsPlugin.getDefault().getConnectionUserInterfaceService().editConnectionCategory(connectionCategory);
				}
			}
		});
		
		setLayout(new Layout() {

			// Width is the toolbar width plus the larger of the link width and the floor; height
			// is the toolbar height alone. For example a 40x22 toolbar, a 120-wide link and a 180
			// floor give 220x22.
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				Point preferredSize = new Point(0, 0);
				
				Point toolBarSize = toolBar.computeSize(wHint, hHint);
				preferredSize.x = toolBarSize.x;
				preferredSize.y = toolBarSize.y;
				
				Point hyperlinkSize = serverLabel.computeSize(wHint, hHint);
				int minX = Math.max(hyperlinkSize.x, serverLabelMinimumWidth);
				preferredSize.x += minX;
				
				return preferredSize;
			}

			protected void layout(Composite composite, boolean flushCache) {
				Point toolBarPreferredSize = toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				Point serverLabelPreferredSize = serverLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);

				
				int minX = Math.max(serverLabelPreferredSize.x, serverLabelMinimumWidth);
				
				toolBar.setSize(toolBarPreferredSize);
				// Centres the link vertically within the composite's preferred height, which is
				// the toolbar height; e.g. (22 - 16) / 2 = 3.
				int y = (ConnectionStatus.this.computeSize(SWT.DEFAULT, SWT.DEFAULT).y - serverLabelPreferredSize.y) / 2;
				serverLabel.setLocation(toolBarPreferredSize.x, y);
				Point newServerLabelSize = new Point(minX, serverLabelPreferredSize.y);
				serverLabel.setSize(newServerLabelSize);
			}
			
		});

		if (DebugOptions.DEBUG_CONNECTION) {
			debug.event("<init>", this); //$NON-NLS-1$
		}
	}
	
	/**
	 * Both setters skip the write once the link has been disposed.
	 */
	private void setText(String text) {
		if (!serverLabel.isDisposed()) {
			serverLabel.setText(text);
		}
	}

	private void setConnectionConfiguration(String configurationId) {
		if (!serverLabel.isDisposed()) {
			serverLabel.setData(String.class.getName(), configurationId);
		}
	}
	
	/**
	 * Puts the tooltip on the link rather than on the composite; the guard tests the composite's
	 * own disposal.
	 */
	public void setToolTipText(String text) {
		if (!isDisposed()) {
			serverLabel.setToolTipText(text);
		}
	}

	/**
	 * @see com.ibm.cics.core.connections.IConnectionStateViewer#showState(com.ibm.cics.core.connections.IConnectionState)
	 */
	@SuppressWarnings("restriction")
	public void showState(final IConnectionState state) {
		// After disposal the state is dropped. syncExec blocks the caller until the runnable has
		// run on the UI thread, using the current display when called from it.
		if (isDisposed())
			return;
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				setText(state.getName());
				setToolTipText(state.getMessage());
				// A configuration id is kept only when the state has an id and a category is set;
				// otherwise the link edits the category.
				if (state.getID() != null && connectionCategory != null) {
					setConnectionConfiguration(state.getID());

				} else {
					setConnectionConfiguration(null);
				}
				imageToolItem.setImage(state.getImage());
				imageToolItem.setToolTipText(state.getMenuMessage());
				layout(true);
				// The listener for the previous state is replaced, not kept beside the new one.
				if (accessibleListener != null) {
					toolBar.getAccessible().removeAccessibleListener(accessibleListener);
				}
				toolBar.getAccessible().addAccessibleListener(accessibleListener = new AccessibleAdapter() {

					public void getName(AccessibleEvent e) {
						e.result = Messages.bind(Messages.ConnectionStatus_connectionStatusLabel, state.getMessage());
					}
				});

				// Moves accessibility focus to the toolbar, so the new name set above is
				// presented.
				toolBar.getAccessible().setFocus(ACC.CHILDID_SELF);

			}
		});
	}

	/**
	 * @see com.ibm.cics.core.connections.IConnectionStateViewer#setConnectionCategory(java.lang.String)
	 */
	public void setConnectionCategory(String connectionCategory) {
		this.connectionCategory = connectionCategory;
	}

}
