package bratetix.settings;

import app.bratetix.FileSpec;

import org.w3c.dom.Document;

/** A settings class to represent a processing pipeline that performs no
    processing steps.
  */
public class NoProcessingSettings extends ProcessingSettings
  { public static final String NO_PROCESSING_TYPE = "NoProcessingType";
    public static final String EMPTY = "";
    
    /**
     * The name is passed unchanged to ProcessingSettings.
     */
    public NoProcessingSettings(String name) { super(name); }

        /** Does nothing.
          */ 
    @Override
    public void validateSpec(FileSpec ignored) {}

    /**
     * Passes NO_PROCESSING_TYPE to appendToXml, since there are no steps to write.
     */
    @Override
    public Document writeTo(Document document)
      { return appendToXml(document, NO_PROCESSING_TYPE);
      }
  }
