// Stand-in for the DCloud HTML5+ runtime, which can't be had here: only what this app calls.
package io.dcloud.common.DHInterface;

/** The runtime's manager of views, handed to a feature's init. */
public abstract class AbsMgr {
}
