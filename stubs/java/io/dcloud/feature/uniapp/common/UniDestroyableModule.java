package io.dcloud.feature.uniapp.common;

/** Stand-in for the uni-app runtime's UniDestroyableModule. */
public abstract class UniDestroyableModule {
    public abstract void destroy();
}
