/*
 * Pairs a read-only, word-wrapping text area with an Edit/Save toggle button and a Cancel button,
 * and leaves the actual saving to a subclass. Pressing Edit unlocks the text and enables Cancel.
 * Pressing Save calls saveText, and only when it returns true does it record the text as the new
 * original and lock the area again. Cancel restores the last saved text, and the caller places the
 * three components returned by the getters.
 */
package app.nexus.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextArea;

public abstract class EditableTextPanel
{
	private static final String EDIT_LABEL = "Edit";
	private static final String SAVE_LABEL = "Save";

	private final JButton editButton;
	private final JButton cancelButton;
	private final JTextArea textArea;

	/**
	 * True from pressing Edit until a successful Save or a Cancel; it decides which branch the
	 * edit button takes.
	 */
	private boolean editing;
	/**
	 * The constructor value or the last text accepted by saveText; Cancel puts it back.
	 */
	private String originalText;

	public EditableTextPanel(String defaultValue)
	{
		this(defaultValue, 0, 0);
	}

	public EditableTextPanel(String defaultValue, int rows, int columns)
	{
		this.originalText = defaultValue;

		editButton = new JButton(createEditAction());
		cancelButton = new JButton(createCancelAction());
		cancelButton.setEnabled(false);

		textArea = new JTextArea(defaultValue, rows, columns);
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
	}

	/**
	 * Returning false leaves the panel in editing mode with the typed text kept, so the user can
	 * retry or cancel.
	 */
	protected abstract boolean saveText(String text);

	private Action createEditAction()
	{
		return new AbstractAction(EDIT_LABEL)
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				if (editing)
				{
					// SAVE -> EDIT
					if (saveText(textArea.getText()))
					{
						originalText = textArea.getText();
						editButton.setText(EDIT_LABEL);
						cancelButton.setEnabled(false);
						textArea.setEditable(false);
						editing = false;
					}
				}
				else
				{
					// EDIT -> SAVE
					editButton.setText(SAVE_LABEL);

					editing = true;

					textArea.setEditable(true);
					cancelButton.setEnabled(true);
				}
			}
		};
	}

	private Action createCancelAction()
	{
		return new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				textArea.setText(originalText);

				textArea.setEditable(false);
				editButton.setText(EDIT_LABEL);
				cancelButton.setEnabled(false);

				editing = false;
			}
		};
	}

	public JTextArea getTextArea()
	{
		return textArea;
	}

	public JButton getEditButton()
	{
		return editButton;
	}

	public JButton getCancelButton()
	{
		return cancelButton;
	}

}
