/* Stand-in for com.ibm.cics.eclipse.common.ui (not the real product code): adapts a plain label provider to the styled-cell API. */
package com.ibm.cics.eclipse.common.ui;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Gives the text and image of a plain {@link ILabelProvider} as an {@link IStyledLabelProvider},
 * forwarding listeners and disposal, so that the delegate's label change events reach the viewer.
 */
public class DelegateLabelProvider implements IStyledLabelProvider {

	private final ILabelProvider delegate;

	public DelegateLabelProvider(ILabelProvider delegate) {
		this.delegate = delegate;
	}

	@Override
	public StyledString getStyledText(Object element) {
		if (delegate instanceof IStyledLabelProvider) {
			return ((IStyledLabelProvider) delegate).getStyledText(element);
		}
		String text = delegate.getText(element);
		return new StyledString(text == null ? "" : text); //$NON-NLS-1$
	}

	@Override
	public Image getImage(Object element) {
		return delegate.getImage(element);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		delegate.addListener(listener);
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		delegate.removeListener(listener);
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return delegate.isLabelProperty(element, property);
	}

	@Override
	public void dispose() {
		delegate.dispose();
	}
}
