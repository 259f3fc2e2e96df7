/*
 * Stand-in for the Cocos2d-x engine's helper: of it the app calls only terminateProcess.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /**
     * Ends the app's process, so the next launch starts with fresh native and static state.
     */
    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
