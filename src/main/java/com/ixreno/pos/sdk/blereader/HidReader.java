/*
 * Holds a reader's USB product ID, vendor ID and model number, and formats them as a brace-wrapped
 * string.
 */
package com.ixreno.pos.sdk.blereader;

public class HidReader {
	int product_id;
	int vendor_id;
	int model;
	
	public HidReader(int product_id, int vendor_id, int model)
	{
		this.product_id=product_id;
		this.vendor_id=vendor_id;
		this.model=model;
	}
	@Override
	public String toString()
	{
		return "{product_id="+product_id+", vendor_id="+vendor_id+", model="+model+"}";
	}
}
