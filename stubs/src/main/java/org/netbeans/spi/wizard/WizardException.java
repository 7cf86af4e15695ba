// Stands in for the NetBeans Wizard library (org.netbeans.spi.wizard): a failed finish.
package org.netbeans.spi.wizard;

/**
 * Thrown by a result producer that cannot finish; the wizard then stays open.
 */
public class WizardException extends Exception {

    private static final long serialVersionUID = 1L;

    public WizardException(String message) {
        super(message);
    }
}
