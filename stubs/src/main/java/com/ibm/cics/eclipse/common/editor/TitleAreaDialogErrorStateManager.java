/* Stand-in for com.ibm.cics.eclipse.common.editor (not the real product code): shows a dialog's severe error and marks its controls. */
package com.ibm.cics.eclipse.common.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Keeps the severe error of a {@link TitleAreaDialog}: the message is shown in the title area and
 * each control concerned gets an error decoration. A new error replaces the one before it, so the
 * marks always belong to the message shown. While a control is marked, an information decoration
 * stored on it under {@code "INFO_DECORATION"} is hidden. The OK button is left to the dialog.
 */
public class TitleAreaDialogErrorStateManager {

	private static final String INFO_DECORATION = "INFO_DECORATION"; //$NON-NLS-1$

	private final TitleAreaDialog dialog;
	private final List<ControlDecoration> errorDecorations = new ArrayList<>();
	private final List<ControlDecoration> hiddenInfoDecorations = new ArrayList<>();

	/**
	 * Only keeps the dialog; nothing is shown until an error is recorded.
	 */
	public TitleAreaDialogErrorStateManager(TitleAreaDialog dialog) {
		this.dialog = dialog;
	}

	public void recordSevereError(String message, Control... controls) {
		clearMarks();
		for (Control control : controls) {
			if (control == null || control.isDisposed()) {
				continue;
			}
			ControlDecoration decoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
			decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
			decoration.setDescriptionText(message);
			errorDecorations.add(decoration);
			Object info = control.getData(INFO_DECORATION);
			if (info instanceof ControlDecoration) {
				((ControlDecoration) info).hide();
				hiddenInfoDecorations.add((ControlDecoration) info);
			}
		}
		dialog.setErrorMessage(message);
	}

	public void clearErrors() {
		clearMarks();
		dialog.setErrorMessage(null);
	}

	private void clearMarks() {
		for (ControlDecoration decoration : errorDecorations) {
			Control control = decoration.getControl();
			if (control != null && !control.isDisposed()) {
				decoration.dispose();
			}
		}
		errorDecorations.clear();
		for (ControlDecoration info : hiddenInfoDecorations) {
			Control control = info.getControl();
			if (control != null && !control.isDisposed()) {
				info.show();
			}
		}
		hiddenInfoDecorations.clear();
	}
}
