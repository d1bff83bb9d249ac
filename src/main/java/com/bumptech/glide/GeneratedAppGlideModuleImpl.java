/*
 * Forwards each of Glide's setup calls to one AvifGlideAppModule, so options and registered
 * components all come from that module. Manifest parsing follows the module's own choice, and no
 * other module class is excluded.
 */
package com.bumptech.glide;

import android.content.Context;

import com.alletia.avif.AvifGlideAppModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module entry that Glide's annotation processor makes from the one
 * {@code @GlideModule} (AvifGlideAppModule) in an Android build; Glide looks it up by this name.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final AvifGlideAppModule appGlideModule;

    /**
     * The context is not used; the module is built with its no-argument constructor.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new AvifGlideAppModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // The empty set means no library module is left out of Glide's setup.
        return Collections.emptySet();
    }
}
