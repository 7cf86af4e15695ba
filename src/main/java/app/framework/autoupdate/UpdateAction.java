/*
 * Swing action that either reopens the progress dialog of a running patch download or opens the
 * update settings dialog. In the second case it saves the check frequency the user chose.
 */
package app.framework.autoupdate;

import app.framework.ProductInfo;
import app.framework.UpdateSettings;
import app.framework.license.LicenseHolder;
import app.ui.ApplicationUi;

import java.awt.event.ActionEvent;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;

/**
 * Shows the download progress or the update settings of the app.
 */
public class UpdateAction extends AbstractAction {

    /**
     * app updater constructor
     */
    public UpdateAction() {
        super("Update Annotations");
    }

    /**
     * checks for update
     *
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // While a download runs, only its progress is shown and the settings dialog is skipped.
        if (PatchDownloader.getInstance().isDownloading()) {
            PatchDownloader.getInstance().showProgressDialog(null);
            return;
        }
        GregorianCalendar lastCheck = UpdateSettings.getLastUpdate();
        int frequency = UpdateSettings.getUpdateType();


        // The dialog starts from the stored last-check date and frequency. Its chosen frequency is
        // written straight back to UpdateSettings.
        int newFrequency =
                new UpdateSettingsDialog(lastCheck, frequency, productId,
                        productKey, LicenseHolder.getLicenseStatus(),
                        ".", ApplicationUi.getInstance().getFrame()).getCheckFrequency();
        UpdateSettings.setUpdateType(newFrequency);
    }

    /**
     * Read from ProductInfo when the action is constructed and passed into the settings dialog.
     */
    private String productId = ProductInfo.getProductNameStatic();
    private String productKey = ProductInfo.getMajorVersionStatic();
}
