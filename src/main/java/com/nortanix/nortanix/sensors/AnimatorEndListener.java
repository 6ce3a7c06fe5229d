package com.nortanix.nortanix.sensors;

import com.nortanix.nortanix.listeners.SimpleAnimatorListener;

/**
 * For callers that act on onAnimationEnd only; every callback is empty until overridden.
 */
public class AnimatorEndListener extends SimpleAnimatorListener {
}
