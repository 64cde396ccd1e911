/* Stand-in for com.ibm.cics.eclipse.common.ui (not the real product code): draws an overlay image in one corner of a base image. */
package com.ibm.cics.eclipse.common.ui;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * An image made of a base image with an overlay drawn in one corner. The corner is one of
 * {@link IDecoration#TOP_LEFT}, {@link IDecoration#TOP_RIGHT}, {@link IDecoration#BOTTOM_LEFT} and
 * {@link IDecoration#BOTTOM_RIGHT}. The result has the base image's size. Either image may be
 * null: a missing overlay leaves the base alone, and a missing base gives the overlay alone.
 * The images are read when the descriptor creates an image, and are not disposed by it.
 */
public class QueryCompositeImageDescriptor extends CompositeImageDescriptor {

	private static final Point DEFAULT_SIZE = new Point(16, 16);

	private final Image base;
	private final Image overlay;
	private final int quadrant;

	public QueryCompositeImageDescriptor(Image base, Image overlay, int quadrant) {
		this.base = base;
		this.overlay = overlay;
		this.quadrant = quadrant;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		if (base != null && !base.isDisposed()) {
			drawImage(createCachedImageDataProvider(base), 0, 0);
		}
		if (overlay != null && !overlay.isDisposed()) {
			Rectangle bounds = overlay.getBounds();
			int x = quadrant == IDecoration.TOP_RIGHT || quadrant == IDecoration.BOTTOM_RIGHT ? width - bounds.width : 0;
			int y = quadrant == IDecoration.BOTTOM_LEFT || quadrant == IDecoration.BOTTOM_RIGHT ? height - bounds.height : 0;
			drawImage(createCachedImageDataProvider(overlay), x, y);
		}
	}

	@Override
	protected Point getSize() {
		Image sized = base != null && !base.isDisposed() ? base : overlay;
		if (sized == null || sized.isDisposed()) {
			return DEFAULT_SIZE;
		}
		Rectangle bounds = sized.getBounds();
		return new Point(bounds.width, bounds.height);
	}
}
