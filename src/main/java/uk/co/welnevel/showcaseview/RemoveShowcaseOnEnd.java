package uk.co.welnevel.showcaseview;

import android.animation.Animator;

/**
 * Remove the {@link ShowcaseView} from view when the
 * {@link android.animation.Animator} ends
 */
class RemoveShowcaseOnEnd implements Animator.AnimatorListener {

    /**
     * Never assigned within this class, so it stays null unless something in the package sets it
     * before the animation ends.
     */
    private ShowcaseView showcaseView;

    @Override
    public void onAnimationStart(Animator animator) {

    }

    /**
     * Only the end callback detaches the view; the start, cancel and repeat callbacks do nothing.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        showcaseView.removeFromParent();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

}
