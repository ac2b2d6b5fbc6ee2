package io.dcloud.feature.uniapp.common;

/**
 * Host stand-in (uni-app runtime): a module that the host destroys with its page.
 */
public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
