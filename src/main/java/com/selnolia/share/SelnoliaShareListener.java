package com.selnolia.share;

/**
 * Result of SelnoliaShareService.registerShareService.
 */
public interface SelnoliaShareListener {
	/** Bound to the display-control service; the tools are ready. */
	void registerSuccess();

	/** 0: the display-control package is not installed; 1: binding failed. */
	void registerFaile(int code);
}
