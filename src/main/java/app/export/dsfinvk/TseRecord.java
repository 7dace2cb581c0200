/*
 * Plain data holder for one tse.csv row, collected by TseExport until its finish method writes it.
 */
package app.export.dsfinvk;

import time.DateTime;

public final class TseRecord
{
	public long cashboxId;
	public String zNumber;
	public long tseId;
	public DateTime created;
	public String serial;
	public String signatureAlgorithm;
	public String timeFormat;
	public String publicKey;
	public String certificate;
}
