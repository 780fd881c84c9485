// Stand-in for the game server's API: "run this system first" (the stand-in keeps registration order).
package com.hypixel.hytale.component.dependency;

public final class RootDependency<ECS> implements Dependency<ECS> {

    private static final RootDependency<?> FIRST = new RootDependency<>();

    private RootDependency() {
    }

    @SuppressWarnings("unchecked")
    public static <ECS> RootDependency<ECS> first() {
        return (RootDependency<ECS>) FIRST;
    }
}
