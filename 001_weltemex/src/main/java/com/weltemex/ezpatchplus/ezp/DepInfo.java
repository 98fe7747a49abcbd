/*
 * Holds a position plus two ids, a dependency and a replacement, and lets toggle switch between a
 * patch and an unpatch view of them. While unpatched, buffer keeps the replacement id so the next
 * toggle can restore it.
 */
package com.weltemex.ezpatchplus.ezp;

public class DepInfo {
    int x;
    int y;
    int z;
    String depID;
    String replID;
    String buffer;
    boolean UnpatchStatus;

    public DepInfo(int x, int y, int z, String dependency, String replace, boolean isUnpatch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.depID = dependency;
        this.replID = replace;
        this.UnpatchStatus = isUnpatch;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public String getDepID() {
        return depID;
    }

    public String getReplID() {
        return replID;
    }

    public void setDepID(String depID) {
        this.depID = depID;
    }

    public void setReplID(String replID) {
        this.replID = replID;
    }

    /**
     * Example: dep "a", repl "b", not unpatched; toggle gives dep "", repl "a", buffer "b";
     * toggling again gives dep "a", repl "b". If built with isUnpatch true, the first toggle finds
     * buffer null, so repl becomes "".
     */
    public void toggle() {
        UnpatchStatus = !UnpatchStatus;
        if (UnpatchStatus) {
            buffer = replID;
            replID = depID;
            depID = "";
        } else {
            depID = replID;
            replID = buffer == null ? "" : buffer;
        }
    }
}
