package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;

/**
 * A JMenu that shows its items one page at a time, with up and down
 * arrows that scroll through the list while the mouse hovers over them.
 * Items must be added with addItem so that they can be paged.
 */

public class PagedMenu extends JMenu implements MouseListener {

    // the up and down arrows
	ArrowButton upButton;
    ArrowButton downButton;

    // a list of the items in the main menu
    Vector<JMenuItem> items;

    // shows how many items will be on each page
    private int pageSize = 10;

    // index of the first item shown on the current page
    int offset;

    /**
     * The sample's length, 50, caps the number of label characters, and its rendered width sets
     * the width of every item.
     */
    private String digitSample = "01234567890123456789012345678901234567890123456789";
    private int maxLabelLength = digitSample.length();

    private Timer scrollTimer;

    // the component the mouse is currently hovering over
    private java.lang.Object hoverSource;

    /**
     * Milliseconds between scroll steps while the pointer rests on an arrow.
     */
    private int scrollDelay = 200;
    
    private int itemWidth;
    private int itemHeight = 27;

    /*
     * Scrolls the menu while the mouse is hovering over the up or down arrow.
     */
    private ActionListener scrollAction = new ActionListener() {
        // Runs on each timer tick and moves one item toward whichever arrow was last entered.
        public void actionPerformed(ActionEvent event) {
            if ((null != getHoverSource()) && (getHoverSource() == upButton)) {
                scrollUp();
            } else if ((null != getHoverSource())
                    && (getHoverSource() == downButton)) {
                scrollDown();
            }
        }
    };

    public PagedMenu(String label) {
        super();
        this.setText(label);
        // initialise the up and down arrows for this menu
        upButton = new ArrowButton("up");
        this.add(upButton);

        // allow the mouse listeners of the parent panel to take over
        removeMouseListeners(upButton);
        // The menu's listener drives the scroll timer and the button's own listener drives its
        // highlight. Both are added after the default listeners are stripped.
        upButton.addMouseListener(this);
        upButton.addMouseListener(upButton);

        downButton = new ArrowButton("down");
        this.add(downButton);

        // allow the mouse listeners of the parent panel to take over
        removeMouseListeners(downButton);
        downButton.addMouseListener(this);
        downButton.addMouseListener(downButton);

        // initialise all data
        items = new Vector<JMenuItem>();

        offset = 0;

        // The timer repeats until mouseExited stops it, so resting on an arrow keeps scrolling.
        scrollTimer = new Timer(scrollDelay, scrollAction);
        
        
        //figure out the preferred width based on the digitSample string
        setItemWidth( getFontMetrics(Font.decode(digitSample)).stringWidth(digitSample) );
        
    }

    public void setItemHeight(int newHeight) {
        this.itemHeight = newHeight;
    }

    // this method will set the page size to newSize and remove and reinsert
    // all of the items according to the method specifications
    public void setPageSize(int newSize) {
        // Rebuilds the first page: the up arrow is disabled, and the down arrow is enabled only if
        // items remain past the page.
        pageSize = newSize;

        // used to keep track of current place among all of the items
        int currPlace = 1;

        // disable both the arrow buttons
        downButton.setActive(false);
        upButton.setActive(false);

        // reset the offset to zero
        // so that the first label is displayed
        offset = 0;

        for (JMenuItem currItem : items) {
            // remove the item
            remove(currItem);

            // if it should on the first page, add it.
            if (currPlace <= pageSize) {
                // Menu position 0 holds the up arrow, so a page fills positions 1 to pageSize and
                // the down arrow follows.
                insert(currItem, currPlace++);
            }
            // since there must be clicks after this page, enable the down
            // arrow
            else {
                downButton.setActive(true);
            }
        }
    }

