/* Stand-in for com.ibm.cics.eclipse.common.ui (not the real product code): accessibility for text fields. */
package com.ibm.cics.eclipse.common.ui;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Helpers for text fields.
 */
public final class TextInput {

	private TextInput() {
	}

	/**
	 * Makes screen readers name the text field with the label's current text (without its
	 * mnemonic), and relates the two.
	 */
	public static void setAccessibleLabel(Text text, final Label label) {
		text.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				if (!label.isDisposed()) {
					e.result = LegacyActionTools.removeMnemonics(label.getText());
				}
			}
		});
		text.getAccessible().addRelation(ACC.RELATION_LABELLED_BY, label.getAccessible());
		label.getAccessible().addRelation(ACC.RELATION_LABEL_FOR, text.getAccessible());
	}
}
