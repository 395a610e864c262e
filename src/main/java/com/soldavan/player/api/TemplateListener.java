/*
 * Callbacks added through Controller.addTemplateListener for initialization, clicks, suspend,
 * resume and termination.
 */
package com.soldavan.player.api;

public interface TemplateListener {
    void onInitialized();

    void onClicked();
    
    void onSuspended();
    
    void onResumed();
    
    void onTerminated();
}