    public void setPopupMenuVisible(boolean b) {
    	// how far is the top of the popup from the top of the screen?
        int menuPopUpHeight = this.getLocationOnScreen().y;
        
        // how tall is the menu?
        int menuHeight = this.getHeight();
        int menuPopDownHeight = menuPopUpHeight + menuHeight;
        
        //calculate the total space left
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // In the upper half of the screen the space below the menu is used. For example, with a
        // 1080-high screen and the menu bottom at 100, 980 / 27 gives a page of 36. Otherwise the
        // menu bottom's distance from the screen top is used.
        if (menuPopDownHeight < screenSize.height / 2) {
            menuPopDownHeight = screenSize.height - menuPopDownHeight;
        }
        // itemHeight must be non-zero. This runs on every show and hide, and it resets scrolling
        // to the first page.
        setPageSize(menuPopDownHeight / itemHeight);
        super.setPopupMenuVisible(b);    	
    }

    // this method will add an item to the end of the current menu
    // it goes on the visible page if the page is not yet full
    public void addItem(JMenuItem newItem) {
        // set the maximum length of the string
        this.styleItem(newItem);
         
        // add the item to the vector
        items.addElement(newItem);

        // if we have not exceeded the page size
        // add the item to the main menu
        if (items.size() <= pageSize) {
            // The new item count equals the item's menu position after the up arrow.
            this.insert(newItem, items.size());
        }
        // since this item will not go on the main page
        // enable the down arrow
        else {
            downButton.setActive(true);
        }
    }
    
    public void addSeparatorItem() {
        this.addItem( new SeparatorMenuItem());
    }
    
    /**
     * Labels longer than maxLabelLength are cut, and the full text is kept as the tooltip.
     * Separators keep their default size.
     */
    private void styleItem(JMenuItem newItem) {
        if ((newItem.getText() != null)
                && (newItem.getText().length() > maxLabelLength)) {
            newItem.setToolTipText(newItem.getText());
            newItem.setText(newItem.getText().substring(0,
                    maxLabelLength));
        }
        
        // don't restyle a separator
        if ( newItem instanceof SeparatorMenuItem ) {
            return;
        }
        
        // set the height and width of the item
        newItem.setPreferredSize(new Dimension(this.getItemWidth(), this
                .itemHeight));
        newItem.setMinimumSize(new Dimension(this.getItemWidth(), this
                .itemHeight));
        newItem.setMaximumSize(new Dimension(this.getItemWidth(), this
                .itemHeight));
    }
    
    public void setItemWidth(int width) {
        this.itemWidth = width;
    }
    
    private int getItemWidth() {
        return this.itemWidth;
    }

    // this method will clear all of the items in the menu
    // and re-initialising all data
    public void clearItems() {
        // remove all of the items on the main page
        for (Iterator i = items.iterator(); i.hasNext();) {
            this.remove((JMenuItem) i.next());
            i.remove();
        }

        // re-initialise all data
        items.clear();

        offset = 0;
    }

    // this method will take away all mouse listeners on a specified item
    public void removeMouseListeners(AbstractButton item) {
        // loop through and remove mouse listeners
        MouseListener[] listeners = item.getMouseListeners();
        for (int i = 0; i < listeners.length; i++) {
            item.removeMouseListener(listeners[i]);
        }
    }

    // this method will scroll the menu one increment up
    public void scrollUp() {
        // if it makes sense to scroll up, do so
        if ((items.size() > pageSize) && (offset != 0)) {
            // remove the last item on the main page
            this.remove(pageSize);

            // add the item at the beginning
            // offset describes the index of the first item to be inserted
            // on the main page
            this.insert((items.elementAt(--offset)), 1);
            
            // Resizes the popup to match the swapped items.
            this.getPopupMenu().validate();
            this.getPopupMenu().pack();
            
            // enable the down arrow
            downButton.setActive(true);

            // if you can't scroll up at this point
            // disable the up arrow
            if (offset == 0) {
                upButton.setActive(false);
            }
        }
    }

