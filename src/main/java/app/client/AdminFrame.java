/*
 * Builds the Swing administration window: a white strip of three icon hyperlinks across the top
 * and a card-layout area below that holds at most one panel per task. Each link first asks
 * LoginManager.loginAlternate for a user, and a null result ends the click. Otherwise the matching
 * panel is created on its first use, added under its card name, shown, and its link highlighted
 * through setSelectedColor. The shared user field is overwritten on every click that logs in,
 * while a panel is built once with the user of the click that created it. main sets the look and
 * feel, product info and exception handler before building the frame, and registers a shutdown
 * hook that ends the DomainSession.
 */
package app.client;

import app.client.ui.GroupManagementPanel;
import app.client.ui.UserManagementPanel;
import app.client.ui.VirtualDiskPanel;
import bd.net.User;
import app.framework.FrameworkLauncher;
import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.ui.DialogUtils;
import app.ui.ExceptionDialogHandler;
import app.ui.ImageResources;
import app.ui.StatusBar;
import app.util.PlatformUtils;
import app.util.AppException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXFrame;
import org.jdesktop.swingx.JXHyperlink;

/**
 * A JXFrame subclass so that getRootPaneExt can supply a status bar; all state below is touched
 * only from the link actions on the event thread.
 */
public class AdminFrame extends JXFrame {

    /**
     * Card container for the task panels; the link actions reach it through this field, which is
     * set after the links are built but before any click can happen.
     */
    private JPanel mainPanel;

    /**
     * Last user returned by loginAlternate; a later successful click replaces it, and a failed one
     * leaves it null.
     */
    private User user;

    /**
     * Null until the first successful click on the matching link; afterwards the same panel is
     * reused, so a second click only switches cards.
     */
    private UserManagementPanel userPanel;
    private GroupManagementPanel groupPanel;
    private VirtualDiskPanel diskPanel;

    private JXHyperlink manageUsersLink;
    private JXHyperlink manageGroupsLink;
    private JXHyperlink manageDisksLink;

    /**
     * Codes passed to setSelectedColor; any other value leaves every link background as it was.
     */
    private static final int USERS   = 0;
    private static final int GROUPS  = 1;
    private static final int DISKS   = 2;

    /**
     * Background of the selected link; the other two go back to white.
     */
    private Color LIGHT_BLUE = new Color( 213, 213, 255 );

    public AdminFrame() {
        initComponents();
    }

    private void initComponents() {
        JPanel controlPanel = new JPanel();
        // A 10-pixel-wide rigid area as the first child gives the left margin before the first
        // link once BoxLayout is set below.
        controlPanel.add( Box.createRigidArea( new Dimension( 10, 1 )));
        controlPanel.setBackground( Color.white );
        controlPanel.setLayout( new BoxLayout( controlPanel, BoxLayout.X_AXIS ));

        /////////////////////////////////////////////////////////
        // DISKS
        manageDisksLink = new JXHyperlink( new AbstractAction( "Manage Virtual Disks" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Login is asked for on every click, not only the first; on null nothing changes,
                // neither the card nor the highlighted link.
                user = LoginManager.loginAlternate( AdminFrame.this );
                if ( user == null ) {
                    return;
                }
                if ( diskPanel == null ) {
                    try {
                        // IOException is rethrown unchecked because actionPerformed cannot declare
                        // it; diskPanel stays null in that case, so the next click tries to build
                        // it again.
                        diskPanel = new VirtualDiskPanel( AdminFrame.this, user );
                        mainPanel.add( "Manage Disks", diskPanel );
                    }
                    catch( IOException ex ) {
                        throw new AppException( ex );
                    }
                }
                ((CardLayout) mainPanel.getLayout()).show( mainPanel, "Manage Disks" );
                // Lays out a card that may have just been added before it is displayed.
                mainPanel.validate();
                setSelectedColor( DISKS );
            }
        } );
        // Puts the caption under the icon, centred, so each link reads as a labelled button.
        manageDisksLink.setVerticalTextPosition( SwingConstants.BOTTOM );
        manageDisksLink.setHorizontalTextPosition( SwingConstants.CENTER );
        manageDisksLink.setIcon( new ImageIcon( ImageResources.findImage( "bd/resources/virtual_storage.gif" )));
        // Keeps the caption black before the link is first clicked.
        manageDisksLink.setUnclickedColor( Color.BLACK );
        controlPanel.add( manageDisksLink );
        controlPanel.add( Box.createHorizontalStrut( 10 ));

