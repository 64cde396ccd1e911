/* Stand-in for com.ibm.cics.eclipse.common.ui (not the real product code): a flat SashForm for Forms toolkit pages. */
package com.ibm.cics.eclipse.common.ui;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A {@link SashForm} with the colours of a {@link FormToolkit} and a thin sash. It adds no children
 * of its own, so its weights count only the caller's children.
 */
public class LightweightSashForm extends SashForm {

	private static final int SASH_WIDTH = 2;

	public LightweightSashForm(Composite parent, FormToolkit toolkit, int style) {
		super(parent, style);
		toolkit.adapt(this);
		setSashWidth(SASH_WIDTH);
	}
}
