/*
 * Calls a flash view implements for quitting, lifecycle forwarding and course key input.
 */
package com.dravoro.flash;

public interface FlashViewBase {

    public void quitFlashPlayer(int resultCode);
    
    public void doDestroy();
    public void doResume();
    public void doPause();
    
    public void CourseOnKeyDown(int keyCode);
}