        /////////////////////////////////////////////////////////
        // USERS
        manageUsersLink = new JXHyperlink( new AbstractAction( "Manage Users" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Same flow as the disks link: login on each click, lazy panel, card switch,
                // highlight.
                user = LoginManager.loginAlternate( AdminFrame.this );
                if ( user == null ) {
                    return;
                }
                if ( userPanel == null ) {
                    try {
                        // A failure here leaves userPanel null and no card added, so the show call
                        // below is never reached.
                        userPanel = new UserManagementPanel( AdminFrame.this, user );
                        mainPanel.add( "Manage Users", userPanel );
                    }
                    catch( IOException ex ) {
                        throw new AppException( ex );
                    }
                }
                ((CardLayout) mainPanel.getLayout()).show( mainPanel, "Manage Users" );
                mainPanel.validate();
                setSelectedColor( USERS );
            }
        } );
        manageUsersLink.setVerticalTextPosition( SwingConstants.BOTTOM );
        manageUsersLink.setHorizontalTextPosition( SwingConstants.CENTER );
        manageUsersLink.setIcon( new ImageIcon( ImageResources.findImage( "bd/resources/user.gif" )));
        manageUsersLink.setUnclickedColor( Color.BLACK );
        controlPanel.add( manageUsersLink );
        controlPanel.add( Box.createHorizontalStrut( 10 ));

        /////////////////////////////////////////////////////////
        // GROUPS
        manageGroupsLink = new JXHyperlink( new AbstractAction( "Manage Groups" ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Same flow as the other two links, using the groups card and highlight code.
                user = LoginManager.loginAlternate( AdminFrame.this );
                if ( user == null ) {
                    return;
                }
                if ( groupPanel == null ) {
                    try {
                        groupPanel = new GroupManagementPanel( AdminFrame.this, user );
                        mainPanel.add( "Manage Groups", groupPanel );
                    }
                    catch( IOException ex ) {
                        throw new AppException( ex );
                    }
                }
                ((CardLayout) mainPanel.getLayout()).show( mainPanel, "Manage Groups" );
                mainPanel.validate();
                setSelectedColor( GROUPS );
            }
        } );
        manageGroupsLink.setVerticalTextPosition( SwingConstants.BOTTOM );
        manageGroupsLink.setHorizontalTextPosition( SwingConstants.CENTER );
        manageGroupsLink.setIcon( new ImageIcon( ImageResources.findImage( "bd/resources/group.gif" )));
        manageGroupsLink.setUnclickedColor( Color.BLACK );
        controlPanel.add( manageGroupsLink );

        // Set the hyperlinks to be opaque
        manageUsersLink.setOpaque( true );
        // Opacity is what lets the background colours set here and in setSelectedColor be painted
        // at all; without it the highlight would not show.
        manageGroupsLink.setOpaque( true );
        manageDisksLink.setOpaque( true );

        // Set their background colors to be the same as the control panel
        manageUsersLink.setBackground( Color.WHITE );
        manageGroupsLink.setBackground( Color.WHITE );
        manageDisksLink.setBackground( Color.WHITE );

        // The link strip takes the top edge; mainPanel, added without a constraint, fills the
        // centre of the content pane's BorderLayout.
        getContentPane().add( controlPanel, BorderLayout.NORTH );

        mainPanel = new JPanel();
        mainPanel.setLayout( new CardLayout() );
        getContentPane().add( mainPanel);
        // The error handler reports on the status bar and in dialogs over this frame.
        getRootPaneExt().setStatusBar( new StatusBar() );
    }

    /**
     * Highlights exactly one link by giving it LIGHT_BLUE and resetting the other two to white;
     * for example DISKS (2) gives the disks link blue and the users and groups links white.
     */
    private void setSelectedColor( int buttonVal ) {
        if ( buttonVal == USERS ) {
            manageUsersLink.setBackground( LIGHT_BLUE );
            manageGroupsLink.setBackground( Color.WHITE );
            manageDisksLink.setBackground( Color.WHITE );
        }
        else if ( buttonVal == GROUPS ) {
            manageUsersLink.setBackground( Color.WHITE );
            manageGroupsLink.setBackground( LIGHT_BLUE );
            manageDisksLink.setBackground( Color.WHITE );
        }
        else if ( buttonVal == DISKS ) {
            manageUsersLink.setBackground( Color.WHITE );
            manageGroupsLink.setBackground(Color.WHITE);
            manageDisksLink.setBackground( LIGHT_BLUE );
        }
    }

    public static void main( String[] args ) {

        // The look and feel is set before any component exists, so every component created
        // afterwards picks it up.
        setLookAndFeel();
        // Errors and questions (terms of service, failed logins, refused input) go to dialogs, as
        // in the other programs.
        ProductInfo.setInstance( new NexusProduct() );
        FrameworkLauncher.installExceptionHandler();

        // The frame is built only after the product info and exception handler are installed, so
        // errors raised while it is built go through that handler.
        AdminFrame frame = new AdminFrame();
        new ExceptionDialogHandler( frame );
        frame.setTitle( "Nexus DB Administration" );
        frame.setIconImage( ImageResources.findImage( "bd/resources/nexus_32.gif" ) );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        // Size is set before location because getCenteredLocation works from the frame's current
        // size.
        frame.setSize( DialogUtils.getClampedDialogSize( 0.75, 0.5 ));
        frame.setLocation( DialogUtils.getCenteredLocation( frame ));
        frame.setVisible( true );

        // Runs on any JVM exit, including EXIT_ON_CLOSE, so an open session gets its shutdown call
        // when the window closes.
        Runtime.getRuntime().addShutdownHook( new Thread() {
            @Override
            public void run() {
                DomainSession.shutdown();
            }
        } );
    }

    /**
     * Windows and Linux get the platform look and feel; on a Mac only the version check below can
     * change it.
     */
    private static void setLookAndFeel() {
        try {
            if ( PlatformUtils.isMac() ) {
                // Mac OS X 10.4 uses the Metal look and feel; other Mac versions keep the default
                if ( System.getProperty( "os.version" ).startsWith( "10.4" )) {
                    UIManager.setLookAndFeel( "javax.swing.plaf.metal.MetalLookAndFeel" );
                }
            } else {
                UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
            }
        } catch ( Exception e ) {
            // Any failure is only printed, leaving the look and feel that was active before.
            e.printStackTrace();
        }
    }
}
