/*
 * Lets the user edit a colour and a symbol index for each MutationType, and a colour for each
 * non-negative MutationEffect. Rows are built from the current values of those types and hold
 * edits locally. OK copies the edits onto the MutationType and MutationEffect objects. Save as
 * Default does the same, then writes both as XML into the options and saves them. Cancel or
 * closing disposes without changes. In an event row, choosing a swatch colour notifies the row,
 * which recolours the shapes drawn by its combo box.
 */
package app.nexus.ui;

import app.nexus.collections.MutationType;
import app.nexus.collections.MutationEffect;
import nexus.ui.options.OptionsManager;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.util.XmlUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SeqVarSetupDialog extends JDialog {
	
	/**
	 * Kept so applySelections can read each row back, matched to its type by label text.
	 */
	private List<EventRow> eventRows;
	private List<TypeRow> typeRows;
	private boolean confirmed;
	
	public SeqVarSetupDialog() {
		super(ApplicationUi.getInstance().getFrame());
		setTitle("Seq. Var. user interface setup");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);		
		eventRows = new ArrayList<EventRow>();
		typeRows = new ArrayList<TypeRow>();
		confirmed = true;
		
		buildUi();	
	}
	
	/**
	 * Measures preferred widths with throwaway labels; an empty array yields 0.
	 */
	private static int maxLabelWidth(String[] labels) {
		int maxWidth = 0;
		for (String label:labels) {
			JLabel l = new JLabel(label);
			maxWidth = Math.max(maxWidth,l.getPreferredSize().width);
		}
		return maxWidth;
	}
	
	private void buildUi() {		
		Box vbox = Box.createVerticalBox();
		
		Box hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalStrut(5));
		hbox.add(new JLabel("Events:"));
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);
			
		String[] mutationTypes = MutationType.getLabels();
		// One width covers both sections so every swatch lines up. Example: if the widest label is
		// 80 wide, labelWidth becomes 85.
		int labelWidth = Math.max(maxLabelWidth(MutationType.getLabels()),maxLabelWidth(MutationEffect.getNonNegativeLabels()));
		labelWidth = labelWidth + 5;
		
		for (int i=0;i<mutationTypes.length;i++) {
			MutationType mt = MutationType.fromName(mutationTypes[i]);
			// The current symbol becomes the combo's selected index.
			EventRow rb = new EventRow(mt.getLabel(),mt.getSymbol(),labelWidth,mt.getColor());
			vbox.add(rb);
			eventRows.add(rb);
		}
		
		vbox.add(Box.createVerticalStrut(20));
		
		hbox = Box.createHorizontalBox();
		hbox.add(Box.createHorizontalStrut(5));
		hbox.add(new JLabel("Event Type:"));
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);		
		
		String[] eventNames = MutationEffect.getNonNegativeLabels();
		for (int i=0;i<eventNames.length;i++) {
			TypeRow tr = new TypeRow(eventNames[i],labelWidth,MutationEffect.fromName(eventNames[i]).getColor());
			vbox.add(tr);
			typeRows.add(tr);
		}
		
		vbox.add(Box.createVerticalGlue());
				
		getContentPane().add(vbox);
		getContentPane().add(ButtonBar.createButtonBar(
			new Action[] {
					new AbstractAction("Save as Default") {

						public void actionPerformed(ActionEvent e) {
							
							saveAsDefault();
							dispose();
						}					
				},
				new AbstractAction("OK") {
	
					public void actionPerformed(ActionEvent e) {
						
						applySelections();
						dispose();
					}					
				},
				new AbstractAction("Cancel") {

					public void actionPerformed(ActionEvent e) {
						
						dispose();
					}					
				}
			},true,5),BorderLayout.SOUTH);
					
		setModal(true);
		setSize(DialogUtils.getClampedDialogSize(0.3, 0.4));
		setLocation(DialogUtils.getCenteredLocation(this));
	}
	
	/**
	 * Each row's label was a name that fromName accepted when the row was built, so the same
	 * lookup finds its type again.
	 */
	private void applySelections() {
		
		for (EventRow rb : eventRows) {			
			MutationType mt =  MutationType.fromName(rb.getLabelText());
			mt.setColor(rb.colorSwatch.color);
			// The combo holds Integer items 0 to 6, so the selected item is the symbol index
			// itself.
			mt.setSymbol(((Integer)rb.combo.getSelectedItem()).intValue());
		}
		
		for (TypeRow tr : typeRows) {
			MutationEffect.fromName(tr.getLabelText()).setColor(tr.colorSwatch.color);
		}
		
		confirmed = false;
	}
	
	public boolean isConfirmed() { return confirmed; }
	
	private void saveAsDefault() {
				
		// Runs first so the XML written reflects the dialog's choices.
		applySelections();
		
		Document doc = XmlUtils.createDocument("mutation_preferences");
		Element elem = doc.getDocumentElement();
		elem.appendChild(MutationType.toXml(doc));
		elem.appendChild(MutationEffect.toXml(doc));
						
		OptionsManager.getInstance().setMutationXml(elem);
		OptionsManager.getInstance().saveOptions(false);
	}

	private static class TypeRow extends Box {
		
		ColorSwatch colorSwatch;
		JLabel label;
		
		public TypeRow(String labelTxt, int labelWidth, Color color) {
			super(BoxLayout.X_AXIS);
			colorSwatch = new ColorSwatch(color);
			add(Box.createHorizontalStrut(10));
			label = new JLabel(labelTxt);
			add(label);				
			// Pads each label to a common width. With labelWidth 85, a label 50 wide gets a 40
			// strut, so label and strut take 90 in every row.
			add(Box.createHorizontalStrut(labelWidth+5-label.getPreferredSize().width));
			add(colorSwatch);
			add(Box.createHorizontalStrut(10));
			add(Box.createHorizontalGlue());			
		}
		
		public String getLabelText() {
			return label.getText();
		}		
	}
	
	private static class EventRow extends Box implements ChangeListener {
		
		ColorSwatch colorSwatch;		
		ColorIndexCombo combo;
		JLabel label;
		
		public EventRow(String labelTxt, int selected, int labelWidth, Color color) {
			super(BoxLayout.X_AXIS);
			colorSwatch = new ColorSwatch(color);
			colorSwatch.addChangeListener(this);			
			add(Box.createHorizontalStrut(10));
			label = new JLabel(labelTxt);
			add(label);				
			add(Box.createHorizontalStrut(labelWidth+5-label.getPreferredSize().width));
			combo = new ColorIndexCombo();
			// The large preferred and maximum widths let the combo fill the leftover row width;
			// the height stays fixed at 22.
			combo.setPreferredSize(new Dimension(2000,22));
			combo.setMinimumSize(new Dimension(20,22));
			combo.setMaximumSize(new Dimension(2000,22));
			
			// Offers symbols 0 to 6; setSelectedIndex below throws IllegalArgumentException for a
			// symbol outside that range.
			for (int i=0;i<7;i++) {
				combo.addItem(new Integer(i));
			}
			combo.setSwatchColor(color);
			combo.setSelectedIndex(selected);
			add(combo);
			add(Box.createHorizontalStrut(5));
			add(colorSwatch);
			add(Box.createHorizontalStrut(10));
			add(Box.createHorizontalGlue());			
		}
		
		public String getLabelText() {
			return label.getText();
		}
		
		/**
		 * Called by the swatch after a new colour is picked.
		 */
		public void stateChanged(ChangeEvent e) {
			
			combo.setSwatchColor(colorSwatch.getColor());			
		}
	}

	/**
	 * A fixed 16x16 component painted by hand; a click opens a colour chooser, and listeners are
	 * told only when a colour is accepted.
	 */
	private static class ColorSwatch extends Component {
		
		private Color color;
		private List<ChangeListener> listeners;
		
		public ColorSwatch(Color color) {
			this.color = color;						
			this.listeners = new ArrayList<ChangeListener>();
			addMouseListener(new MouseAdapter() {
				
				public void mouseClicked(MouseEvent e) {
					chooseColor();
				}				
			});
		}
		
		public Color getColor() { return color; }
		
		public void addChangeListener(ChangeListener listener) { listeners.add(listener); }
		
		public void removeChangeListener(ChangeListener listener) {	listeners.remove(listener); }
		
		public void fireChange() {
			for (ChangeListener listener : listeners) { listener.stateChanged(new ChangeEvent(this)); }
		}
		
		private void chooseColor() {
			
			// Returns null when the chooser is cancelled, which keeps the old colour and fires
			// nothing.
			Color newColor = JColorChooser.showDialog(null,"Select color",color);
			
			if (newColor!=null) {
				color = newColor;
			} else {
				return;
			}
			
			repaint();
			fireChange();
		}
		
		public void paint(Graphics g) {
			g.setColor(color);
			
			Dimension size = getSize();
			
			g.fillRect(0,0,size.width,size.height);
			// Dark top and left edges with light bottom and right edges give the swatch a sunken
			// border.
			g.setColor(Color.BLACK);
			g.drawLine(0,0,0,size.height);
			g.drawLine(0,0,size.width,0);
			
			g.setColor(Color.WHITE);
			g.drawLine(size.width-1,size.height-1,0,size.height-1);
			g.drawLine(size.width-1,size.height-1,size.width-1,0);
		}
		
		public Dimension getPreferredSize() {
			return new Dimension(16,16);
		}
		
		public Dimension getMinimumSize() {
			return new Dimension(16,16);
		}

		public Dimension getMaximumSize() {
			return new Dimension(16,16);
		}
	}
	
	/**
	 * Overrides getRenderer so the combo always paints with its own single renderer; one colour
	 * therefore applies to every entry.
	 */
	private static class ColorIndexCombo extends JComboBox {
		
		ColorIndexRenderer renderer;
		
		public ColorIndexCombo() {
			this.renderer = new ColorIndexRenderer();
		}
		
		public ListCellRenderer getRenderer() { return renderer; }		
		
		public void setSwatchColor(Color color) {
			
			renderer.setColor(color);
			repaint();
		}
	}
	
	/**
	 * One component paints every cell: getListCellRendererComponent stores the cell's value and
	 * selection, and paint then uses them.
	 */
	private static class ColorIndexRenderer extends Component implements ListCellRenderer {
	
		Object value;
		int index;
		boolean selected;
		boolean hasFocus;
		Dimension size;
		Color color;
		JList list;
		
		public ColorIndexRenderer() {
			this.size = new Dimension(20,20);
			this.color = Color.BLACK;			
		}
		
		public void setColor(Color color) { this.color = color; }
		
		public void paint(Graphics g) {
			
			// The selected cell gets a cyan background and all others white.
			g.setColor(selected?Color.CYAN:Color.WHITE);
			Rectangle clip = g.getClipBounds();			
			g.fillRect(clip.x,clip.y, clip.width,clip.height);
			
			g.setColor(color);
			int cx = clip.x+clip.width/2;
			int cy = clip.y+clip.height/2;
			
			// The shape is centred in the clip, with a size argument derived from its height.
			// Example: a clip 20 high gives -(10-4) = -6.
			Shape shape = MutationType.createShape(((Integer) value).intValue(),cx,cy,-(clip.height/2-4));
			
			((Graphics2D)g).fill(shape);			
		}
		
		public Dimension getPreferredSize() {
			return size;
		}
		
		public Dimension getMinimumSize() {
			return size;
		}

		public Dimension getMaximumSize() {
			return size;
		}
		
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean selected,boolean cellHasFocus) {
			
			this.list = list;
			this.value = value;
			this.index = index;
			this.selected = selected;
			this.hasFocus = hasFocus;
		
			list.setCellRenderer(this);
			
			return this;
		}		
	}	
}
