/*
 * Switches between a centred Log in button and a given child through a CardLayout, and calls
 * onUserChanged whenever the logged-in user changes. The button logs in directly. paint also polls
 * LoginManager on every repaint, so a login or logout made elsewhere flips the card and notifies
 * subclasses. main shows a demo whose label greets the user.
 */
package app.client.ui;

import app.client.LoginManager;
import bd.net.User;

import java.awt.CardLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoginGate extends JComponent {

	JPanel loginPanel; 
	CardLayout cards = new CardLayout();
	
	/**
	 * The last user seen by this gate, compared by reference with LoginManager's current user to
	 * detect a change.
	 */
	User currentUser;
	
	public LoginGate(JComponent childToShowAfterLoggedIn) {
		setLayout(cards);
		add(createLoginPanel(), "login");
		
		add(childToShowAfterLoggedIn, "main");
	}

	@Override
	public void paint(Graphics g) {
		User u = LoginManager.getCurrentUser();
		if (u == null) {
			// Only a transition from logged in to logged out switches the card, so repeated paints
			// while logged out do nothing; onUserChanged then receives null.
			if (currentUser != null) {
				cards.show(this, "login");
				currentUser = u;
				onUserChanged(currentUser);
			}
		} else {
			// A different user object, including a first login noticed here rather than through
			// the button, notifies the hook before showing the main card.
			if (u != currentUser) {
				currentUser = u;
				onUserChanged(currentUser);
				cards.show(this, "main");
			} 
		}
		super.paint(g);
	}

	private JPanel createLoginPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		JButton button = new JButton("Log in");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentUser = LoginManager.loginFromMainFrame();
				if (currentUser != null) {
					onUserChanged(currentUser);
					cards.show(LoginGate.this, "main");
				}
			}
		});
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(button, gbc);
		return panel;
	}

	/**
	 * Hook for subclasses that receives the new user, or null after a logout seen by paint.
	 */
	protected void onUserChanged(User user) {
		// override me
	}
	public static void main(String[] args) {
		JFrame frame = new JFrame();

		JLabel label = new JLabel("You are logged in");
		LoginGate gate = new LoginGate(label) {
			@Override
			protected void onUserChanged(User user) {
				label.setText("Congratulations " + user.getUserName() + ", you are logged in");
			}
		};
		frame.getContentPane().add(gate);
		frame.pack();
		frame.setVisible(true);
	}
}
