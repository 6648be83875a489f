package uk.co.welnevel.showcaseview;

import android.animation.Animator;

/**
 * Remove the {@link ShowcaseView} from view when the
 * {@link android.animation.Animator} ends
 */
class RemoveShowcaseOnEnd implements Animator.AnimatorListener {

    /**
     * The view to detach when the animation ends, supplied at construction.
     */
    private ShowcaseView showcaseView;

    RemoveShowcaseOnEnd(ShowcaseView showcaseView) {
        this.showcaseView = showcaseView;
    }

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
