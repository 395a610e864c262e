/*
 * Callback reporting the result code of installing a named package.
 */
package com.soldavan.player.installer;

public interface OnPackageInstalled {
    public void packageInstalled(String packageName, int returnCode);
}
