/*
 * Fixes the bar count at nine for every subclass, because getBarCount is final.
 */
package barcode;

public abstract class NineBarCode extends ChannelsFragment {
	@Override
	public final int getBarCount()
    {
		return 9;
	}
}
