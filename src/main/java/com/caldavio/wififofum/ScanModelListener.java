/*
 * Fixes the generic listener type to ScanModel, so modelChanged receives a ScanModel.
 */
package com.caldavio.wififofum;

import com.caldavio.shared.ModelListener;

public interface ScanModelListener extends ModelListener<ScanModel> {
	
}
