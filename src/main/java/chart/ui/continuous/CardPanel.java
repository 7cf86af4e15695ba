/*
 * Stacks DiagramPanels in a CardLayout, keyed by name, and keeps one of them current. Its range
 * model is a CardSelection that passes calls and change events through to whichever panel is
 * shown. Mouse events from every added panel go through one forwarding listener to the listeners
 * registered here. addPanel ends by calling showPanel, so the panel added last becomes the one
 * shown.
 */
package chart.ui.continuous;

import app.ui.continuous.event.TransformedMouseEvent;
import app.ui.continuous.event.TransformedMouseListener;
import app.util.ChangeListenerRegistry;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows one DiagramPanel at a time by name. getRange returns a model that follows the shown panel,
 * so listeners need not re-register when the card changes.
 */
public class CardPanel extends JPanel implements ChartModel {
	private LinkedHashMap<String, DiagramPanel> panels;
	private PanelSelection selection;
	private String currentName;
	private DiagramPanel current;
	private CardSelection selectionModel = new CardSelection();
	private ChartElement overlay;
	private Insets insets;
	private LinkedHashSet<TransformedMouseListener> listeners = new LinkedHashSet<TransformedMouseListener>();
	
	
	/**
	 * Until addPanel is first called, current is a placeholder panel with the given insets as an
	 * empty border. It is never put into the layout or the name map, yet getRange and the bounds
	 * queries answer from it.
	 */
	public CardPanel(Insets insets, boolean buttonsVisible, boolean multiSelect) {
		super(new CardLayout());
		this.insets = insets;
		this.panels = new LinkedHashMap<String, DiagramPanel>();
		DiagramPanel panel = new DiagramPanel();
		panel.setBorder(new EmptyBorder(insets));
		this.current = panel;
		selectionModel.setModel(panel.getRange());
		// This selection receives each added panel's range in addPanel; buttonsVisible and
		// multiSelect are passed straight through.
		selection = new PanelSelection(new HashSet<Object>(), buttonsVisible, multiSelect);
	}

	
	public void addPanel(String name, DiagramPanel panel) {
		panel.setBackground(Color.WHITE);
		panels.put(name, panel);
		add(panel, name);
		selection.addModel(panel.getRange());
		// All panels share the one forwardingListener, so events from any card reach the same set
		// of listeners.
		panel.addListener(forwardingListener);
		// An overlay set before this panel was added is applied here, while setOverlay covers the
		// panels already present.
		if (overlay != null)
			panel.setOverlay(overlay);
		showPanel(name);
	}
	
	/**
	 * The layout is taken only while none is set. The CardLayout given to the super constructor
	 * therefore stays, and later calls are ignored; showPanel relies on this when it casts
	 * getLayout to CardLayout.
	 */
	@Override
	public void setLayout(LayoutManager layout) {
		if (getLayout() == null)
			super.setLayout(layout);
	}
	
	@Override
	public RangeSeries getRange() {
		return selectionModel;
	}
	
	public void revalidateCurrent() {
		getCurrentPanel().refresh();
	}
	
	private DiagramPanel getCurrentPanel() {
		return current;
	}
	
	public String getCurrentName() {
		return currentName;
	}

	/**
	 * An unknown name makes panels.get return null, and the first line throws NullPointerException
	 * before any state changes. The range model is rewired before the visible card switches.
	 */
	public void showPanel(String name) {
		selectionModel.setModel(panels.get(name).getRange());
		((CardLayout)(getLayout())).show(CardPanel.this, name);
		currentName = name;
		current = panels.get(name);
	}

	public Rectangle2D getInnerBounds() {
		return getCurrentPanel().getContentBounds();
	}


	@Override
	public Rectangle2D getModelBounds() {
		return getCurrentPanel().getModelBounds();
	}
	
	public void setOverlay(ChartElement chartElement) {
		this.overlay = chartElement;
		for (DiagramPanel panel : panels.values())
			panel.setOverlay(chartElement);
	}

	public Iterable<String> getNames() {
		return panels.keySet();
	}

	/**
	 * Listeners are kept in insertion order, and a duplicate is ignored.
	 */
	public void addListener(TransformedMouseListener listener) {
		listeners .add(listener);
	}
	
	/**
	 * Each callback hands the event unchanged to every registered listener, in registration order.
	 */
	private TransformedMouseListener forwardingListener =
		new TransformedMouseListener() {
			
			@Override
			public void onPress(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onPress(e);
			}

			@Override
			public void onRelease(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onRelease(e);
			}

			@Override
			public void onClick(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onClick(e);
			}

			@Override
			public void onDrag(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onDrag(e);
			}

			@Override
			public void onDelegatePress(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onDelegatePress(e);
			}

			@Override
			public void onDelegateRelease(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onDelegateRelease(e);
			}

			@Override
			public void onDelegateDrag(TransformedMouseEvent e) {
				for (TransformedMouseListener l : listeners)
					l.onDelegateDrag(e);
			}
	};
	
	public Insets getPanelInsets() {
		return insets;
	}

	/**
	 * A delegating RangeSeries whose target is swapped by setModel; listeners registered on this
	 * view stay attached across swaps.
	 */
	private class CardSelection extends DelegatingView implements ChangeListenerRegistry {
	
		RangeSeries model;
		
		LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();
		
		ChangeListener forwarder = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Events are given this view as their source, so receivers see the stable
				// CardPanel model rather than the inner panel's range.
				ChangeEvent event = new ChangeEvent(CardSelection.this);
				for (ChangeListener listener : listeners)
					listener.stateChanged(event);
			}
		};


		/**
		 * The forwarder is detached from the old model before it is attached to the new one, so
		 * changes from a panel no longer shown stop reaching listeners. A null model throws at
		 * addListener.
		 */
		void setModel(RangeSeries model) {
			if (this.model != null)
				this.model.removeListener(forwarder);
			this.model = model;
			this.model.addListener(forwarder);
		}
		
		@Override
		protected RangeSeries getDelegate() {
			return model;
		}

		
		@Override
		public void addListener(ChangeListener listener) {
			listeners.add(listener);
		}


		@Override
		public void removeListener(ChangeListener listener) {
			listeners.remove(listener);
		}
	}

}
