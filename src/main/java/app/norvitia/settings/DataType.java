package app.norvitia.settings;

import bratetix.settings.Setting;
import bd.norvitia.process.SampleProcessor;

/**
 * An input data format. It builds the processing step for its files and reports the channel count
 * per array.
 */
public interface DataType extends Setting {

    /**
     * This constant matches the alias key added in DataTypeRegistry.
     */
    public static final String AFFYMETRIX_NAME = "Affymetrix";

    public static final String AGILENT_NAME = "Agilent";
    public static final String ILLUMINA_NAME = "Illumina";
    public static final String CUSTOM_NAME = "Custom";
    public static final String NIMBLEGEN_NAME = "Nimblegen";
    public static final String EXIQON_NAME = "Exiqon";

    SampleProcessor createProcess();

    /**
     * For example, 1 for the single-channel types.
     */
    public int getChannelCount();

    /**
     * Return the vendor that produced this type of file. If the type is not
     * tied to a vendor, return <code>null</code>.
     */
    String getVendor();
}
