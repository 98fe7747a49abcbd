/*
 * Lists the shape variants Block uses to pick a texture mask: whole block, stair, slab or fence.
 */
package com.weltemex.ezpatchplus.ezp;

public enum SplitState {
	Normal, Stair, Slab, Fence
}