    // this method will scroll the menu one increment down
    public void scrollDown() {
        // if it makes sense to scroll down, do so
        if ((items.size() > pageSize)
                && ((offset + pageSize) != items.size())) {
            // remove the first item on the main page
            this.remove(1);

            // add the item after the last one, the one at the bottom of the page
            this.insert((items.elementAt(offset + pageSize)), pageSize);
            
            offset++;
            
            this.getPopupMenu().validate();
            this.getPopupMenu().pack();
            
            // enable the up arrow
            upButton.setActive(true);

            // if you can't scroll down at this point
            // disable the down arrow
            if ((offset + pageSize) == items.size()) {
                downButton.setActive(false);
            }
        }
    }
    
    public int getPagedItemCount() {
        return items.size();
    }
    
    public JMenuItem getPagedItem( int index ) {
        return items.get(index);
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
        // Only the timer stops on exit, so hoverSource keeps the last arrow entered.
        this.setHoverSource(event.getSource());
        scrollTimer.start();
    }

    public void mouseExited(MouseEvent event) {
        scrollTimer.stop();
    }

    private void setHoverSource(java.lang.Object newSource) {
        hoverSource = newSource;
    }

    private java.lang.Object getHoverSource() {
        return hoverSource;
    }

    /**
     * setActive changes only the arrow's colour. Scrolling is gated by the offset checks in
     * scrollUp and scrollDown.
     */
    class ArrowButton extends JMenuItem implements MouseListener {
        // this string describes which way the arrow should be pointing
        String direction;

        Polygon arrow;

        boolean hovered;

        boolean enabled;

        public ArrowButton(String startDirection) {
            super();

            // set the direction of the arrow
            this.direction = startDirection;

            this.arrow = new Polygon();

            // we start out not hovering over the menu
            this.hovered = false;

            setPreferredSize(new Dimension(10, 15));

            this.enabled = false;
        }

        public void setActive(boolean newStatus) {
            this.enabled = newStatus;

            repaint();
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (hovered) {
                g.setColor(Color.red);
            }

            // Gray for inactive overrides red for hovered.
            if (!enabled) {
                g.setColor(Color.gray);
            }

            arrow.reset();

            // Any direction other than "up" draws a downward triangle, 14 wide and 10 high,
            // centred, with +0.5 rounding to the nearest pixel.
            if (direction.equals("up")) {
                arrow.addPoint((int) (getSize().width/2.0 - 7.0 + 0.5), (int) (getSize().height/2.0 + 5.0 + 0.5));

                arrow.addPoint((int) (getSize().width/2.0 + 7.0 + 0.5), (int) (getSize().height/2.0 + 5.0 + 0.5));

                arrow.addPoint((int) (getSize().width/2.0 + 0.5), (int) (getSize().height/2.0 - 5.0 + 0.5));
            } else {
                arrow.addPoint((int) (getSize().width/2.0 - 7.0 + 0.5), (int) (getSize().height/2.0 - 5.0 + 0.5));

                arrow.addPoint((int) (getSize().width/2.0 + 7.0 + 0.5), (int) (getSize().height/2.0 - 5.0 + 0.5));

                arrow.addPoint((int) (getSize().width/2.0 + 0.5), (int) (getSize().height/2.0 + 5.0 + 0.5));
            }

            g.fillPolygon(arrow);
        }

        public void mouseEntered(MouseEvent event) {
            this.hovered = true;

            this.repaint();
        }

        public void mouseExited(MouseEvent event) {
            this.hovered = false;

            this.repaint();
        }

        public void mousePressed(MouseEvent event) {
        }

        public void mouseReleased(MouseEvent event) {
        }

        public void mouseClicked(MouseEvent event) {
        }
    }
    
    /**
     * Drawn as a one-pixel line along the top edge. styleItem leaves its size alone.
     */
    class SeparatorMenuItem extends JMenuItem {
        public void paintComponent( Graphics g ) {
            super.paintComponent(g);
            g.drawLine(0,0,this.getSize().width, 0 );
        }
    }
}
