// Stand-in for the DCloud HTML5+ runtime, which can't be had here: only what this app calls.
package io.dcloud.common.DHInterface;

/** A native feature that the runtime registers from dcloud_properties.xml and pages call. */
public interface IFeature {
    void init(AbsMgr pViewMgr, String pFeatureTag);

    String execute(IWebview pWebview, String pAction, String[] pArgs);

    void dispose(String id);
}
