package uk.co.welnevel.showcaseview.targets;

/**
 * Something that can be pointed to by the showcase view.
 */
public interface Target {

    /**
     * One shared anonymous instance, so a reference comparison against NONE identifies it.
     */
    public static final Target NONE = new Target() {
    };
}
