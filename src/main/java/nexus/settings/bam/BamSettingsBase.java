/*
 * Abstract operation settings typed to AbstractBamProcessor, forwarding only the display name.
 */
package nexus.settings.bam;

import bratetix.settings.OperationSettingsBase;

public abstract class BamSettingsBase extends OperationSettingsBase<AbstractBamProcessor>
{
	public BamSettingsBase(String displayName)
	{
		super(displayName);
	}
}
