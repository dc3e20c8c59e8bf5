package com.melvotro.rwecard.helper;

import android.content.Context;

/**
 * Holder of the digital card's data; the detail screen only constructs it.
 */
public class digiCardData {

	public digiCardData(Context context) {
	}
}
