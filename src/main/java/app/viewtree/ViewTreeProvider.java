/*
 * Builds one hierarchy walker and a root collector that delegates to it, so both getters hand out
 * sources sharing that walker.
 */
package app.viewtree;

public class ViewTreeProvider {

    private final ViewHierarchyWalker hierarchyWalker;

    private final RootViewCollector rootCollector;

    public ViewTreeProvider() {
        hierarchyWalker = new ViewHierarchyWalker();
        rootCollector = new RootViewCollector(hierarchyWalker);
    }

    public ViewTreeSource getRootCollector() {
        return rootCollector;
    }

    public ViewTreeSource getHierarchyWalker() {
        return hierarchyWalker;
    }
}
